/*
 * Starts a MyAsyncTask as soon as it is constructed and routes the finished result by type. Type 0
 * parses the body as JSON and fills the views under viewID in activity through
 * ViewUtil.LoadViewCtrl, using url as the image base. Type 1 hands the raw string to a GetResponse
 * listener. Only the Activity constructor sets type 0; the others set type 1.
 */
package com.solnodor.chengxinchat.apputils;

import android.app.Activity;

import java.util.Map;

public class TheAsyncTask<T> {
    /**
     * 回调接口
     */
    public interface GetResponse {
        void Success(String strJSON);//执行成功
    }

    /**
     * Read in onFinish when the result arrives, not when the task starts; if it is null at that
     * point, the result is dropped.
     */
    private GetResponse getResponse;

    // 这是我们自定义的回调接口
    public void setGetResponseListener(GetResponse getResponse) {
        this.getResponse = getResponse;
    }

    /**
     * 0 binds the result into views and 1 delivers it to getResponse; every constructor sets it
     * before init runs.
     */
    private int type;
    //type = 0
    private Activity activity;
    private int viewID;
    private String urlPath = "";
    private T entity = null;
    private String action = "";
    private String url = "";
    private String fileURL = "";
    private String tag = "";

    public TheAsyncTask(String action, String urlPath) {
        this.action = action;
        this.urlPath = urlPath;
        this.type = 1;
        init();
    }

    public TheAsyncTask(String action, String urlPath, Activity activity, String url, int viewID) {
        this.action = action;
        this.urlPath = urlPath;
        this.activity = activity;
        this.viewID = viewID;
        this.url = url;
        this.type = 0;
        init();
    }

    public TheAsyncTask(String action, String urlPath, T entity) {
        this.action = action;
        this.urlPath = urlPath;
        this.entity = entity;
        this.type = 1;
        init();
    }

    public TheAsyncTask(String action, String urlPath, T entity, String fileURL) {
        this.action = action;
        this.urlPath = urlPath;
        this.entity = entity;
        this.fileURL = fileURL;
        this.type = 1;
        init();
    }

    /**
     * Every constructor calls this last, after its fields are set, because the task is built from
     * action, urlPath, fileURL and entity at this point.
     */
    private void init() {
        // tag is always "" here. A non-empty fileURL sends a POST through the upload path.
        MyAsyncTask<T> task = new MyAsyncTask<>(this.action, this.urlPath, this.fileURL, this.tag, this.entity);
        task.setGetDataFromServiceListener(new MyAsyncTask.GetDataFromService() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinish(String result) {
                if (type == 0) {
                    // A failed request ("" gives no map) or a screen already destroyed binds nothing.
                    Map<String, Object> res = DataTransfer.getMapForJson(result);
                    if (res != null && !activity.isDestroyed())
                        ViewUtil.LoadViewCtrl(activity, viewID, url, res);
                } else if (type == 1) {
                    if (getResponse != null)
                        getResponse.Success(result);
                }
            }

            @Override
            public void onCancel() {

            }
        });
        task.execute();
    }
}
