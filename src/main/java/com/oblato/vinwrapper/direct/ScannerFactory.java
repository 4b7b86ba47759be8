package com.oblato.vinwrapper.direct;

/**
 * Made by {@link Scanner#initialize}: gives the scanner what it works with.
 */
public interface ScannerFactory {

    /**
     * The prefix tables kept on the device, one per prefix server.
     */
    PrefixTableProvider providePrefixTable();

    interface PrefixTableProvider {
        /**
         * The table last synced from the server, or null if none has been synced yet.
         */
        String getPrefixTable(String server);
    }
}
