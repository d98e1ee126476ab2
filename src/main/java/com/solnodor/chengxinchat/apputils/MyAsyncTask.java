/*
 * Runs one HttpUtils call on an AsyncTask and reports through a GetDataFromService listener:
 * onStart before the work, onFinish with the body when it completes, and onCancel if cancelled.
 * The listener must be set before execute, because every callback calls it without a null check.
 */
package com.solnodor.chengxinchat.apputils;

import android.os.AsyncTask;

public class MyAsyncTask<T> extends AsyncTask<T, Integer, String> {

    private String urlPath;
    private String action;
    /**
     * An empty filePath makes a POST a plain form post; any other value sends it through
     * HttpUtils.upload.
     */
    private String filePath = "";
    private T entity;
    private String tag;
    public MyAsyncTask(String action, String urlPath, String filePath, T entity) {
        this.action = action;
        this.urlPath = urlPath;
        this.filePath = filePath;
        this.entity = entity;
    }
    public MyAsyncTask(String action, String urlPath, String filePath, String tag, T entity) {
        this.action = action;
        this.urlPath = urlPath;
        this.filePath = filePath;
        this.tag = tag;
        this.entity = entity;
    }
    /**
     * 回调接口
     */
    public interface GetDataFromService {
        void onStart();//开始执行
        void onFinish(String result);//执行成功
        void onCancel();//取消执行
    }

    private GetDataFromService getDataFromService;

    // 这是我们自定义的回调接口
    public void setGetDataFromServiceListener(GetDataFromService getDataFromService) {
        this.getDataFromService = getDataFromService;
    }

    @Override
    protected void onPreExecute() {
        //执行前显示提示
        getDataFromService.onStart();
    }

    @Override
    @SafeVarargs
    protected final String doInBackground(T... t) { //后台耗时的异步任务
        String str = "";
        try {
            switch (this.action) {
                case "GET":
                    str = HttpUtils.httpGet(this.urlPath); //在这里接收从流中读取的json数据
                    break;
                case "POST": {
                    if ("".equals(this.filePath))
                        str = HttpUtils.httpPost(this.urlPath, this.entity); //在这里接收从流中读取的json数据
                    else
                        str = HttpUtils.upload(this.urlPath, this.filePath, this.entity);
                }
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }
    @Override
    protected void onProgressUpdate(Integer... values) {
        /*显示进度的方法*/
    }

    /**
     * httpGet and httpPost give null on a non-200 status; that null arrives here and is turned
     * into "" before the listener sees it.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        //如果result为null时，设置其值为""
        if (result == null) {
            result = "";
        }
        //执行完成后，做处理
        getDataFromService.onFinish(result);
    }

    @Override
    protected void onCancelled() {
        //任务取消
        getDataFromService.onCancel();
    }
}
