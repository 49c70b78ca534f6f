/*
 * Feeds one SimulatedReader holding two tags to both reader paths in turn: the BLE path reaches it
 * through BleLibrary under an address, and the network path reaches it through a ReaderServer
 * wrapping the same object. The BLE reader must be connected before the power and version calls,
 * and freed only after disconnect. Tags come back by callback on BLE, but on the network side they
 * are polled from the socket manager's queue.
 */
import com.rscja.deviceapi.ConnectionState;
import com.rscja.deviceapi.SocketManageAx;
import com.rscja.deviceapi.UhfProtocolCodec;
import com.rscja.deviceapi.datahandle.TagData;
import com.rscja.deviceapi.ble.BleLibrary;
import com.rscja.deviceapi.ble.BleUhfReader;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStateCallback;
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;
import simulator.ReaderServer;
import simulator.SimulatedReader;

/**
 * Drives a simulated BLE reader: connect, version and power, a short continuous inventory,
 * disconnect. Then reads the same tags from a network reader behind the TCP stand-in.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        SimulatedReader device = new SimulatedReader();
        device.addTag("E28011700000020A0B0C0D01", "E2801170200000000000AA01");
        device.addTag("E28011700000020A0B0C0D02", "E2801170200000000000AA02");
        BleLibrary.instantce.addDevice("00:11:22:33:44:55", device);

        BleUhfReader reader = BleUhfReader.getInstance();
        reader.init(null);
        reader.connect("00:11:22:33:44:55", new ConnectionStateCallback() {
            public void onConnectionStateChanged(ConnectionState state) {
                System.out.println("link: " + state);
            }
        });
        reader.setPower(26);
        System.out.println("version: " + reader.getVersion() + ", power: " + reader.getPower());

        reader.setInventoryCallback(new IUHFInventoryCallback() {
            public void callback(UHFTAGInfo info) {
                // A null info is printed as the end of the inventory, not as a tag.
                System.out.println(info == null ? "inventory done" : "EPC " + info.getEPC());
            }
        });
        reader.startInventoryTag();
        // The inventory runs for the length of this sleep, and tags reach the callback meanwhile.
        Thread.sleep(500);
        reader.stopInventory();
        Thread.sleep(200);
        reader.disconnect();
        reader.free();

        UhfProtocolCodec codec = UhfProtocolCodec.getInstance();
        SocketManageAx ax = new SocketManageAx();
        ax.connect("127.0.0.1", new ReaderServer(device).getPort());
        ax.send(codec.getStartInventoryTagSendData());
        Thread.sleep(300);
        // Drains the tag frames queued during the 300 ms wait. The loop ends at the first null, so
        // tags arriving after that are not printed.
        for (TagData tag = ax.receiveTagData(); tag != null; tag = ax.receiveTagData()) {
            // tag.data is the whole frame, which parseContinuousInventoryTagData accepts under
            // CMD_TAG or CMD_KEY_TAG.
            System.out.println("network EPC " + codec.parseContinuousInventoryTagData(tag.data).getEPC());
        }
        ax.close();
    }
}
