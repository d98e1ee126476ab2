/*
 * Tests publishing an invitation for an itinerary and uploading its ticket photo, calling the
 * WebView bridge object directly. Publishing goes bridge call, confirm dialog, server write,
 * toast, then a return to the portal, or a failure toast with the activity left open. Photo upload
 * goes trainImg, "photo" dialog, album or camera for result, upload, then a javascript: URL loaded
 * into the page. The Gallery provider, registered under the MediaStore authority, backs the album
 * screen with whatever file the static photo field names. photo(name) is shared with
 * InviteDetailTest.
 */
package com.solnodor.chengxinchat.logic.yaoyue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;
import android.widget.GridView;

import com.solnodor.chengxinchat.AppTestSupport;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.launch.PortalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/** 发布邀约: the confirm, the invitation stored on the server, the ticket photo of the itinerary. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublishInviteTest extends AppTestSupport {
    /**
     * The file Gallery hands out; it must be set before the provider is queried, since query
     * dereferences it.
     */
    static File photo;

    /** The device's gallery: one photo. */
    public static class Gallery extends ContentProvider {
        /**
         * Ignores URI, projection, selection and order: every query answers a one-row cursor with
         * only the DATA path column.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{photo.getPath()});
            return c;
        }

        /**
         * Robolectric needs onCreate to return true for the provider to be usable; the write
         * methods change nothing.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Writes a 40x30 single-colour JPEG into the app cache dir. A repeated name overwrites the
     * earlier file.
     */
    static File photo(String name) throws Exception {
        File f = new File(app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            b.eraseColor(android.graphics.Color.rgb(200, 60, 60));
            b.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        return f;
    }

    private PublishInvite open(String timelistid) {
        return Robolectric.buildActivity(PublishInvite.class,
                new Intent(app(), PublishInvite.class).putExtra("timelistid", timelistid)).setup().get();
    }

    private static String loaded(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /**
     * Checks the cost warning and presses OK; the publish request is sent only after this.
     */
    private static void confirm() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("应邀成功会消费100乘信币(1元),确定要发布?", shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void publishStoresTheInvitationAndGoesBackToThePortal() throws Exception {
        login(U1, P1);
        PublishInvite a = open("1");
        assertEquals(MyApplication.HTTP_ROOT + "/chengxinService/h5/publishinvite.html?uid=" + U1 + "&timelistid=1&sex=男", loaded(a));
        YaoyueTest.snap(a.getWindow().getDecorView(), "publish");
        // The first argument is the form as JSON, the way the page passes it; here title and num.
        a.new NativeInterface(a).gotoMain("{\"title\":\"一起看风景\",\"num\":\"2\"}", U1, "1");
        confirm();
        waitFor(() -> "发布成功！".equals(ShadowToast.getTextOfLatestToast()));
        Map<?, ?> yuedans = (Map<?, ?>) YaoyueTest.state(server, "yuedans");
        // Takes the last entry as the new invitation, so the check relies on the server map
        // iterating with the newest entry last.
        Map<?, ?> stored = (Map<?, ?>) yuedans.values().toArray()[yuedans.size() - 1];
        assertEquals("一起看风景", stored.get("title"));
        assertEquals(U1, stored.get("uid1"));
        assertEquals("1", stored.get("timelistid"));
        // Success opens PortalActivity and finishes the publish screen.
        assertEquals(PortalActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void publishRefusedByTheServerFails() throws Exception {
        login(U1, P1);
        // The server refuses itinerary 2 for U1.
        PublishInvite a = open("2");
        // as the page calls it: on the WebView's JS bridge thread
        android.os.HandlerThread bridge = new android.os.HandlerThread("JavaBridge");
        bridge.start();
        new android.os.Handler(bridge.getLooper()).post(() -> a.new NativeInterface(a).gotoMain("{\"title\":\"x\"}", U1, "2"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        bridge.quit();
        confirm();
        waitFor(() -> "发布失败！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!a.isFinishing());
    }

    @Test
    public void ticketPhotoFromAlbumOrCameraIsUploadedAndShownInThePage() throws Exception {
        login(U1, P1);
        // Granting CAMERA lets the camera button start capture without a permission request.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        photo = photo("ticket.jpg");
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        PublishInvite a = open("1");
        // After each upload the page is reloaded with a javascript:aaa call whose argument is the
        // stored image's URL under this prefix.
        String prefix = "javascript:aaa('" + MyApplication.HTTP_ROOT + "/appService/upload/verify_1_";

        // album: the dialog's second button opens the picker, a tap on a photo picks it
        a.new NativeInterface(a).trainImg();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("photo");
        YaoyueTest.snap(dialog.getDialog().getWindow().getDecorView(), "publish_photo_dialog");
        dialog.getView().findViewById(R.id.btn2).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // ShowImage lists what Gallery returns. Tapping the first cell returns result code 1, not
        // RESULT_OK, and that code is relayed unchanged.
        ShowImage album = Robolectric.buildActivity(ShowImage.class, pick.intent).setup().get();
        GridView grid = album.findViewById(R.id.gridview);
        YaoyueTest.waitForImage(grid, 0);
        YaoyueTest.snap(album.getWindow().getDecorView(), "showimage");
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals(1, shadowOf(album).getResultCode());
        shadowOf(a).receiveResult(pick.intent, 1, shadowOf(album).getResultIntent());
        waitFor(() -> loaded(a).startsWith(prefix));
        assertEquals("上传成功！", ShadowToast.getTextOfLatestToast());

        // camera: the dialog's first button; the camera answers a thumbnail
        a.new NativeInterface(a).trainImg();
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("photo")).getView().findViewById(R.id.btn1).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera uses request code 2 and answers with a Bitmap in the "data" extra, here a
        // blank 20x20 one.
        assertEquals(2, camera.requestCode);
        // The earlier URL is remembered so that the wait ends only on the second upload's reload,
        // not the first.
        String first = loaded(a);
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));
        waitFor(() -> !loaded(a).equals(first) && loaded(a).startsWith(prefix));
        Object itinerary = ((Map<?, ?>) YaoyueTest.state(server, "timelists")).get("1");
        // Both uploads land on itinerary 1, which then lists two images.
        assertEquals(2, ((java.util.List<?>) YaoyueTest.state(itinerary, "imgs")).size());
    }
}
