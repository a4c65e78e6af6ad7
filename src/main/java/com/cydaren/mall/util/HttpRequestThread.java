/*
 * Background thread that runs one HTTP request and reports the outcome to a Handler as a Message.
 * URL constructors send a GET and can serve or store the response in a shared ExpiredMemCache
 * keyed by that URL; HttpPost constructors send the given POST and never touch a cache.
 * setCacheExpireTime must be called before start for caching to happen. Success sends
 * WHAT_HTTP_RESPONSE_200 with the body in obj and the tag in arg1; other outcomes send
 * WHAT_NETWORK_ERROR or WHAT_SERVER_RESPONSE_ERR.
 */
package com.cydaren.mall.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpRequestThread extends Thread {
    public static final int WHAT_HTTP_RESPONSE_200 = 0;
    public static final int WHAT_NETWORK_ERROR = 1;
    public static final int WHAT_SERVER_RESPONSE_ERR = 2;

    private static final String TAG = "CYDAREN_HttpRequestThread";
    private String mApiUrl;
    private HttpPost mHttpPost;
    private Handler mHandler;
    int mTag;
    /**
     * Seconds; the default 0 turns off both cache lookup and storing.
     */
    private int cacheExpireTime = 0; //缓存过期时间
    ExpiredMemCache<String> apiCache; //api 结果缓存
    
    public HttpRequestThread(Handler h, HttpPost httpPost) {
        mHandler = h;
        mHttpPost = httpPost;
        mTag = -1;
    }
    
    public HttpRequestThread(Handler h, HttpPost httpPost, int tag) {
        mHandler = h;
        mHttpPost = httpPost;
        mTag = tag;
    }
    
    public HttpRequestThread(ExpiredMemCache<String> apiCache, Handler h, String apiUrl) {
        mHandler = h;
        mApiUrl = apiUrl;
        mTag = -1;
        this.apiCache = apiCache;
    }
    
    public HttpRequestThread(ExpiredMemCache<String> apiCache, Handler h, String apiUrl, int tag) {
        mHandler = h;
        mApiUrl = apiUrl;
        mTag = tag;
        this.apiCache = apiCache;
    }
    
    public void run() {
        // A cache hit returns early only when there is a handler; with no handler the request
        // still goes to the network.
        if (this.cacheExpireTime > 0 && apiCache != null) { //检查缓存
            String strResult = apiCache.get(mApiUrl);
            if (strResult != null) {
                if (mHandler != null) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = WHAT_HTTP_RESPONSE_200;
                    msg.arg1 = mTag;
                    msg.obj = strResult;
                    mHandler.sendMessage(msg);
                    CLog.v(TAG, "cache:"+strResult);
                    return;
                }
            }
            else
                CLog.v(TAG, "cache not hit");
        }
        
        try
        {
            HttpResponse httpResponse;
            DefaultHttpClient httpClient = new DefaultHttpClient();
            // mHttpPost is null only for the URL constructors, so this choice follows the
            // constructor used.
            if (mHttpPost == null) { //httpget
                HttpGet httpRequest = new HttpGet(mApiUrl);
                httpResponse = httpClient.execute(httpRequest);
            } else { //发送 httppost 请求
                httpResponse = httpClient.execute(mHttpPost);
            }
                
            // 若连接成功，则返回响应字串
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { 
                // 取出返回字串 (json)
                String strResult = EntityUtils.toString(httpResponse.getEntity());
                
                if (mHandler != null) {
                    // The response is cached only when a handler exists, as this block sits inside
                    // that check.
                    if (cacheExpireTime > 0 && apiCache != null) { //保存缓存
                        apiCache.put(mApiUrl, strResult, cacheExpireTime);
                    }
                
                    Message msg = mHandler.obtainMessage();
                    msg.what = WHAT_HTTP_RESPONSE_200;
                    msg.arg1 = mTag;
                    msg.obj = strResult;
                    mHandler.sendMessage(msg);
                    CLog.v(TAG, strResult);
                }
            } else {
                CLog.v("CYDAREN", "NOT RESPONSE 200. RESPONSE:"+httpResponse.getStatusLine().getStatusCode());
                if (mHandler != null) {
                    Message msg = mHandler.obtainMessage();
                    // Error messages set only what; arg1 and obj keep obtainMessage's defaults, so
                    // the tag is not passed back.
                    msg.what = WHAT_SERVER_RESPONSE_ERR;
                    mHandler.sendMessage(msg);
                }
            }
            // Only reached when execute and reading the body do not throw.
            httpClient.getConnectionManager().shutdown();
        } catch (ClientProtocolException e1) {
            Log.e(TAG, "ClientProtocolException" + e1.toString());
            if (mHandler != null) {
                Message msg = mHandler.obtainMessage();
                msg.what = WHAT_NETWORK_ERROR;
                mHandler.sendMessage(msg);
            }
        } catch (IOException e1) {
            Log.e(TAG, "IOException" + e1.toString());
            if (mHandler != null) {
                Message msg = mHandler.obtainMessage();
                msg.what = WHAT_NETWORK_ERROR;
                mHandler.sendMessage(msg);
            }
        }        
    }

	/**
	 * Call before start(); run reads the value once it is executing.
	 */
	public void setCacheExpireTime(int cacheExpireTime) {
		this.cacheExpireTime = cacheExpireTime;
	}

	public int getCacheExpireTime() {
		return cacheExpireTime;
	}

}
