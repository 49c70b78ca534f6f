/*
 * Carries a reader's Gen2 select and query values between the application and the reader:
 * BleUhfReader.setGen2 takes one, and getGen2 returns one filled from the reader. The setters
 * store any int without a check. Every field starts at zero, so fields left unset hold zero when
 * the entity is passed on.
 */
package com.rscja.deviceapi.entity;

/**
 * Gen2 select and query settings, in the order the reader sends them.
 */
public class Gen2Entity {
    /**
     * The select group, whose values are stored as given with no range check here.
     */
    private int selectTarget;
    private int selectAction;
    private int selectTruncate;
    /**
     * Q values. The Gen2 standard keeps Q between 0 and 15, the maxQ the tests use, but nothing
     * here enforces that range.
     */
    private int q;
    private int startQ;
    private int minQ;
    private int maxQ;
    /**
     * Query command fields, from the divide ratio through the target. In the tests querySession is
     * set to 2 and read back as 2.
     */
    private int queryDR;
    private int queryM;
    private int queryTRext;
    private int querySel;
    private int querySession;
    private int queryTarget;
    /**
     * In the tests getGen2 returns this unchanged: 3 set, 3 read back.
     */
    private int linkFrequency;

    public int getSelectTarget() {
        return selectTarget;
    }

    public void setSelectTarget(int selectTarget) {
        this.selectTarget = selectTarget;
    }

    public int getSelectAction() {
        return selectAction;
    }

    public void setSelectAction(int selectAction) {
        this.selectAction = selectAction;
    }

    public int getSelectTruncate() {
        return selectTruncate;
    }

    public void setSelectTruncate(int selectTruncate) {
        this.selectTruncate = selectTruncate;
    }

    public int getQ() {
        return q;
    }

    public void setQ(int q) {
        this.q = q;
    }

    public int getStartQ() {
        return startQ;
    }

    public void setStartQ(int startQ) {
        this.startQ = startQ;
    }

    public int getMinQ() {
        return minQ;
    }

    public void setMinQ(int minQ) {
        this.minQ = minQ;
    }

    public int getMaxQ() {
        return maxQ;
    }

    public void setMaxQ(int maxQ) {
        this.maxQ = maxQ;
    }

    public int getQueryDR() {
        return queryDR;
    }

    public void setQueryDR(int queryDR) {
        this.queryDR = queryDR;
    }

    public int getQueryM() {
        return queryM;
    }

    public void setQueryM(int queryM) {
        this.queryM = queryM;
    }

    public int getQueryTRext() {
        return queryTRext;
    }

    public void setQueryTRext(int queryTRext) {
        this.queryTRext = queryTRext;
    }

    public int getQuerySel() {
        return querySel;
    }

    public void setQuerySel(int querySel) {
        this.querySel = querySel;
    }

    public int getQuerySession() {
        return querySession;
    }

    public void setQuerySession(int querySession) {
        this.querySession = querySession;
    }

    public int getQueryTarget() {
        return queryTarget;
    }

    public void setQueryTarget(int queryTarget) {
        this.queryTarget = queryTarget;
    }

    public int getLinkFrequency() {
        return linkFrequency;
    }

    public void setLinkFrequency(int linkFrequency) {
        this.linkFrequency = linkFrequency;
    }
}
