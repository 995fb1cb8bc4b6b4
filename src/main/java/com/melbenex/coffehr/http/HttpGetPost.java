/*
 * Runs one HTTP request off the UI thread and parses the reply as JSON. Non-empty post data is
 * sent as a UTF-8 JSON POST body; otherwise a GET is sent. doInBackground fills obj_json and
 * returns a message string. onPostExecute, on the UI thread, shows that message as a toast if it
 * is non-empty and passes obj_json to MainActivity.onHttpCallback when it is set. So the context
 * must be a MainActivity whenever a successful reply arrives, or the cast fails.
 */
package com.melbenex.coffehr.http;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.melbenex.coffehr.MainActivity;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpGetPost extends AsyncTask<String, Integer, String> {

    /**
     * Written on the background thread and read in onPostExecute. It stays non-null only for a
     * status 200 reply whose "error" field is 0.
     */
    private JSONObject obj_json;
    private String request_url;
    private String sPostData;
    private Context parent;

    public HttpGetPost(Context context, String url, String postData) {
        this.obj_json = null;
        this.sPostData = postData;
        this.parent = context;
        this.request_url = url;
    }

    @Override
    protected String doInBackground(String... params) {
        // Default message kept when an exception is thrown, so every failure still produces a
        // toast.
        String retInfo =  "上传时发生异常";
        try {

            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response;
            httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);//连接超时
            httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 15000);//读取超时

            HttpContext httpRequestContext = new BasicHttpContext();
            publishProgress(0);

            // Null or empty post data falls through to a GET.
            if(sPostData != null && sPostData.length() > 0) {
                HttpPost httpPost = new HttpPost(request_url);
                HttpEntity entity = new ByteArrayEntity(sPostData.getBytes(StandardCharsets.UTF_8));
                httpPost.setEntity(entity);

                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json;charset=utf-8");

                response = httpClient.execute(httpPost, httpRequestContext);
            }else{
                HttpGet httpGet=new HttpGet(request_url);
                response = httpClient.execute(httpGet,httpRequestContext);
            }
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                String strResult=EntityUtils.toString(response.getEntity());
                obj_json = new JSONObject(strResult);

                // A reply without an integer "error" key throws JSONException, which lands in the
                // catch with the default message.
                if(obj_json.getInt("error") != 0)
                {
                    retInfo = obj_json.getString("message");
                    obj_json = null;
                }
                else
                    retInfo = "";
            }
            else
            {
                // For example, a 404 reply yields this message with 404 appended, and obj_json
                // stays null, so no callback runs.
                retInfo = String.format(Locale.CHINA, "网络出错:%d", response.getStatusLine().getStatusCode());
            }
        } catch (Exception e) {
            // Cleared because the reply may already be parsed before the exception, so a partial
            // result never reaches the callback.
            obj_json = null;
        }
        return retInfo;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(String info) {
        // An empty string marks success, so no toast is shown.
        if(info.length() > 0)
            Toast.makeText(parent.getApplicationContext(), info, Toast.LENGTH_LONG).show();
        if(obj_json != null)
            ((MainActivity)parent).onHttpCallback(obj_json);
    }

}
