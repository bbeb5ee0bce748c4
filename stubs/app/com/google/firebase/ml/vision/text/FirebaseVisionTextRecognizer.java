// Stand-in for Firebase ML Kit's cloud text recognizer (not served): reads the picture with Debian's
// tesseract off the main thread and answers through a Task.
package com.google.firebase.ml.vision.text;

import android.os.AsyncTask;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.util.concurrent.Callable;

public class FirebaseVisionTextRecognizer {
    // Debian's tesseract-ocr-eng data, and tesseract's default engine mode.
    private static final String DEBIAN_DATA_PATH = "/usr/share/tesseract-ocr/5/";
    private static final int OEM_DEFAULT = 3;

    /**
     * Reads locally with tesseract on the AsyncTask pool, not through Google's cloud service. The
     * result of init is not checked.
     */
    public Task<FirebaseVisionText> processImage(final FirebaseVisionImage image) {
        return Tasks.call(AsyncTask.THREAD_POOL_EXECUTOR, new Callable<FirebaseVisionText>() {
            @Override
            public FirebaseVisionText call() {
                TessBaseAPI tesseract = new TessBaseAPI();
                tesseract.init(DEBIAN_DATA_PATH, "eng", OEM_DEFAULT);
                tesseract.setImage(image.getBitmap());
                return new FirebaseVisionText(tesseract.getUTF8Text());
            }
        });
    }
}
