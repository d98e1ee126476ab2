/*
 * Device helpers: placing calls, reading contacts and gallery images from content providers, and
 * recording microphone audio. The recorder and its file name are static fields shared by the
 * "start" and "stop" calls of mediaRecorder, so only one recording is tracked at a time and "stop"
 * ends whichever one "start" began.
 */
package com.solnodor.chengxinchat.apputils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Devices {

    /**
     * Non-null only between a successful "start" and the next "stop".
     */
    private static MediaRecorder recorder = null;

    /**
     * File name, not path, of the current recording; it stays set after stop so that call can
     * return it.
     */
    private static String recordingFileName = null;

    /**
     * Calls the number at once while the CALL_PHONE permission is granted; otherwise opens the
     * dialer with the number filled in.
     */
    public static void doCall(Context context, String number) {
        // Without the permission ACTION_CALL would be refused, so the dialer is opened instead and
        // the user presses call.
        boolean canCall = context.checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED;
        context.startActivity(new Intent(canCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }

    /**
     * The phone's contacts, name to number (spaces and dashes taken out of the number).
     */
    public static Map<String, String> getAddressList(Context context) {
        Map<String, String> contacts = new LinkedHashMap<>();
        // The projection order matters: column 0 is the name and column 1 the number, as read
        // below.
        Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                String number = c.getString(1);
                if (c.getString(0) != null && number != null) {
                    // Keyed by display name, so a contact with several numbers, or two contacts
                    // with one name, keeps only the last number the cursor returns; "138
                    // 0013-8000" is stored as "13800138000".
                    contacts.put(c.getString(0), number.replaceAll("[\\s-]", ""));
                }
            }
            c.close();
        }
        return contacts;
    }

    /**
     * "start" records from the microphone into a new file of <external storage>/Recorder/ and
     * returns its name; "stop" ends that recording and returns the same name. Null when nothing
     * was recorded.
     */
    public static String mediaRecorder(String action) {
        if ("start".equals(action)) {
            File dir = new File(Environment.getExternalStorageDirectory(), "Recorder");
            // The mkdirs result is ignored; if the folder cannot be made, setOutputFile or prepare
            // fails and the catch below makes the call return null.
            dir.mkdirs();
            // The name is the current time to the second plus .amr, so two starts within the same
            // second give the same name.
            String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date()) + ".amr";
            recorder = new MediaRecorder();
            try {
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                // MediaRecorder needs the source, then the output format, then the encoder and
                // file, all set before prepare and start, in this order.
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.setOutputFile(new File(dir, fileName).getAbsolutePath());
                recorder.prepare();
                recorder.start();
                // Set only once start has succeeded, so a failed start returns null.
                recordingFileName = fileName;
            } catch (IOException | RuntimeException e) {
                Log.w("Devices", "录音启动失败", e);
                // Releasing frees the microphone, and clearing both fields makes a later "stop"
                // return null.
                recorder.release();
                recorder = null;
                recordingFileName = null;
            }
            return recordingFileName;
        } else if ("stop".equals(action) && recorder != null) {
            try {
                // stop throws when no audio was captured, for example right after start; the
                // recorder is released below either way.
                recorder.stop();
            } catch (RuntimeException e) {
                Log.w("Devices", "录音结束失败", e);
            }
            recorder.release();
            recorder = null;
            // The name is returned whether or not stop threw.
            return recordingFileName;
        }
        // Any other action, or "stop" with nothing recording, gives null.
        return null;
    }

    /**
     * File paths of the images in the MediaStore, newest first.
     */
    public static List<String> getAllImagePathByNative(Context context) {
        List<String> paths = new ArrayList<>();
        // Sorted by DATE_ADDED descending, so the newest images come first; column 0 is the file
        // path.
        Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (c != null) {
            while (c.moveToNext()) {
                paths.add(c.getString(0));
            }
            c.close();
        }
        return paths;
    }
}
