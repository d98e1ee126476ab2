/*
 * Offers a full-width bottom dialog with two buttons that hand off to the host activity. One
 * starts the camera after a permission check, and the other opens ShowImage. Both requests start
 * from the activity, with request code 2 for the camera and 1 for the album, so its
 * onActivityResult tells them apart by code. The camera path first resolves a temporary picture
 * file under the send-picture directory and turns it into a Uri.
 */
package com.solnodor.chengxinchat.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.eva.android.OpenFileUtil;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.chat_root.sendimg.SendImageHelper;
import com.solnodor.chengxinchat.logic.yaoyue.ShowImage;
import com.solnodor.chengxinchat.permission.PermissionManager;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

@SuppressLint("ValidFragment")
public class PhotoDialog extends DialogFragment {
    private Button cameraBtn;
    private Button albumBtn;
    // 拍照图片的临时存储路径
    private String tempImageFileLocation = null;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_photo,container,false);
        return view;
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        initListener();
    }

    private void initView(View v){
        cameraBtn = (Button) v.findViewById(R.id.btn1);
        albumBtn = (Button) v.findViewById(R.id.btn2);
    }
    private void initListener(){
        cameraBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera intent is started from the host activity, so its result goes to the
                // activity. So is ShowImage: support-v4 r7 fails on a result for a dismissed fragment.
                takePhoto(getActivity(), 2, getTempImageFileUri());
                // The dialog closes whether or not the camera starts; with a null Uri, takePhoto
                // only logs.
                dismiss();
            }
        });
        albumBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivityForResult(new Intent(getActivity(),ShowImage.class),1);
                dismiss();
            }
        });
    }

    /**
     * Checks uriToBeSave for null and stops there with a log entry. Otherwise it asks
     * PermissionManager for the camera permission and starts the capture intent from the observer
     * it passes. requestCode comes back to the activity's onActivityResult.
     */
    public static void takePhoto(final Activity activity, final int requestCode, final Uri uriToBeSave) {
        if(uriToBeSave == null) {
            Log.e(ContentValues.TAG, "uriToBeSave is null!");
            return;
        }
        PermissionManager.requestPermission_CAMERA(activity, new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivityForResult(intent, requestCode);
            }
        }, null);
    }
    /**
     * Returns null when no temporary path could be resolved, which makes takePhoto log and return.
     */
    private Uri getTempImageFileUri(){
        String p = getTempImageFileLocation();
        if(p != null) {
            return OpenFileUtil.getUri(getActivity(), new File(p));
        }
        return null;
    }
    /**
     * Resolves the path once and caches it in tempImageFileLocation, creating the directory if it
     * is missing; later calls return the cached value. An exception is logged and leaves the field
     * null, so the next call tries again.
     */
    private String getTempImageFileLocation() {
        try {
            if(tempImageFileLocation == null) {
                String sendPicDirStr = SendImageHelper.getSendPicSavedDir(getActivity());
                File sendPicDir = new File(sendPicDirStr);
                // 确保目录存在
                if(sendPicDir != null) {
                    if(!sendPicDir.exists()) {
                        sendPicDir.mkdirs();
                    }
                    tempImageFileLocation = sendPicDir.getAbsolutePath() + "/local_sendpic_temp.jpg";
                }
            }
        } catch (Exception e) {
            Log.e(ContentValues.TAG, "【SendPic】读取本地用户的发送图片临时存储路径时出错了，" + e.getMessage(), e);
        }
        Log.d(ContentValues.TAG, "【SendPic】正在获取本地用户的发送图片临时存储路径：" + tempImageFileLocation);
        return tempImageFileLocation;
    }
    @Override
    public void onStart() {
        super.onStart();
        Window dialogWindow = getDialog().getWindow();
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        // Spans the full screen width and is anchored to the bottom, reapplied on each start.
        lp.width = getResources().getDisplayMetrics().widthPixels;
        dialogWindow.setAttributes(lp);
    }
}
