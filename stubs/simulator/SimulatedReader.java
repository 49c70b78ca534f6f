package simulator;

import com.rscja.deviceapi.UhfProtocolCodec;
import com.rscja.deviceapi.datahandle.TagData;
import com.rscja.deviceapi.datahandle.UHFDataHandleBase;
import com.rscja.utility.StringUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.rscja.deviceapi.UhfProtocolCodec.*;

/**
 * Stand-in for a UHF reader device, which cannot be had here. It takes the command frames of
 * UhfProtocolCodec and answers each from its own state: the settings it was given (zero until
 * then), tags with four memory banks, the inventory filter, lock and kill, the firmware update
 * steps, a barcode and a trigger key. What it sends goes to the stream it is attached to.
 */
public class SimulatedReader {
    public static final String VERSION = "UHF V1.0.2";
    public static final String BARCODE = "6901234567892";

    // a silent reader counts the commands it gets and answers none
    public volatile boolean silent = false;
    private int[] received = new int[256];
    private Map<Integer, byte[]> settings = new HashMap<Integer, byte[]>();
    private List<Tag> tags = new ArrayList<Tag>();
    private Target filter = null;
    private int updateStep = 0;
    private int packetNo = 0;
    private OutputStream out = null;
    private UHFDataHandleBase frames = new UHFDataHandleBase() {
        @Override
        protected void onFrame(TagData frame) {
            handle(frame);
        }
    };

    /**
     * Puts a tag in the reader's field: banks 0 reserved (kill and access password, zero), 1 CRC,
     * PC and EPC, 2 TID, 3 user (16 words of zero).
     */
    public synchronized void addTag(String epc, String tid) {
        byte[] epcBytes = StringUtility.hexString2Bytes(epc);
        Tag tag = new Tag();
        tag.banks[0] = new byte[8];
        tag.banks[1] = new byte[4 + epcBytes.length];
        tag.banks[1][2] = (byte) (epcBytes.length / 2 << 3);
        System.arraycopy(epcBytes, 0, tag.banks[1], 4, epcBytes.length);
        tag.banks[2] = StringUtility.hexString2Bytes(tid);
        tag.banks[3] = new byte[32];
        tags.add(tag);
    }

    public synchronized void attach(OutputStream out) {
        this.out = out;
    }

    public void receive(byte[] data) {
        frames.handleData(data);
    }

    public synchronized int received(int cmd) {
        return received[cmd];
    }

    /**
     * The trigger key: a key frame, then each tag in the field with the next packet number.
     */
    public synchronized void pressKey() {
        send(CMD_KEY, 0, new byte[] { 1 });
        for (Tag tag : visible(null)) {
            packetNo = (packetNo + 1) % 10000;
            send(CMD_KEY_TAG, 0, record(tag, packetNo));
        }
    }

    private synchronized void handle(TagData frame) {
        int cmd = frame.cmd;
        received[cmd]++;
        if (silent)
            return;
        ByteBuffer in = ByteBuffer.wrap(Arrays.copyOfRange(frame.data, 6, frame.data.length - 1));
        byte[] reply = new byte[0];
        if (cmd >= CMD_GET_POWER && cmd <= CMD_LAST_SETTING) {
            if (cmd % 2 == 1)
                settings.put(cmd - 1, in.array());
            else
                reply = setting(cmd);
        }
        switch (cmd) {
        case CMD_VERSION:
            reply = VERSION.getBytes();
            break;
        case CMD_STM32_VERSION:
            reply = "STM32 V2.0.1".getBytes();
            break;
        case CMD_TEMPERATURE:
            // A fixed 36 here, and below a fixed 80 for the battery, where a real reader reports
            // what it measures.
            reply = new byte[] { 36 };
            break;
        case CMD_BATTERY:
            reply = new byte[] { 80 };
            break;
        case CMD_BARCODE:
            reply = BARCODE.getBytes();
            break;
        case CMD_READER_INFO:
            reply = (VERSION + ";SN0001").getBytes();
            break;
        case CMD_GPIO:
            reply = new byte[] { 0 };
            break;
        case CMD_SET_FILTER:
            in.getInt();
            filter = new Target(in);
            break;
        case CMD_SINGLE_INVENTORY:
            List<Tag> field = visible(null);
            reply = field.isEmpty() ? null : record(field.get(0), 0);
            break;
        case CMD_START_INVENTORY:
            // no reply: the tags are the answer
            for (Tag tag : visible(null)) {
                send(CMD_TAG, 0, record(tag, 0));
            }
            return;
        case CMD_READ:
        case CMD_WRITE:
        case CMD_BLOCK_WRITE:
        case CMD_ERASE:
        case CMD_LOCK:
        case CMD_KILL:
            int password = in.getInt();
            List<Tag> targets = visible(new Target(in));
            reply = targets.isEmpty() ? null : access(targets.get(0), cmd, password, in);
            break;
        case CMD_JUMP_BOOT:
            updateStep = 1;
            break;
        case CMD_START_UPDATE:
            reply = step(1, 2);
            break;
        case CMD_UPDATING:
            reply = step(2, 2);
            break;
        case CMD_STOP_UPDATE:
            reply = step(2, 0);
            break;
        }
        send(cmd, reply == null ? 1 : 0, reply == null ? new byte[0] : reply);
    }

    private byte[] setting(int cmd) {
        byte[] value = settings.get(cmd);
        return value != null ? value : new byte[15];
    }

    private byte[] step(int from, int to) {
        if (updateStep != from)
            return null;
        updateStep = to;
        return new byte[0];
    }

    /**
     * Reads, writes, erases, locks or kills a tag; null when the tag refuses.
     */
    private byte[] access(Tag tag, int cmd, int password, ByteBuffer in) {
        int accessPassword = ByteBuffer.wrap(tag.banks[0]).getInt(4);
        if (cmd == CMD_KILL) {
            tag.killed = password != 0 && password == ByteBuffer.wrap(tag.banks[0]).getInt(0);
            return tag.killed ? new byte[0] : null;
        }
        if (cmd == CMD_LOCK) {
            if (password != accessPassword)
                return null;
            int code = ((in.get() & 0xFF) << 16) | ((in.get() & 0xFF) << 8) | (in.get() & 0xFF);
            int mask = code >> 10;
            // Any later lock code rewrites these action bits, even for an area locked for good,
            // whose lock state a Gen2 tag refuses to change.
            tag.lock = (tag.lock & ~mask) | (code & mask);
            return new byte[0];
        }
        int bank = in.get();
        int start = in.getShort() * 2;
        int len = in.getShort() * 2;
        if (bank < 0 || bank > 3 || start + len > tag.banks[bank].length)
            return null;
        byte[] memory = tag.banks[bank];
        // Reads return before the lock bits are checked, so a locked reserved bank still reads
        // back here, which a Gen2 tag refuses without the access password.
        if (cmd == CMD_READ)
            return Arrays.copyOfRange(memory, start, start + len);
        // lock bits of the area: 2 needs the access password, 3 is locked for good
        int lockBits = (tag.lock >> (8 - 2 * (bank == 0 ? start / 4 : bank + 1))) & 3;
        if (lockBits == 3 || (lockBits == 2 && password != accessPassword)
                || (cmd != CMD_ERASE && in.remaining() < len))
            return null;
        for (int i = 0; i < len; i++) {
            memory[start + i] = cmd == CMD_ERASE ? 0 : in.get();
        }
        return new byte[0];
    }

    private List<Tag> visible(Target target) {
        List<Tag> list = new ArrayList<Tag>();
        for (Tag tag : tags) {
            if (!tag.killed && (filter == null || filter.matches(tag))
                    && (target == null || target.matches(tag)))
                list.add(tag);
        }
        return list;
    }

    /**
     * A tag as the inventory mode asks for it.
     */
    private byte[] record(Tag tag, int index) {
        byte[] mode = setting(CMD_GET_INVENTORY_MODE);
        byte[] epcBank = tag.banks[1];
        byte[][] parts = { Arrays.copyOfRange(epcBank, 4, 4 + ((epcBank[2] & 0xFF) >> 3) * 2),
                mode[0] >= 1 ? tag.banks[2] : new byte[0],
                mode[0] == 2 ? Arrays.copyOfRange(tag.banks[3], mode[1] * 2, (mode[1] + mode[2]) * 2)
                        : new byte[0] };
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(index >> 8);
        record.write(index);
        for (byte[] part : parts) {
            record.write(part.length);
            record.write(part, 0, part.length);
        }
        return record.toByteArray();
    }

    private synchronized void send(int cmd, int status, byte[] payload) {
        try {
            if (out != null) {
                out.write(UhfProtocolCodec.frame(cmd, status, payload));
                out.flush();
            }
        } catch (IOException ex) {
            out = null;
        }
    }

    private static class Tag {
        byte[][] banks = new byte[4][];
        boolean killed = false;
        // the action bits of the Gen2 lock code, two a lock area
        int lock = 0;
    }

    /**
     * The tags whose bank holds the given bits from bit ptr on; a count of 0 takes every tag.
     */
    private static class Target {
        int bank;
        int ptr;
        int cnt;
        byte[] bits;

        Target(ByteBuffer in) {
            bank = in.get();
            ptr = in.getShort();
            cnt = in.getShort();
            bits = new byte[in.get() & 0xFF];
            in.get(bits);
        }

        boolean matches(Tag tag) {
            for (int i = 0; i < cnt; i++) {
                byte[] memory = tag.banks[bank];
                int b = ptr + i;
                if (b / 8 >= memory.length || i / 8 >= bits.length
                        || bit(memory, b) != bit(bits, i))
                    return false;
            }
            return true;
        }

        static int bit(byte[] bytes, int i) {
            return (bytes[i / 8] >> (7 - i % 8)) & 1;
        }
    }
}
