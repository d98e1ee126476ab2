package com.solnodor.chengxinchat.apputils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    /**
     * Writes a JPEG copy of the image into the temporary folder, cut by scale percent (JPEG
     * quality 100 - scale), and returns its path. If the file is no image or the copy cannot be
     * written, the original path is returned.
     */
    public static String compressImage(String filePath, int scale) {
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap == null) return filePath;
        try {
            File file = File.createTempFile("compress_", ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100 - scale, out);
            out.close();
            return file.getPath();
        } catch (IOException e) {
            return filePath;
        } finally {
            bitmap.recycle();
        }
    }
}
