package com.oblato.vinwrapper.direct;

import android.app.Application;

/**
 * The factory chosen when Firebase is present: scans also use the Firebase ML reader.
 */
public class ScannerFBFactoryImpl extends ScannerFactoryImpl {

    public ScannerFBFactoryImpl(Application application) {
        super(application);
        Scanner.enableReader(ReaderType.FB_ML_READER, true);
    }
}
