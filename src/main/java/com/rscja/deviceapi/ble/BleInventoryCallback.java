/*
 * Receives each inventoried tag, forwards tags with EPC bytes to the reader's inventory callback,
 * and tracks packet sequence numbers in state shared with the reader. A gap between the last and
 * current number is written into the reader's ring of lost packets. A number outside the expected
 * window instead clears any matching lost entry.
 */
package com.rscja.deviceapi.ble;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;

final class BleInventoryCallback implements IUHFInventoryCallback {
    private BleUhfReader reader;
    
    BleInventoryCallback(BleUhfReader reader) {
        this.reader = reader;
    }
    
    @Override
    public final void callback(final UHFTAGInfo info) {
        try {
            if (info.getEpcBytes() != null) {
                reader.inventoryCallback.callback(info);
            }
            final int tagNo = info.getIndex();
            if (tagNo - reader.lastPacketNo > 1) {
                reader.logger.d("RFIDWithUHFBLEOfLiunx", "receive seq:" + tagNo + ",last seq:" + reader.lastPacketNo);
            }
            // A last number of zero counts as no packet seen yet, so the first packet only seeds
            // the tracking.
            if (reader.lastPacketNo == 0) {
                reader.lastPacketNo = tagNo;
                return;
            }
            // Sequence numbers wrap around at 10000
            int number = tagNo <= reader.lastPacketNo ? tagNo + 10000 - reader.lastPacketNo : tagNo - reader.lastPacketNo;
            // Example: last 9998 and current 2 give 4, so 9999, 0 and 1 are recorded as lost. An
            // equal number gives 10000, so it lands here along with any gap of 50 or more.
            if (number <= 0 || number >= 50) {
                for (int i = 0; i < reader.lostPackets.length; i++) {
                    if (tagNo == reader.lostPackets[i]) {
                        reader.lostPackets[i] = 0;
                    }
                }
                return;
            }
            for (int i = 1; i < number; i++) {
                reader.logger.log("RFIDWithUHFBLEOfLiunx", "补发*****************add package:" + (reader.lastPacketNo + i));
                // The index wraps to zero at the array end, so the oldest lost entries are
                // overwritten.
                reader.lostPackets[reader.lostPacketIndex ++] = (reader.lastPacketNo + i) % 10000;
                if (reader.lostPacketIndex >= reader.lostPackets.length) {
                    reader.setLostPacketIndex(0);
                }
            }
            reader.lastPacketNo = tagNo;
        } catch (Exception ex) {
        }
    }
}
