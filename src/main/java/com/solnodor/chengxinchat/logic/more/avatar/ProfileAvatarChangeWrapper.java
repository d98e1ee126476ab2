/*
 * Lets the user pick a new avatar from the camera or the photo album, shrinks it, saves it as a
 * JPEG in the avatar folder and uploads it. The host activity must pass its activity results to
 * onParantActivityResult, which reads the picture for the two request codes here and hands it to
 * upload. Only when the server answers with code "200" does the upload file become the user's
 * cached uid.jpg and the avatar view change; any other answer deletes the file.
 */
package com.solnodor.chengxinchat.logic.more.avatar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.apputils.DataTransfer;
import com.solnodor.chengxinchat.apputils.TheAsyncTask;
import com.solnodor.chengxinchat.permission.PermissionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Changes the local user's avatar from the profile page: the avatar row (userinfo_avatarRow
 * under root) offers the camera or the album; the picture, scaled down, is uploaded to the server
 * and shown, and becomes the cached avatar the other screens show. The host activity hands its
 * results on through onParantActivityResult.
 */
public class ProfileAvatarChangeWrapper {
    private static final String TAG = ProfileAvatarChangeWrapper.class.getSimpleName();
    /**
     * Results are matched on these codes and any other code is ignored, so the host's own request
     * codes must not clash with them.
     */
    public static final int REQUEST_CODE_TAKE_PHOTO = 993;
    public static final int REQUEST_CODE_CHOOSE_PHOTO = 994;
    /** Longest side of an uploaded avatar, in pixels. */
    private static final int AVATAR_MAX_SIZE = 640;

    private Activity parentActivity;
    private ImageView viewAvatar;

    public ProfileAvatarChangeWrapper(Activity parentActivity, View root) {
        this.parentActivity = parentActivity;
        this.viewAvatar = (ImageView) root.findViewById(R.id.main_more_settings_avatarView);
        root.findViewById(R.id.userinfo_avatarRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseSource();
            }
        });
    }

    private void chooseSource() {
        new AlertDialog.Builder(parentActivity).setTitle("更换头像")
                .setItems(new String[]{"拍照", "从相册选择"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 is the camera, opened only after the camera permission is
                        // granted; item 1 opens the album with no permission request.
                        if (which == 0) {
                            PermissionManager.requestPermission_CAMERA(parentActivity, new Observer() {
                                @Override
                                public void update(Observable o, Object arg) {
                                    // No output Uri is given, so the camera returns only a small
                                    // bitmap in the result's extras.
                                    parentActivity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CODE_TAKE_PHOTO);
                                }
                            }, null);
                        } else {
                            parentActivity.startActivityForResult(new Intent(Intent.ACTION_PICK
                                    , MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_CODE_CHOOSE_PHOTO);
                        }
                    }
                }).show();
    }

    /** The camera answers with its picture in extra "data", the album with the picture's Uri. */
    public void onParantActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results, missing intents and foreign request codes all end here silently.
        if (resultCode != Activity.RESULT_OK || data == null
                || (requestCode != REQUEST_CODE_TAKE_PHOTO && requestCode != REQUEST_CODE_CHOOSE_PHOTO)) {
            return;
        }
        Bitmap picture = null;
        try {
            if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
                picture = (Bitmap) data.getExtras().get("data");
            } else {
                // The album Uri is read through the content resolver; a failed decode leaves
                // picture null.
                InputStream in = parentActivity.getContentResolver().openInputStream(data.getData());
                picture = BitmapFactory.decodeStream(in);
                in.close();
            }
        } catch (Exception e) {
            // Any read error, such as a missing extra, is only logged; the null check below
            // reports it to the user.
            Log.w(TAG, "读取图片失败：" + e.getMessage());
        }
        if (picture == null) {
            Toast.makeText(parentActivity, "未能读取图片！", Toast.LENGTH_SHORT).show();
            return;
        }
        upload(picture);
    }

    private void upload(Bitmap picture) {
        // Example: 1280x960 gives scale min(1, 640/1280) = 0.5, so 640x480; a 300x200 picture
        // keeps scale 1 and its own size, because pictures are never enlarged.
        float scale = Math.min(1f, (float) AVATAR_MAX_SIZE / Math.max(picture.getWidth(), picture.getHeight()));
        // Math.max(1, ...) keeps each side at least one pixel, e.g. a 4000x2 strip scales by 0.16
        // to 640x1 instead of a height of 0.
        final Bitmap avatar = Bitmap.createScaledBitmap(picture, Math.max(1, Math.round(picture.getWidth() * scale))
                , Math.max(1, Math.round(picture.getHeight() * scale)), true);
        // A separate _upload file is written first, so the current cached avatar stays intact if
        // the upload fails.
        final File file = new File(AvatarHelper.getUserAvatarSavedDir(parentActivity), MyApplication.ID + "_upload.jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            avatar.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (Exception e) {
            // A failed write stops here, before any request is made.
            Toast.makeText(parentActivity, "头像更新失败", Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, String> map = new HashMap<>();
        map.put("id", MyApplication.ID);
        map.put("file", file.getAbsolutePath());
        TheAsyncTask task = new TheAsyncTask("POST", MyApplication.HTTP_ROOT + "/rest/upload?kind=avatar&uid=" + MyApplication.ID, map, file.getAbsolutePath());
        task.setGetResponseListener(new TheAsyncTask.GetResponse() {
            @Override
            public void Success(String s) {
                // An empty response counts as failure, as does any code other than the string
                // "200".
                Map<String, Object> ret = s.equals("") ? null : DataTransfer.getMapForJson(s);
                if (ret != null && "200".equals(ret.get("code"))) {
                    // 上传的图片即成为本地缓存的头像，其它界面（如“我”）从缓存读取时即为新头像
                    file.renameTo(AvatarHelper.getUserCachedAvatarFile(parentActivity, MyApplication.ID));
                    viewAvatar.setImageBitmap(avatar);
                    Toast.makeText(parentActivity, "头像更新成功", Toast.LENGTH_SHORT).show();
                } else {
                    // On failure only the upload file is removed; the previous cached avatar
                    // remains.
                    file.delete();
                    Toast.makeText(parentActivity, "头像更新失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
