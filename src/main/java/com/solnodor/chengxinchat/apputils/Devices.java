package com.solnodor.chengxinchat.apputils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class Devices {

    /**
     * Calls the number at once while the CALL_PHONE permission is granted; otherwise opens the
     * dialer with the number filled in.
     */
    public static void doCall(Context context, String number) {
        boolean canCall = context.checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED;
        context.startActivity(new Intent(canCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }
}
