package com.oblato.vinwrapper;

import com.google.firebase.ml.vision.FirebaseVision;

/**
 * Tells whether the Firebase ML Vision reader can be offered: the library must be in the
 * application, and it must hand out its detectors.
 */
public class FBDetector {

    private static final String FIREBASE_VISION_CLASS = "com.google.firebase.ml.vision.FirebaseVision";

    public static boolean hasFirebaseApp() {
        try {
            Class.forName(FIREBASE_VISION_CLASS);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    public static boolean canUseFirebaseInstance() {
        if (!hasFirebaseApp()) {
            return false;
        }
        try {
            return FirebaseVision.getInstance() != null;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
