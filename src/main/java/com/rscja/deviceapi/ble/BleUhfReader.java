/*
 * Drives a UHF RFID reader over Bluetooth LE through one shared instance. Almost every operation
 * follows the same path: the codec builds a command frame, the receive buffer sends it and waits
 * for the reply with sendSync, and the codec parses the reply's data. A missing reply gives a
 * sentinel result: null, -1 or false. Continuous inventory works differently: startInventoryTag
 * sends its command without waiting and starts an InventoryThread. That thread polls the buffer
 * for tag reports and passes them to inventoryCallback until the shared isWorking flag is cleared.
 * The flag is cleared by stopInventory or disconnect.
 */
package com.rscja.deviceapi.ble;

import com.rscja.deviceapi.ConnectionState;
import com.rscja.deviceapi.RFIDWithUHFBase;
import com.rscja.deviceapi.UhfInventoryCodec;
import com.rscja.deviceapi.UhfProtocolCodec;
import com.rscja.deviceapi.datahandle.TagData;
import com.rscja.deviceapi.entity.Gen2Entity;
import com.rscja.deviceapi.entity.InventoryModeEntity;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStateCallback;
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;
import com.rscja.deviceapi.interfaces.IUhfBle;
import com.rscja.deviceapi.interfaces.KeyEventCallback;
import com.rscja.utility.Logger;
import com.rscja.utility.StringUtility;

import java.util.ArrayList;
import java.util.List;

public class BleUhfReader extends RFIDWithUHFBase implements IUhfBle {

	/**
	 * Lazily created by getInstance. Every caller shares this one object, so callbacks, the power
	 * flag and isWorking are global to the process.
	 */
	private static BleUhfReader instance = null;

	/**
	 * Owns the BLE link. Every command, reply and streamed tag report in this class passes through
	 * it.
	 */
	private BleReceiveBuffer receiveBuffer = new BleReceiveBuffer();
	private UhfProtocolCodec codec = UhfProtocolCodec.getInstance();

	Logger logger = new Logger("ble");

	KeyEventCallback keyEventCallback = null;

	/**
	 * Receives connection state events from the buffer. It is registered on the buffer's listener
	 * manager in connect, not at construction.
	 */
	private BleStateListener stateListener = new BleStateListener(this);

	private BleUhfReader() {
	}

	/**
	 * The method itself is synchronized, so the inner double check never races. The first call
	 * constructs the instance, and every later call returns that same object.
	 */
	public static synchronized BleUhfReader getInstance() {
		if (instance == null) {
			synchronized (BleUhfReader.class) {
				if (instance == null) {
					instance = new BleUhfReader();
				}
			}

		}
		return instance;
	}

	@Override
	public boolean init(String serial) {
		// The serial argument is not used. A second call after a successful open returns true
		// without reopening the adapter. Success means bt_gatt_adapter_open returned 0.
		if (isPowerOn())
			return true;
		boolean success = BleLibrary.instantce.bt_gatt_adapter_open() == 0;
		setPowerOn(success);
		return success;
	}

	@Override
	public boolean free() {
		// Releases the buffer and clears the power flag but leaves isWorking unchanged.
		// stopInventory or disconnect is what ends a running InventoryThread.
		receiveBuffer.release();
		setPowerOn(false);
		return true;
	}

	/**
	 * Read by InventoryThread on every poll, so replacing it during inventory takes effect on the
	 * next tag.
	 */
	IUHFInventoryCallback inventoryCallback = null;

	@Override
	public void setInventoryCallback(IUHFInventoryCallback callback) {
		inventoryCallback = callback;

	}
	/**
	 * Installed as the buffer's data listener on each connect call, together with stateListener.
	 */
	private BleInventoryCallback dataListener = new BleInventoryCallback(this);

	ConnectionStateCallback connectionStateCallback = null;

	private BleConnectionListener connectionListener = new BleConnectionListener(
			this);

	/**
	 * A null or empty address throws before any state changes. The callback and both listeners are
	 * set before receiveBuffer.connect, so events raised during the connect attempt already reach
	 * them.
	 */
	public final void connect(String address, ConnectionStateCallback callback) {
		if ((address == null) || (address.isEmpty())) {
			throw new IllegalArgumentException("ble address error!");
		}
		this.connectionStateCallback = callback;

		receiveBuffer.getListenerManager().setDataListener(dataListener);
		receiveBuffer.getListenerManager().setStateListener(stateListener);
		receiveBuffer.connect(address, connectionListener);
	}

	public final boolean disconnect() {
		// Clearing isWorking lets a running InventoryThread leave its loop and deliver the null
		// end marker. No stop command is sent to the reader here.
		isWorking = false;
		return receiveBuffer.disconnect();

	}

	@Override
	public ConnectionState getConnectStatus() {
		return receiveBuffer.getConnectionState();
	}

	@Override
	public String getVersion() {
		// Same request/reply pattern as the other commands: build the frame, block in sendSync,
		// and treat a null TagData as no answer.
		byte[] data = codec.getVersionSendData();
		TagData tagData = receiveBuffer.sendSync(data);
		if (tagData == null) {
			return null;
		}
		String versionString = codec.parseVersionData(tagData.data);
		System.out.println("getVersion() vesionString:" + versionString);
		return versionString;
	}

	@Override
	public int getPower() {
		// -1 marks a missing reply. Any value parsed from a real reply comes straight from
		// parseGetPowerData.
		byte data[] = codec.getPowerSendData();
		TagData tagData = receiveBuffer.sendSync(data);
		if (tagData == null)
			return -1;
		return codec.parseGetPowerData(tagData.data);
	}

	@Override
	public boolean setPower(int power) {
		byte[] data = codec.setPowerSendData(power);
		TagData tagData = receiveBuffer.sendSync(data);
		if (tagData == null)
			return false;
		return codec.parseSetPowerData(tagData.data);
	}

	@Override
	public int getFrequencyMode() {
		byte[] data = codec.getFrequencyModeSendData();
		TagData tagData = receiveBuffer.sendSync(data);
		if (tagData == null)
			return -1;
		return codec.parseGetFrequencyModeData(tagData.data);
	}

	@Override
	public boolean setFrequencyMode(byte frequencyMode) {
		byte[] data = codec.setFrequencyModeSendData(frequencyMode);
		TagData tagData = receiveBuffer.sendSync(data);
		if (tagData == null)
			return false;
		return codec.parseSetFrequencyModeData(tagData.data);
	}

	@Override
	public synchronized boolean startInventoryTag() {
		// Synchronized with stopInventory, so a start and a stop cannot interleave. A second start
		// while working returns false. The command goes out with send rather than sendSync because
		// tag reports arrive as a stream rather than as one reply.
		if (isWorking()) {
			return false;
		}
		byte data[] = codec.getStartInventoryTagSendData();
		receiveBuffer.send(data);
		// Set before the thread starts. Otherwise the thread's first isWorking check would fail
		// and it would end at once with a null callback.
		isWorking = true;
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}
		// stopInventory nulls this reference, so each start after a stop creates a fresh thread. A
		// thread from before is never reused.
		if (inventoryThread == null) {
			inventoryThread = new InventoryThread();
			inventoryThread.start();
		}
		return true;
	}

	@Override
	public UHFTAGInfo readTagFromBuffer() {
		// Returns null when the buffer hands back no tag data. Otherwise it decodes one
		// continuous-inventory report.
		TagData tagData = receiveBuffer.pollTagData();
		if (tagData == null)
			return null;
		return codec.parseContinuousInventoryTagData(tagData.data);

	}

	private InventoryThread inventoryThread = null;

	/**
	 * Checks isWorking, takes at most one tag, then sleeps 50 ms. A burst of reports is therefore
	 * drained at about 20 tags per second.
	 */
	class InventoryThread extends Thread {
		public InventoryThread() {
			super();
			setName("InventoryThread");
		}

		public void run() {
			try {
				while (true) {
					if (!BleUhfReader.this.isWorking())
						break;
					UHFTAGInfo info = BleUhfReader.this.readTagFromBuffer();
					if (info != null) {
						if (inventoryCallback != null) {
							inventoryCallback.callback(info);
						}
					}
					// If the thread is interrupted, the InterruptedException jumps to the catch
					// block. The null end marker below is then never delivered.
					Thread.sleep(50);
				}
				// A null tag tells the callback that inventory has ended
				if (BleUhfReader.this.inventoryCallback != null) {
					BleUhfReader.this.inventoryCallback.callback(null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Package-visible packet bookkeeping. In this class only lostPacketIndex is written, through
	 * setLostPacketIndex. lostPackets holds room for 100 entries.
	 */
	int lastPacketNo = 0;
	int lostPacketIndex = 0;
	int[] lostPackets = new int[100];

	void setLostPacketIndex(int lostPacketIndex) {
		this.lostPacketIndex = lostPacketIndex;
	}

	@Override
	public synchronized boolean stopInventory() {
		if (!isWorking) {
			return true;
		}
		isWorking = false;
		inventoryThread = null;
		byte data[] = codec.getStopInventorySendData();
		TagData tagData = receiveBuffer.sendSync(data);
		if (tagData == null)
			return true;
		codec.parseStopInventoryData(tagData.data);
		return true;
	}

	@Override
	public String generateLockCode(ArrayList<Integer> lockMemList, int lockMode) {
		// Null or empty lists and negative modes return null. Any other mode must be 0x10, 0x20,
		// 0x30 or 0x40. For example, 0x50 throws IllegalArgumentException and -1 returns null.
		if ((lockMemList == null) || (lockMemList.size() == 0)
				|| (lockMode < 0)) {
			return null;
		}
		switch (lockMode) {
		case 0x10:
		case 0x20:
		case 0x30:
		case 0x40:
			break;

		default:
			throw new IllegalArgumentException("lockMode error");
		}

		return super.generateLockCode(lockMemList, lockMode);
	}

	@Override
	public boolean lockMem(String accessPassword, int lockTarget,
			int lockAction, int lockMask, String epc, String password) {

		byte data[] = codec.getLockSendData(accessPassword, lockTarget,
				lockAction, lockMask, epc, password);
		TagData tagData = receiveBuffer.sendSync(data);
		if (tagData == null)
			return false;
		return codec.parseLockData(tagData.data);
	}

	@Override
	public boolean lockMem(String accessPassword, String password) {
		// Delegates with lockTarget 1, lockAction 0, lockMask 0 and an empty epc. It logs only on
		// failure.
		boolean success = lockMem(accessPassword, 1, 0, 0, "", password);
		if (success) {
			return true;
		} else {
			System.out.println("lockMem() err :" + success);
			return false;
		}
	}

	@Override
	public UHFTAGInfo inventorySingleTag() {
		byte data[] = codec.getInventorySingleTagSendData();
		TagData tagData = receiveBuffer.sendSync(data);
		if (tagData == null) {
			return null;
		}
		// The cast needs the codec from UhfProtocolCodec.getInstance to be a UhfInventoryCodec. If
		// it is not, this throws ClassCastException.
		return ((UhfInventoryCodec)codec).parseSingleTagData(tagData.data, true);
	}

	@Override
	public String readData(String password, int memBank, int startAddr, int len) {
		// Only this short overload checks the password. It must be non-empty and pass
		// isHexNumberRex. The full overload passes the password to the codec unchecked.
		if (StringUtility.isEmpty(password)  || !StringUtility.isHexNumberRex(password)) {
			return null;
		}

		// Defaults are lockTarget 1, lockAction 0, lockMask 0 and target "00".
		return readData(password, 1, 0, 0, "00", memBank, startAddr, len);
	}

	@Override
	public String readData(String password, int lockTarget, int lockAction,
			int lockMask, String epc, int memBank, int startAddr, int len) {
		byte data[] = codec.getReadSendData(password, lockTarget, lockAction,
				lockMask, epc, memBank, startAddr, len);
		TagData tagData = receiveBuffer.sendSync(data);
		if (tagData == null)
			return null;
		return codec.parseReadData(tagData.data);
	}

	@Override
	public boolean writeData(String password, int memBank, int startAddr,
			int len, String data) {
		// The defaults here use lockAction 32, while the read, block-write and erase shortcuts
		// pass 0.
		return writeData(password, 1, 32, 0, "00", memBank, startAddr, len,
				data);
	}

	@Override
	public boolean writeData(String password, int lockTarget, int lockAction,
			int lockMask, String target, int memBank, int startAddr, int len,
			String data) {
		byte sendData[] = codec.getWriteSendData(password, lockTarget,
				lockAction, lockMask, target, memBank, startAddr, len, data);
		TagData tagData = receiveBuffer.sendSync(sendData);
		if (tagData == null)
			return false;
		return codec.parseWriteData(tagData.data);
	}

	@Override
	public boolean blockWriteData(String password, int memBank, int startAddr,
			int len, String data) {
		return blockWriteData(password, 1, 0, 0, "00", memBank, startAddr, len,
				data);
	}

	@Override
	public boolean blockWriteData(String password, int lockTarget,
			int lockAction, int lockMask, String target, int memBank,
			int startAddr, int len, String data) {
		// The char casts keep the low 16 bits as an unsigned value. For example, a memBank of -1
		// reaches the codec as 65535, and len 70000 becomes 4464.
		byte sendData[] = codec.blockWriteDataSendData(password,
				(char) lockTarget, lockAction, lockMask, target,
				(char) memBank, startAddr, (char) len, data);
		TagData tagData = receiveBuffer.sendSync(sendData);
		if (tagData == null)
			return false;
		return codec.parseBlockWriteData(tagData.data);
	}

	@Override
	public boolean eraseData(String password, int lockTarget, int lockAction,
			int lockMask, String target, int memBank, int startAddr, int len) {
		byte sendData[] = codec.blockEraseDataSendData(password,
				(char) lockTarget, lockAction, lockMask, target,
				(char) memBank, startAddr, (char) len);
		TagData tagData = receiveBuffer.sendSync(sendData);
		if (tagData == null)
			return false;
		return codec.parseBlockEraseDataData(tagData.data);
	}

	@Override
	public boolean eraseData(String password, int memBank, int startAddr,
			int len) {
		// Same default filter arguments as blockWriteData: 1, 0, 0, "00".
		return eraseData(password, 1, 0, 0, "00", memBank, startAddr, len);
	}

	@Override
	public boolean setFilter(int memBank, int startAddr, int len, String data) {
		byte[] sendData = codec.setFilterSendData((char) memBank, startAddr,
				len, data);
		TagData tagData = receiveBuffer.sendSync(sendData);
		if (tagData == null)
			return false;
		return codec.parseSetFilterData(tagData.data);
	}

	@Override
	public boolean killTag(String password) {
		// All filter arguments are zero here, and the target is "00".
		return killTag(password, 0, 0, 0, "00");
	}

	@Override
	public boolean killTag(String password, int lockTarget, int lockAction,
			int lockMask, String target) {
		byte sendData[] = codec.getKillSendData(password, lockTarget,
				lockAction, lockMask, target);
		TagData tagData = receiveBuffer.sendSync(sendData);
		if (tagData == null)
			return false;
		return codec.parseKillData(tagData.data);
	}

	@Override
	public boolean setProtocol(int protocol) {

		byte[] sendData = codec.setProtocolSendData(protocol);
		TagData tagData = receiveBuffer.sendSync(sendData);
		if (tagData == null)
			return false;
		return codec.parseSetProtocolData(tagData.data);
	}

	@Override
	public int getProtocol() {

		byte[] sendData = codec.getProtocolSendData();
		TagData tagData = receiveBuffer.sendSync(sendData);
		if (tagData == null)
			return -1;
		return codec.parseGetProtocolData(tagData.data);
	}

	@Override
	public boolean setFreHop(float frq) {
		// Converts to an integer in thousandths of the given unit by truncation. For example,
		// 915.25 becomes 915250. Float rounding can shift the last digit for values that are not
		// exact in binary.
		frq = (int) (frq * 1000);
		byte[] sendData = codec.setJumpFrequencySendData((int) frq);
		TagData tagData = receiveBuffer.sendSync(sendData);
		if (tagData == null)
			return false;
		return codec.parseSetJumpFrequencyData(tagData.data);
	}

	@Override
	public boolean setRFLink(int link) {

		byte[] sendData = codec.setRFLinkSendData(link);
		TagData tagData = receiveBuffer.sendSync(sendData);
		if (tagData == null)
			return false;
		return codec.parseSetRFLinkData(tagData.data);
	}

	@Override
	public int getRFLink() {

		byte[] sendData = codec.getRFLinkSendData();
		TagData tagData = receiveBuffer.sendSync(sendData);
		if (tagData == null)
			return -1;
		return codec.parseGetRFLinkData(tagData.data);
	}

	/**
	 * Sends no command and always reports false. The same holds for setTagFocus, setPwm, setCW and
	 * uhfBlockPermalock.
	 */
	@Override
	public boolean setFastID(boolean enable) {
		return false;
	}

	@Override
	public boolean setTagFocus(boolean enable) {
		return false;
	}

	@Override
	public boolean setEPCMode() {
		byte[] sendData = codec.setEPCModeSendData();
		TagData tagData = receiveBuffer.sendSync(sendData);
		if (tagData == null)
			return false;
		return codec.parseSetEPCModeData(tagData.data);
	}

	@Override
	public boolean setEPCAndTIDMode() {
		byte[] sendData = codec.setEPCAndTIDModeSendData();
		TagData tagData = receiveBuffer.sendSync(sendData);
		if (tagData == null)
			return false;
		return codec.parseSetEPCAndTIDModeData(tagData.data);
	}

	@Override
	public boolean setEPCAndTIDUserMode(int startAddr, int len) {
		byte[] sendData = codec.setEPCAndTIDUserModeSendData(startAddr, len);
		TagData tagData = receiveBuffer.sendSync(sendData);
		if (tagData == null)
			return false;

		return codec.parseSetEPCAndTIDUserModeData(tagData.data);
	}

	@Override
	public InventoryModeEntity getEPCAndTIDUserMode() {

		// The first parsed byte is the mode. data[1] and data[2] are read as the user-area offset
		// and length only when the mode is 0x02.
		byte[] sendData = codec.getEPCTIDModeSendData((char) 0, (char) 0);
		TagData tagData = receiveBuffer.sendSync(sendData);
		if (tagData == null)
			return null;
		byte[] data = codec.parseGetEPCTIDModeData(tagData.data);
		if (data == null || data.length == 0)
			return null;
		InventoryModeEntity.Builder builder = new InventoryModeEntity.Builder();
		builder.setMode(data[0]);
		if (data[0] == 0x02) {
			builder.setUserOffset(data[1]);
			builder.setUserLength(data[2]);
		}
		return builder.build();
	}

	@Override
	public int getTemperature() {
		byte[] sendData = codec.getTemperatureSendData();
		TagData tagData = receiveBuffer.sendSync(sendData);
		if (tagData == null)
			return -1;
		return codec.parseTemperatureData(tagData.data);
	}

	@Override
	public boolean setGen2(Gen2Entity gen) {
		// Unlike the other setters, this one checks the power flag and returns false before
		// building a frame.
		if (!isPowerOn())
			return false;

		byte[] sendData = codec.setGen2SendData(gen);
		TagData tagData = receiveBuffer.sendSync(sendData);
		if (tagData == null)
			return false;
		return codec.parseSetGen2Data(tagData.data);
	}

	@Override
	public Gen2Entity getGen2() {
		byte[] sendData = codec.getGen2SendData();

		TagData tagData = receiveBuffer.sendSync(sendData);
		if (tagData == null)
			return null;

		// The parsed array is indexed up to data[15], so the reply must carry at least 16 bytes.
		// data[0] and data[1] are only logged. Bytes 2 to 15 map in order onto the Gen2 select and
		// query fields.
		byte[] data = codec.parseGetGen2Data(tagData.data);
		if (data == null)
			return null;
		if (logger != null) {
			StringBuilder sb = new StringBuilder();
			sb.append("result data[0]=");
			sb.append(String.valueOf(data[0]));
			sb.append("leng data[1]=");
			sb.append(String.valueOf(data[1]));
			sb.append("target data[2]=");
			sb.append(String.valueOf(data[2]));
			sb.append(",action data[3]=");
			sb.append(String.valueOf(data[3]));

			sb.append(",t data[4]=");
			sb.append(String.valueOf(data[4]));
			sb.append(",q data[5]=");
			sb.append(String.valueOf(data[5]));
			sb.append(",startQ data[6]=");
			sb.append(String.valueOf(data[6]));
			sb.append(",minQ data[7]=");
			sb.append(String.valueOf(data[7]));
			sb.append(",maxQ data[8]=");
			sb.append(String.valueOf(data[8]));
			sb.append(",dr data[9]=");
			sb.append(String.valueOf(data[9]));
			sb.append(",coding data[10]=");
			sb.append(String.valueOf(data[10]));
			sb.append(", p data[11]=");
			sb.append(String.valueOf(data[11]));
			sb.append(",Sel data[12]=");
			sb.append(String.valueOf(data[12]));
			sb.append(",Session data[13]=");
			sb.append(String.valueOf(data[13]));
			sb.append(",g data[14]=");
			sb.append(String.valueOf(data[14]));
			sb.append(",linkFrequency data[15]=");
			sb.append(String.valueOf(data[15]));
			System.out.println(sb.toString());
		}

		Gen2Entity gen2 = new Gen2Entity();
		gen2.setSelectTarget(data[2]);
		gen2.setSelectAction(data[3]);
		gen2.setSelectTruncate(data[4]);
		gen2.setQ(data[5]);
		gen2.setStartQ(data[6]);
		gen2.setMinQ(data[7]);
		gen2.setMaxQ(data[8]);
		gen2.setQueryDR(data[9]);
		gen2.setQueryM(data[10]);
		gen2.setQueryTRext(data[11]);
		gen2.setQuerySel(data[12]);
		gen2.setQuerySession(data[13]);
		gen2.setQueryTarget(data[14]);
		gen2.setLinkFrequency(data[15]);

		return gen2;
	}

	@Override
	public boolean setPwm(int pwmHigh, int pwmLow) {

		return false;
	}

	@Override
	public int[] getPwm() {

		return null;
	}

	@Override
	public boolean setCW(int on) {
		return false;
	}

	@Override
	public int getCW() {
		// -1 means no reply. There is no matching setter, since setCW sends nothing.
		byte[] sendData = codec.getCWSendData();
		TagData tagData = receiveBuffer.sendSync(sendData);
		if (tagData == null)
			return -1;
		return codec.parseGetCWData(tagData.data);
	}

	@Override
	public boolean uhfJump2Boot() {
		// 0x01 selects this boot target, and uhfJump2BootToSTM32 passes 0x00. After any reply,
		// even a failed one, the method holds the caller for 2 seconds before returning.
		byte[] sendData = codec.uhfJump2BootSendData((char) 0x01);
		TagData tagData = receiveBuffer.sendSync(sendData);
		if (tagData == null)
			return false;
		boolean success = codec.parseUHFJump2BootData(tagData.data);
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
		}
		return success;
	}

	@Override
	public boolean uhfJump2BootToSTM32() {
		byte[] sendData = codec.uhfJump2BootSendData((char) 0x00);
		TagData tagData = receiveBuffer.sendSync(sendData);
		if (tagData == null)
			return false;
		boolean success = codec.parseUHFJump2BootData(tagData.data);
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
		}
		return success;
	}

	@Override
	public boolean uhfStartUpdate() {
		byte[] sendData = codec.uhfStartUpdateSendData();
		TagData tagData = receiveBuffer.sendSync(sendData);
		if (tagData == null)
			return false;
		// Like the boot and stop-update calls, this holds the caller for 2 seconds after the
		// reply, whatever the result.
		boolean success = codec.parseUHFStartUpdateData(tagData.data);
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
		}
		return success;
	}

	@Override
	public boolean uhfUpdating(byte[] data) {
		// Copies at most 64 bytes into a zero-filled frame. For example, 40 input bytes leave
		// bytes 40 to 63 as zero, and 100 input bytes send only the first 64. The caller must
		// split the image into 64-byte chunks. A null array throws before the power check.
		int i = 0;
		// Each update packet carries at most 64 bytes of firmware
		byte[] fileData = new byte[64];
		if (data.length < 64) {
			for (i = 0; i < data.length; i++)
				fileData[i] = data[i];
		} else {
			for (i = 0; i < 64; i++)
				fileData[i] = data[i];
		}
		if (!isPowerOn()) {
			return false;
		}
		byte[] sendData = codec.uhfUpdatingSendData(fileData);
		// Uses the timeout variant, unlike the plain sendSync used by other commands, with the
		// arguments -1 and 5000.
		TagData tagData = receiveBuffer.sendSyncWithTimeout(sendData, -1, 5000);
		if (tagData == null)
			return false;

		return this.codec.parseUHFUpdatingData(tagData.data);

	}

	@Override
	public boolean uhfStopUpdate() {
		byte[] sendData = codec.uhfStopUpdateSendData();
		TagData tagData = receiveBuffer.sendSync(sendData);
		if (tagData == null)
			return false;
		boolean success = codec.parseUHFStopUpdateData(tagData.data);
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
		}
		return success;
	}

	@Override
	public char[] getBeep() {

		return null;
	}

	@Override
	public boolean setBeep(int time) {
		// Only the value 1 turns the beep on. Any other value, 0, 2 or negative, sends the off
		// command.
		boolean on = false;
		if (time == 1) {
			on = true;
		}
		byte[] sendData = codec.getBeepSendData(on);
		TagData tagData = receiveBuffer.sendSync(sendData);
		if (tagData == null)
			return false;

		return codec.parseBeepData(tagData.data);
	}

	/**
	 * None of the flash and sleep-time methods contacts the reader. They return fixed values: 0,
	 * false or null.
	 */
	@Override
	public int getAllTagTotalFromFlash() {

		return 0;
	}

	@Override
	public boolean deleteAllTagToFlash() {

		return false;
	}

	@Override
	public List<UHFTAGInfo> getTagDataFromFlash() {

		return null;
	}

	@Override
	public boolean setReaderAwaitSleepTime(int time) {

		return false;
	}

	@Override
	public int getReaderAwaitSleepTime() {

		return 0;
	}

	@Override
	public int getNewTagTotalFromFlash() {

		return 0;
	}

	@Override
	public String getSTM32Version() {
		byte[] sendData = codec.getSTM32VersionSendData();

		TagData tagData = receiveBuffer.sendSync(sendData);
		if (tagData == null)
			return null;
		return codec.parseSTM32VersionData(tagData.data);
	}

	@Override
	public int getBattery() {
		byte[] sendData = codec.getBatterySendData();
		TagData tagData = receiveBuffer.sendSync(sendData);
		if (tagData == null)
			return -1;
		return codec.parseBatteryData(tagData.data);
	}

	@Override
	public boolean uhfBlockPermalock(String password, int lockTarget,
			int lockAction, int lockMask, String target, int memBank,
			int startAddr, int len, int range, byte[] lockData) {
		return false;
	}

	@Override
	public String scanBarcode() {
		// The bytes are decoded with the platform default charset.
		byte[] dataBytes = scanBarcodeToBytes();
		if (dataBytes == null)
			return null;
		return new String(dataBytes);
	}

	@Override
	public byte[] scanBarcodeToBytes() {
		byte[] sendData = codec.getScanBarcodeSendData();
		TagData tagData = receiveBuffer.sendSync(sendData);
		if (tagData == null)
			return null;

		return codec.parseBarcodeData(tagData.data);
	}

	@Override
	public void setKeyEventCallback(KeyEventCallback callback) {
		this.keyEventCallback = callback;
	}

}
