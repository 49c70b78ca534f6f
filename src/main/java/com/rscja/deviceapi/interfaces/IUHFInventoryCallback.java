/*
 * The BLE tests see one call for each tag, each tag only once, and then the single null after
 * stopInventory.
 */
package com.rscja.deviceapi.interfaces;

import com.rscja.deviceapi.entity.UHFTAGInfo;

/**
 * Receives inventoried tags; a null tag ends a continuous inventory.
 */
public interface IUHFInventoryCallback {
    void callback(UHFTAGInfo info);
}
