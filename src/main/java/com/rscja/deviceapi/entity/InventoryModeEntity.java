/*
 * Describes which memories an inventory returns. It is built with its Builder and read only
 * through getters.
 */
package com.rscja.deviceapi.entity;

/**
 * What an inventory reports: mode 0 EPC, 1 EPC and TID, 2 EPC, TID and the user words from
 * userOffset, userLength words long.
 */
public class InventoryModeEntity {
    /**
     * The mode values are those the class comment lists, and any other value is stored without a
     * check.
     */
    private int mode;
    private int userOffset;
    private int userLength;

    public int getMode() {
        return mode;
    }

    public int getUserOffset() {
        return userOffset;
    }

    public int getUserLength() {
        return userLength;
    }

    public static class Builder {
        private InventoryModeEntity entity = new InventoryModeEntity();

        public Builder setMode(int mode) {
            entity.mode = mode;
            return this;
        }

        public Builder setUserOffset(int userOffset) {
            entity.userOffset = userOffset;
            return this;
        }

        public Builder setUserLength(int userLength) {
            entity.userLength = userLength;
            return this;
        }

        /**
         * Returns the one entity this builder keeps filling, so setter calls after build also
         * change the entity already built; use a new Builder for each entity.
         */
        public InventoryModeEntity build() {
            return entity;
        }
    }
}
