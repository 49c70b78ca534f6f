/*
 * Runs SocketManageAx and SocketManageR3 over real local TCP against a ReaderServer in front of a
 * SimulatedReader holding two tags. This tests connection checks, receive threads, GPIO polling,
 * heartbeats and reconnects from end to end. A new server starts before each test and closes after
 * it. Tests count the commands the simulator received to prove what the managers sent.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.datahandle.TagData;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import simulator.ReaderServer;
import simulator.SimulatedReader;

import java.net.ServerSocket;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;

public class SocketManageTest {
    /**
     * The EPC and TID values must be hex, because they travel through the codec as tag data.
     */
    static final String EPC1 = "E28011700000020A0B0C0D01", EPC2 = "E28011700000020A0B0C0D02";

    UhfProtocolCodec codec = UhfProtocolCodec.getInstance();
    SimulatedReader device = new SimulatedReader();
    ReaderServer server;

    @Before
    public void startServer() throws Exception {
        device.addTag(EPC1, "E2801170200000000000AA01");
        device.addTag(EPC2, "E2801170200000000000AA02");
        server = new ReaderServer(device);
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    /**
     * Polls every 20 ms for up to millis, so 1000 gives 50 checks, and returns quietly on timeout;
     * callers must assert afterwards.
     */
    public static void waitFor(BooleanSupplier condition, int millis) throws InterruptedException {
        for (int i = 0; i < millis / 20 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
    }

    String epc(TagData tagData) {
        return codec.parseContinuousInventoryTagData(tagData.data).getEPC();
    }

    @Test
    public void axConnectsAndReadsTags() throws Exception {
        SocketManageAx ax = new SocketManageAx();
        int closedPort;
        // Port 0 makes the system pick a free port, and closing the socket at once leaves a port
        // nothing listens on.
        try (ServerSocket unused = new ServerSocket(0)) {
            closedPort = unused.getLocalPort();
        }
        assertFalse(ax.connect("127.0.0.1", closedPort));
        assertTrue(ax.connect("127.0.0.1", server.getPort()));
        assertTrue(ax.readerInfo.toString().contains(SimulatedReader.VERSION));
        assertTrue(ax.send(codec.getStartInventoryTagSendData()));
        // getHandledTagData only peeks, so the same frame is still queued for receiveTagData.
        waitFor(() -> ax.getHandledTagData() != null, 1000);
        TagData next = ax.getHandledTagData();
        assertSame(next, ax.receiveTagData());
        assertEquals(EPC1, epc(next));
        waitFor(() -> ax.getHandledTagData() != null, 1000);
        assertEquals(EPC2, epc(ax.receiveTagData()));
        // Both tags have been taken, so the queue is empty.
        assertNull(ax.receiveTagData());
        ax.close();
        // close clears the receive thread reference as well as the status.
        assertNull(ax.receiveThread);
        assertEquals(BaseSocketManage.STATUS_DISCONNECT, ax.getConnectStatus());
    }

    @Test
    public void axPollsGpioOnlyWhileAsked() throws Exception {
        SocketManageAx ax = new SocketManageAx();
        assertTrue(ax.connect("127.0.0.1", server.getPort()));
        // This wait is long enough for at least two GPIO polls while the link is idle.
        Thread.sleep(2300);
        assertTrue(device.received(UhfProtocolCodec.CMD_GPIO) >= 2);
        // GPIO replies are cut as frames but are never queued as tags.
        assertNull("GPIO replies are no tags", ax.receiveTagData());
        ax.setCheckGPIO(false);
        // Lets a poll that is already on its way arrive before counting.
        Thread.sleep(200);
        int polls = device.received(UhfProtocolCodec.CMD_GPIO);
        Thread.sleep(1500);
        // Once checking is off, no poll may arrive in the next 1.5 s, yet the link must stay up.
        assertEquals(polls, device.received(UhfProtocolCodec.CMD_GPIO));
        assertEquals(BaseSocketManage.STATUS_CONNECT, ax.getConnectStatus());
        ax.close();
    }

    @Test
    public void r3HeartbeatAndTagList() throws Exception {
        SocketManageR3 r3 = new SocketManageR3();
        assertTrue(r3.connect("127.0.0.1", server.getPort()));
        Set<String> epcs = new HashSet<String>();
        // Up to 50 rounds are allowed, because one round may return only some of the tags.
        for (int i = 0; i < 50 && epcs.size() < 2; i++) {
            List<TagData> tags = r3.getTagDataList(codec.getStartInventoryTagSendData(), 1000);
            for (int j = 0; tags != null && j < tags.size(); j++) {
                epcs.add(epc(tags.get(j)));
            }
        }
        assertTrue(epcs.contains(EPC1) && epcs.contains(EPC2));
        // more tags queued than the 50 ms window can poll: the ones taken are still returned
        byte[] tag = UhfProtocolCodec.frame(UhfProtocolCodec.CMD_TAG, 0, new byte[] { 0, 0, 1, 7, 0, 0 });
        for (int i = 0; i < 200; i++) {
            r3.getUHFDataHandleBase().handleData(tag);
        }
        assertTrue(r3.getTagDataList(codec.getStartInventoryTagSendData(), 1000).size() > 1);
        waitFor(() -> device.received(UhfProtocolCodec.CMD_HEARTBEAT) > 0, 2500);
        // waitFor stops at the first heartbeat, so exactly one shows no second heartbeat was sent
        // with it.
        assertEquals(1, device.received(UhfProtocolCodec.CMD_HEARTBEAT));
        r3.close();
        // A closed manager returns null, not an empty list.
        assertNull(r3.getTagDataList(codec.getStartInventoryTagSendData(), 1000));
    }

    @Test
    public void silentLinkClosedThenReconnected() throws Exception {
        SocketManageAx ax = new SocketManageAx();
        SocketManageR3 r3 = new SocketManageR3();
        // Shortens the silence after which the managers drop the link, so an 8 s wait is ample.
        ax.ConnectTimeOut = r3.ConnectTimeOut = 500;
        assertTrue(ax.connect("127.0.0.1", server.getPort()));
        device.silent = true;
        waitFor(() -> ax.getConnectStatus() == BaseSocketManage.STATUS_DISCONNECT, 8000);
        assertNull(ax.receiveThread);
        // A dropped link also clears the reader info.
        assertNull(ax.readerInfo);
        device.silent = false;
        assertTrue(r3.connect("127.0.0.1", server.getPort()));
        SocketManageR3.ReceiveDataThread first = r3.receiveThread;
        device.silent = true;
        waitFor(() -> r3.getConnectStatus() == BaseSocketManage.STATUS_DISCONNECT, 8000);
        assertNull(r3.receiveThread);
        device.silent = false;
        assertTrue(r3.connect("127.0.0.1", server.getPort()));
        // Reconnecting starts a new, live receive thread instead of reusing the old one.
        assertNotSame(first, r3.receiveThread);
        assertTrue(r3.receiveThread.isAlive());
        r3.close();
    }
}
