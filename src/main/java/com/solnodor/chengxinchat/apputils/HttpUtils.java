/*
 * Sends HTTP requests for the app and returns the response body as a string. GET and form POST
 * build a fresh Apache-style client on each call and share one static cookie map, so a JSESSIONID
 * saved from a POST response goes out on later GET and POST calls. Two multipart senders handle
 * files. One writes the multipart body by hand over HttpURLConnection. The other builds it with
 * OkHttp and first shrinks large images through compressIfLarge. A non-200 status gives null from
 * httpGet, httpPost and upLoadFile, while upload gives "" when its call throws.
 */
package com.solnodor.chengxinchat.apputils;

import android.util.Log;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpUtils {

    /**
     * Cookie name to value, filled only by saveCookie; httpGet and httpPost read back just its
     * JSESSIONID entry.
     */
    private static Map<String, String> cookies = new HashMap<>();

    /**
     * Returns the body decoded as UTF-8 when the status is 200, and null for any other status;
     * network errors propagate to the caller. The stored JSESSIONID, if any, is sent as a cookie
     * header, but cookies in this response are not saved.
     */
    public static String httpGet(String urlPath) throws Exception {
        HttpClient httpClient;
        HttpGet request;
        HttpResponse httpResponse;
        String strResult = null;

        httpClient = HttpClientBuilder.create().build();
        request = new HttpGet(urlPath);
        String cookie_JSESSIONID = cookies.get("JSESSIONID");
        if (cookie_JSESSIONID != null)
            request.setHeader("cookie", "JSESSIONID=" + cookie_JSESSIONID);

        httpResponse = httpClient.execute(request);

        if (httpResponse.getStatusLine().getStatusCode() == 200) {
            strResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
        }
        return strResult;
    }

    /**
     * Sends entity as a URL-encoded UTF-8 form whose fields come from
     * DataTransfer.getNameValuePairForEntity. Set-Cookie headers are saved only while no
     * JSESSIONID is held, so the first POST that receives one fixes the session for later calls.
     * On 200 the body lines are joined with their line breaks dropped: lines "ab" and "cd" come
     * back as "abcd". Any other status gives null.
     */
    public static <T> String httpPost(String urlPath, T entity) throws Exception {
        HttpClient httpClient;
        HttpPost request;
        UrlEncodedFormEntity formEntity;
        HttpResponse httpResponse;
        String strResult = null;

        httpClient = HttpClientBuilder.create().build();
        request = new HttpPost(urlPath);
        List<NameValuePair> nameList = DataTransfer.getNameValuePairForEntity(entity);
        //url格式编码
        formEntity = new UrlEncodedFormEntity(nameList,"UTF-8");
        request.setEntity(formEntity);

        String cookie_JSESSIONID = cookies.get("JSESSIONID");
        if (cookie_JSESSIONID != null)
            request.setHeader("cookie", "JSESSIONID=" + cookie_JSESSIONID);
        //请求
        httpResponse = httpClient.execute(request);
        if (cookie_JSESSIONID == null) {
            saveCookie(httpResponse);
        }
        if (httpResponse.getStatusLine().getStatusCode() == 200) {
            InputStream inStream = httpResponse.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
            String line = null;
            // 读取服务器返回过来的json字符串数据
            strResult = "";
            while ((line = reader.readLine()) != null) {
                strResult += line;
            }
            inStream.close();
            reader.close();
        }
        return strResult;
    }

    /**
     * Builds a multipart/form-data POST by hand. Each entry of entity, which must be a Map<String,
     * String>, becomes a text part. Then the file at filePath is streamed in 10240-byte reads as a
     * part named "upfile_" + name. The IOException catch means the result is null when the failure
     * comes before a 200 body starts being read.
     */
    public static <T> String upLoadFile(String urlPath,String filePath, String name, T entity) throws IOException {
        String strResult = null;
        String boundary = "----WebKitFormBoundaryP0Rfzlf32iRoMhmb";
        String prefix = "--";
        String end = "\r\n";
        File file = new File(filePath);
        Map<String, String> ds = (Map<String, String>) entity;
        try {
            URL url = new URL(urlPath);
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setDoOutput(true);
            urlConn.setDoInput(true);
            urlConn.setUseCaches(false);
            //设置连接超时时间单位毫秒
            urlConn.setConnectTimeout(1000 * 30);
            //设置读取最大超时时间单位毫秒
            urlConn.setReadTimeout(1000 * 30);
            //设置分块流模式，每块发送1M
            urlConn.setChunkedStreamingMode(1 << 20);
            urlConn.setRequestMethod("POST");
            urlConn.setRequestProperty("connection", "Keep-Alive");
            urlConn.setRequestProperty("Accept-Charset", "UTF-8");
            urlConn.setRequestProperty("Content-Type", "multipart/form-data; boundary="
                    + boundary);
            StringBuilder sb1 = new StringBuilder();

            // 上传额外信息
            for (String key : ds.keySet()) {
                sb1.append(prefix + boundary + end);
                sb1.append("Content-Disposition: form-data; name=\"")
                        .append(key).append("\"").append(end);
                sb1.append(end + ds.get(key) + end);
            }
            sb1.append(prefix + boundary + end);
            sb1.append("Content-Disposition: form-data; name=\"upfile_" + name + "\"; filename=\"" + file.getName() + "\"" + end);
            sb1.append("Content-Type:application/octet-stream" + end);
            sb1.append(end);
            String content1 = sb1.toString();
            // Closing delimiter: a CRLF ends the file bytes, then the boundary followed by "--"
            // marks the last part.
            String content2 = end + prefix + boundary + prefix + end;
            //向服务器输出流对象
            DataOutputStream ins = new DataOutputStream(urlConn.getOutputStream());
            // Text parts and the file part's headers go out first, so the file bytes written next
            // land inside that part.
            ins.write(content1.getBytes());
            //把文件转换成输入流对象FileInputStream
            FileInputStream dis = new FileInputStream(file);
            int bytes = 0;
            byte[] bufferOut = new byte[1024 * 10];
            while ((bytes = dis.read(bufferOut)) != -1) {
                ins.write(bufferOut, 0, bytes);
            }
            ins.write(content2.getBytes());
            // 关闭数据输出流
            ins.close();
            // 关闭文件流对象
            dis.close();
            Log.d("HTTPPOST", String.valueOf(urlConn.getResponseCode()));
            // 判断返回数据是否成功
            if (urlConn.getResponseCode() == 200) {
                InputStream in = urlConn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line = null;
                // 读取服务器返回过来的json字符串数据
                strResult = "";
                while ((line = reader.readLine()) != null) {
                    strResult += line;
                }
                in.close();
                reader.close();
            }
            urlConn.disconnect();
        } catch (IOException e) {
            // return whatever has been read so far
        }
        return strResult;
    }

    /**
     * Content type given to every file part that upload sends.
     */
    private final static MediaType MEDIA_TYPE = MediaType.parse("image/*");

    /**
     * Builds a multipart form with OkHttp from entity, which must be a Map<String, String>. Its
     * "id" value is always sent first as a text field. Every other entry is treated as a file path
     * when its value is non-empty, and as an empty text field otherwise. Each file goes through
     * compressIfLarge and is named after the last path segment of the original path. The response
     * body is returned, or "" when the call throws IOException.
     */
    public static <T> String upload(String url, String fileName, T entity) {
        //实例化OKhttp对象
        OkHttpClient okHttpClient = new OkHttpClient();

        Map<String, String> ds = (Map<String, String>) entity;
        String res = "";
        //创建一个RequestBody,RequestBody是请求体的封装类, MultipartBody.FROM是一种特殊的媒体类型，表示正在发送表单数
        MultipartBody.Builder requestBody = new MultipartBody.Builder();
        requestBody.setType(MultipartBody.FORM);
        requestBody.addFormDataPart("id", ds.get("id"));
        for (Map.Entry<String, String> entry : ds.entrySet()) {
            if (entry.getKey().equals("id")) continue;
            if (!entry.getValue().equals("")) {
                File file = new File(compressIfLarge(entry.getValue()));
                FileSizeUtils.getFileOrFilesSize(compressIfLarge(entry.getValue()), 3);
                requestBody.addFormDataPart(entry.getKey(), getFileName(entry.getValue()), RequestBody.create(MEDIA_TYPE, file));
            }else {
                // getFileName("") is "", so an empty value is sent as a text field with empty
                // content.
                requestBody.addFormDataPart(entry.getKey(), getFileName(entry.getValue()));
            }
        }
        //创建一个请求对象
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody.build())
                .build();

        //发送请求获取响应
        Response response = null;
        try {
            response = okHttpClient.newCall(request).execute();
            res = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Keeps the text after the last slash: "a/b/c.jpg" gives "c.jpg", a string with no slash comes
     * back whole, and "a/b/" gives "b" because split drops trailing empty pieces.
     */
    private static String getFileName(String fileName) {
        String[] temp = fileName.split("/");
        return temp[temp.length - 1];
    }

    /**
     * Returns the path unchanged when FileSizeUtils reports at most 1 with unit argument 3.
     * Otherwise it passes a scale that grows with size to BitmapUtils.compressImage and returns
     * the path that call gives. For a reported 4 the scale is 100 - 100 / 4 = 75, and for 2 it is
     * 50. The (int) cast drops any fraction.
     */
    private static String compressIfLarge(String filename) {
        double len = FileSizeUtils.getFileOrFilesSize(filename, 3);
        if (len <= 1) return filename;
        double scale = 100 - 100 / len;
        return BitmapUtils.compressImage(filename, (int) scale);
    }

    // 保存cookie
    public static void saveCookie(HttpResponse httpResponse) {
        Header[] headers = httpResponse.getHeaders("set-cookie");
        String temp = headers.toString();
        if (temp != null) {
            for (Header header : headers) {
                String[] cookievalues = header.getValue().split(";");

                for (String cookievalue : cookievalues) {
                    String[] keyValue = cookievalue.split("=");
                    String key = keyValue[0].trim();
                    String value = "";
                    if (keyValue.length > 1)
                        value = keyValue[1].trim();

                    cookies.put(key, value);
                }
            }
        }
    }

    /**
     * <p>Description: 文件转字节</p>
     *
     * @return byte[]
     */
    public static byte[] File2byte(String filePath) {
        // Stays null, and is returned as null, when the file cannot be opened or read.
        byte[] buffer = null;
        try {
            File file = new File(filePath);
            FileInputStream fis = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] bs = new byte[1024];
            int n;
            while ((n = fis.read(bs)) != -1) {
                bos.write(bs, 0, n);
            }
            fis.close();
            bos.close();
            buffer = bos.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer;
    }
}
