// Stand-in for Firebase ML Kit (not served): what the cloud recognizer stand-in read.
package com.google.firebase.ml.vision.text;

/**
 * Keeps only the text, with no blocks.
 */
public class FirebaseVisionText {
    private final String text;

    FirebaseVisionText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
