package com.solnodor.chengxinchat.apputils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.solnodor.chengxinchat.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

public class AndroidUtils {

    /**
     * Area names from res/raw/area.txt, one line per city: province, city, then its counties,
     * separated by spaces. ("", "") gives the provinces, (province, "") its cities and
     * (province, city) that city's counties, each in file order.
     */
    public static String[] getAreaData(Context context, String province, String city) {
        Set<String> names = new LinkedHashSet<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.area), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split(" +");
                if (province.equals("")) {
                    names.add(parts[0]);
                } else if (parts[0].equals(province) && city.equals("")) {
                    names.add(parts[1]);
                } else if (parts[0].equals(province) && parts[1].equals(city)) {
                    names.addAll(Arrays.asList(parts).subList(2, parts.length));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return names.toArray(new String[0]);
    }

    /**
     * Opens the QR scanner; it answers onActivityResult with request code 1 and, on RESULT_OK,
     * the scanned text in the extra "codedContent".
     */
    public static void scanQRCode(Activity activity) {
        activity.startActivityForResult(new Intent(activity, scanner.QRScannerActivity.class), 1);
    }

    /**
     * A black-on-white QR code of content, width x height pixels, with logo (if any) drawn in the
     * middle at a fifth of the code's size; the high error correction level keeps it readable.
     */
    public static Bitmap createQRCode(String content, int width, int height, Bitmap logo) {
        HashMap<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
            }
        }
        Bitmap qr = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        qr.setPixels(pixels, 0, width, 0, 0, width, height);
        if (logo != null) {
            int w = width / 5, h = height / 5;
            new Canvas(qr).drawBitmap(logo, null, new Rect((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2), null);
        }
        return qr;
    }
}
