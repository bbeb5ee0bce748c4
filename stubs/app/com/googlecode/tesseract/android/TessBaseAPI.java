// Stand-in for tess-two's TessBaseAPI, whose native libraries are Android builds that cannot load
// on the JVM: it keeps the members the app calls and hands the work to Debian's tesseract.
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class TessBaseAPI {
    public static final int OEM_TESSERACT_ONLY = 0;

    private String datapath;
    private String language;
    private int ocrEngineMode;
    private File image;

    public boolean init(String datapath, String language, int ocrEngineMode) {
        this.datapath = datapath;
        this.language = language;
        this.ocrEngineMode = ocrEngineMode;
        // Checks only that the tessdata folder exists; tess-two loads the language data and fails
        // without it.
        return new File(datapath, "tessdata").isDirectory();
    }

    public void setImage(Bitmap bitmap) {
        try {
            image = File.createTempFile("tess", ".png");
            try (FileOutputStream out = new FileOutputStream(image)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getUTF8Text() {
        try {
            Process tesseract = new ProcessBuilder("tesseract", image.getPath(), "stdout",
                    "--tessdata-dir", datapath + "tessdata", "-l", language, "--oem", String.valueOf(ocrEngineMode))
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            String text = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            tesseract.waitFor();
            return text.trim();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        } finally {
            // Deletes the image, so a repeat call needs setImage again, unlike tess-two.
            image.delete();
        }
    }

    /** Frees the engine; the command line keeps none. */
    public void end() {
    }
}
