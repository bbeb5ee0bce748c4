/*
 * Holds a picture's file and decodes a new Bitmap from it on each toBitmap call, reading the file
 * every time.
 */
package com.dordevan.instantcamtranslator.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/** A cropped picture, kept in a file. */
public class Image {
    private final File file;

    public Image(File file) {
        this.file = file;
    }

    public Bitmap toBitmap() {
        return BitmapFactory.decodeFile(file.getPath());
    }
}
