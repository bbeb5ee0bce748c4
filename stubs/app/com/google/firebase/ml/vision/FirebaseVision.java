// Stand-in for Firebase ML Kit (not served): hands out the cloud text recognizer stand-in.
package com.google.firebase.ml.vision;

import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;

public class FirebaseVision {
    public static FirebaseVision getInstance() {
        // A fresh object each call, unlike Firebase's singleton.
        return new FirebaseVision();
    }

    public FirebaseVisionTextRecognizer getCloudTextRecognizer() {
        return new FirebaseVisionTextRecognizer();
    }
}
