package com.oblato.vinwrapper.internal.scanner;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.oblato.vinscanner.scanner.NativeVinUtil;
import com.oblato.vinwrapper.direct.util.VinLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Syncs the OEM prefix table in the background ("scanner:sync" with the server in
 * "scanner:server"): fetches it from the prefix server, keeps it for the next start and hands it
 * to NativeVinUtil.
 * <p>
 * A server is asked at https://SERVER/prefix-table. The system property scanner.server.address
 * (for example http://127.0.0.1:8765) replaces https://SERVER for every server.
 */
public class ScannerService extends IntentService {

    /**
     * The synced tables, by server.
     */
    public static final String PREFIX_TABLES = "scanner:prefix-tables";

    private static final String TAG = "ScannerService";
    private static final String ACTION_SYNC = "scanner:sync";
    private static final String EXTRA_SERVER = "scanner:server";
    private static final int TIMEOUT_MS = 15000;

    public ScannerService() {
        super(TAG);
    }

    public static void enqueueWork(Context context, Intent work) {
        context.startService(work);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SYNC.equals(intent.getAction())) {
            return;
        }
        String server = intent.getStringExtra(EXTRA_SERVER);
        try {
            String prefixTable = fetchPrefixTable(server);
            getSharedPreferences(PREFIX_TABLES, MODE_PRIVATE).edit().putString(server, prefixTable).apply();
            NativeVinUtil.setPrefixTable(prefixTable);
        } catch (IOException e) {
            VinLog.e(TAG, "prefix table sync from " + server + " failed: " + e);
        }
    }

    private static String fetchPrefixTable(String server) throws IOException {
        String address = System.getProperty("scanner.server.address", "https://" + server);
        HttpURLConnection connection = (HttpURLConnection) new URL(address + "/prefix-table").openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
