package com.oblato.vinwrapper.direct;

import android.app.Application;
import android.content.Context;

import com.oblato.vinwrapper.internal.scanner.ScannerService;

/**
 * The factory for scanning without Firebase. Prefix tables come from the cache that
 * ScannerService fills on each sync.
 */
public class ScannerFactoryImpl implements ScannerFactory {

    private final Application application;

    public ScannerFactoryImpl(Application application) {
        this.application = application;
    }

    @Override
    public PrefixTableProvider providePrefixTable() {
        return new PrefixTableProvider() {
            @Override
            public String getPrefixTable(String server) {
                return application.getSharedPreferences(ScannerService.PREFIX_TABLES, Context.MODE_PRIVATE)
                        .getString(server, null);
            }
        };
    }
}
