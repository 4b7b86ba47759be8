package com.oblato.vinwrapper.direct;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.oblato.vinscanner.scanner.NativeVinUtil;
import com.oblato.vinwrapper.FBDetector;
import com.oblato.vinwrapper.internal.scanner.ScannerService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * This is the entry-point for the Vin Scanner API.  The API
 * consists of two primary components:
 * <ol>
 *     <li>The syncing of the OEM Prefix Table.  This data represents the VIN number encoding
 *     rules for a given OEM</li>
 *     <li>The scanning engine which will scan/decode VIN numbers embedded in various formats.</li>
 * </ol>
 *
 * Preferably, the first step (prefix table syncing) will happen at startup sometime and the
 * second step, when needed.
 *
 * <code>
 *    Scanner.initialize(application)
 *
 *    ...
 *
 *    // getVin the scanner factory
 *    ScannerFactory factory = Scanner.factory();
 *
 *    // scan for the vin
 *    String vin = factory.newScanner().scan();
 *
 * </code>
 * <br/><br/>
 * NOTE: This is not thread safe!
 */
public class Scanner {

    /**
     * Used whenever the server passed in is null or empty.
     */
    private static final String DEFAULT_SERVER = "api.vinservice.example";
    private static ScannerFactory factory;

    /**
     * The server the prefix table was last queried from.
     */
    private static String lastServer;


    // this buffer contains a list of all the enabled readers
    private static Set<ReaderType> enabledReaders;
    static {
        // The 1D and 2D readers are on by default. FB_ML_READER is added only through enableReader
        // when Firebase is usable.
        enabledReaders = new HashSet<>(Arrays.asList(ReaderType.ONED_READER, ReaderType.TWOD_READER));
    }

    /**
     * Initializes the scanner.
     * @param application application
     */
    public static void initialize(Application application) {
        initialize(application, DEFAULT_SERVER);
    }

    /**
     * Initializes the scanner.
     * @param application application
     */
    public static void initialize(Application application, String server) {
        if (TextUtils.isEmpty(server)) {
            server = DEFAULT_SERVER;
        }

        // The factory must exist before queryAndUpdatePrefixes runs, because that method calls
        // factory(). Calling it before initialize would fail.
        factory = getNewProperScannerFactoryImpl(application);
        queryAndUpdatePrefixes(application, server);
    }

    private static ScannerFactory getNewProperScannerFactoryImpl(Application application) {
        // The Firebase-backed factory is chosen whenever a Firebase app is present.
        if (FBDetector.hasFirebaseApp()) {
            return new ScannerFBFactoryImpl(application);
        } else {
            return new ScannerFactoryImpl(application);
        }
    }

    /**
     * Returns the scanner factory
     */
    public static ScannerFactory factory() {
        return factory;
    }

    /**
     * Queries the hosted application for new prefixes to use when reading.  The server paramater
     * allows the application to specify the service provider host.
     * @param context context
     * @param server the name of the server
     */
    public static void queryAndUpdatePrefixes(Context context, String server) {

        // If we have already committed to a server, don't let anyone else change it
        // by passing null.
        if (!TextUtils.isEmpty(lastServer) && lastServer.equals(server)) {
            return;
        }
        else if (TextUtils.isEmpty(server)) {
            if (!TextUtils.isEmpty(lastServer)) {
                return; // no server specified but one already set, leave it alone.
            }
            lastServer = DEFAULT_SERVER;
        }
        else {
            lastServer = server;
        }

        // always begin by updating the prefixes using the local prefix definitions
        String prefixTable = factory().providePrefixTable().getPrefixTable(lastServer);
        // The local table is applied synchronously. When it is null, the native table is left as
        // it was.
        if (prefixTable != null) {
            NativeVinUtil.setPrefixTable(prefixTable);
        }

        // The server sync then runs in the background, tagged with the chosen server.
        Intent scannerQueryIntent = new Intent(context, ScannerService.class);
        scannerQueryIntent.setAction("scanner:sync");
        scannerQueryIntent.putExtra("scanner:server", lastServer);
        ScannerService.enqueueWork(context, scannerQueryIntent);
    }

    /**
     * Enabled/disables the given native reader type.
     * @param readerType type of native reader
     * @param enable true to enable, false if disable
     * @return true if successful, false if failed
     */
    public static boolean enableReader(ReaderType readerType, boolean enable) {
        // ensure the reader type is supported and okay to be enabled
        if (enable) {
            if(readerType == ReaderType.FB_ML_READER){
                if(FBDetector.canUseFirebaseInstance()){
                    enabledReaders.add(readerType);
                } else {
                    return false;
                }
            } else {
                enabledReaders.add(readerType);
            }
        } else {
            enabledReaders.remove(readerType);
        }
        return true;
    }


    /**
     * Returns true if the reader can be used in a scan, false otherwise.
     * @param readerType the type of reader to check
     * @return true if the reader is enabled and can be used, false otherwise.
     */
    public static boolean isReaderEnabled(ReaderType readerType) {
        return enabledReaders.contains(readerType);
    }
}
