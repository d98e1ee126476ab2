package com.solnodor.chengxinchat.logic.profile;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.apputils.HttpUtils;

/**
 * Look-ups of a user's profile (photos and voice introductions) on the server.
 */
public class ProfileHelper {
    private static final String TAG = ProfileHelper.class.getSimpleName();

    /**
     * Asks the server how many profile photos and voice introductions a user has and hands the two
     * counts to the subclass on the UI thread; a failed call counts 0 for both.
     */
    public static abstract class QueryPhotosAndPVoiceCountAsyncTask extends AsyncTask<Object, Integer, int[]> {
        protected Activity parentActivity;
        private String uid;

        public QueryPhotosAndPVoiceCountAsyncTask(Activity parentActivity, String uid) {
            this.parentActivity = parentActivity;
            this.uid = uid;
        }

        @Override
        protected int[] doInBackground(Object... params) {
            int[] counts = new int[2];
            try {
                String res = HttpUtils.httpGet(MyApplication.HTTP_ROOT + "/chengxinService/user/getPhotoAndPVoiceCount?uid=" + uid);
                JsonObject ret = res == null ? null : JsonParser.parseString(res).getAsJsonObject();
                if (ret != null && "200".equals(ret.get("code").getAsString())) {
                    JsonObject msg = ret.getAsJsonObject("msg");
                    counts[0] = msg.get("photoCount").getAsInt();
                    counts[1] = msg.get("pvoiceCount").getAsInt();
                }
            } catch (Exception e) {
                Log.w(TAG, "查询照片和语音介绍数量失败：" + e.getMessage());
            }
            return counts;
        }

        @Override
        protected void onPostExecute(int[] counts) {
            onPostExecute_findPhotoCount(counts[0]);
            onPostExecute_findPVoiceCount(counts[1]);
        }

        protected abstract void onPostExecute_findPhotoCount(int count);

        protected abstract void onPostExecute_findPVoiceCount(int count);
    }
}
