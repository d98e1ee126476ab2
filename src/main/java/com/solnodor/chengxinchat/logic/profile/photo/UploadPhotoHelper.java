package com.solnodor.chengxinchat.logic.profile.photo;

import android.content.Context;

import java.io.File;

/**
 * Where the profile photos of users are kept on this device.
 */
public class UploadPhotoHelper {
    /** The photo directory (made when missing), ending in "/". */
    public static String getSendPhotoSavedDirHasSlash(Context context) {
        File dir = new File(context.getFilesDir(), "photo");
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }
}
