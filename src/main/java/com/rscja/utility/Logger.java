/*
 * Starts each line with a level letter, the logger's name and the tag. d and verbose are debug
 * lines that print only in debug mode, while log, info and warn always print.
 */
package com.rscja.utility;

/**
 * Writes log lines to standard output. Debug and verbose lines appear only while
 * LogUtility.isDebug() is true.
 */
public class Logger {
    private String name;

    public Logger(String name) {
        this.name = name;
    }

    public void d(String tag, String msg) {
        debug(tag, msg);
    }

    public void log(String tag, String msg) {
        info(tag, msg);
    }

    public void verbose(String tag, String msg) {
        debug(tag, msg);
    }

    public void debug(String tag, String msg) {
        if (LogUtility.isDebug()) {
            print("D", tag, msg);
        }
    }

    public void info(String tag, String msg) {
        print("I", tag, msg);
    }

    public void warn(String tag, String msg) {
        print("W", tag, msg);
    }

    private void print(String level, String tag, String msg) {
        // For example, level D, name net, tag scan and msg start print "D/net scan: start".
        System.out.println(level + "/" + name + " " + tag + ": " + msg);
    }
}
