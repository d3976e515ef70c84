/*
 * Performs blocking HTTP work. There is a JSON POST and a GET that return the response body as a
 * string, and two downloads that stream a URL into a file, one of which reports progress by
 * broadcast. Every method opens its own client or connection, uses a 3-second connect and
 * 10-second read timeout, and catches all exceptions. A failure shows up as a null result or a
 * deleted file. Because the calls block until they finish or time out, callers must run them off
 * Android's main thread, where network access is refused.
 */
package com.ks.pl_wristband.common;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class NetUtil {
	private static final int CONN_TIMEOUT = 3000; // 连接超时
	private static final int SOCKET_TIMEOUT = 10000; // 请求超时
	private static final String TAG = "NetUtil";
	/**
	 * Serialises the map into a JSON body. The status code is not read, so an error response's
	 * body is returned too. The result is null only when an exception occurs.
	 */
	public static String doPost(String url, Map<String, Object> param) {

		String strResult = null;

		HttpClient client = new DefaultHttpClient();// 开启一个客户端 HTTP 请求
		HttpConnectionParams.setConnectionTimeout(client.getParams(),
				CONN_TIMEOUT);
		HttpConnectionParams.setSoTimeout(client.getParams(), SOCKET_TIMEOUT);
		try {
			HttpPost httpPost = new HttpPost(url);
			JSONObject jsonObject = new JSONObject(param);
			StringEntity se = new StringEntity(jsonObject.toString());
			se.setContentType(new BasicHeader("Content-Type",
					"application/json"));
			httpPost.setEntity(se);
			HttpResponse response = client.execute(httpPost);
			strResult = EntityUtils.toString(response.getEntity());
			Log.v(TAG, "POST url:[" + url + "] result:[" + strResult + "]"); // 打印返回值
		} catch (Exception e) {
			e.printStackTrace();
		}

		return strResult; // 返回 JSON 字符串
	}

	/**
	 * get通信
	 * 
	 * @param url
	 * @return
	 */
	public static String doGet(String url) {

		String strResult = null;

		HttpClient client = new DefaultHttpClient();// 开启一个客户端 HTTP 请求
		HttpConnectionParams.setConnectionTimeout(client.getParams(),
				CONN_TIMEOUT);
		HttpConnectionParams.setSoTimeout(client.getParams(), SOCKET_TIMEOUT);
		try {
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = client.execute(httpGet);
			// Works like doPost without a body: the whole response is read into memory and
			// returned whatever the status.
			strResult = EntityUtils.toString(response.getEntity());
			Log.v(TAG, "GET url:[" + url + "] result:[" + strResult + "]"); // 打印返回值
		} catch (Exception e) {
			e.printStackTrace();
		}

		return strResult; // 返回 JSON 字符串
	}
	
	public static void download(String urlStr,String path){
        HttpParams httpParams = new BasicHttpParams();  
        HttpConnectionParams.setConnectionTimeout(httpParams, 5);  
        HttpConnectionParams.setSoTimeout(httpParams, 5);  
         
        
		try {
			URL url = new URL(urlStr);
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(CONN_TIMEOUT);
			conn.setReadTimeout(SOCKET_TIMEOUT);
			// Try-with-resources closes both streams before the catch block runs, so the delete
			// acts on a closed file. Opening FileOutputStream truncates any existing file at path,
			// and a failure removes it.
			try (InputStream is = conn.getInputStream(); OutputStream fos = new FileOutputStream(path)) {
			    byte[] b = new byte[128];
			    int len =0;
			    while((len = is.read(b))!= -1){
			    	fos.write(b, 0, len);
			    }
			}
		
		} catch (Exception e) {
			e.printStackTrace();
			new File(path).delete(); // no part of a file is left to be taken for the whole
		}
				
	}
	
	public static void download(Context ctx, String urlStr,String path){
       HttpParams httpParams = new BasicHttpParams();  
       HttpConnectionParams.setConnectionTimeout(httpParams, 5);  
       HttpConnectionParams.setSoTimeout(httpParams, 5);  
        
		try {
			URL url = new URL(urlStr);
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(CONN_TIMEOUT);
			conn.setReadTimeout(SOCKET_TIMEOUT);
			Intent intent=new Intent("com.ks.wristband.ACTION_DOWNLOAD_BEGIN");
			// getContentLength gives -1 when the server sends no length, so receivers then get -1
			// as the size.
			intent.putExtra("fileSize", conn.getContentLength());
			ctx.sendBroadcast(intent);
			try (InputStream is = conn.getInputStream(); OutputStream fos = new FileOutputStream(path)) {
			    byte[] b = new byte[512];
			    int len =0;
			    int count=0;
				// One Intent is reused, and its progress extra is overwritten with the running
				// byte total, with one broadcast per read. For example, a 1536-byte file read in
				// full 512-byte chunks sends 512, 1024 and 1536.
				intent=new Intent("com.ks.wristband.ACTION_DOWNLOAD_PROGRESS");
			    while((len = is.read(b))!= -1){
			    	fos.write(b, 0, len);
			    	count+=len;
			    	intent.putExtra("progress", count);
			    	ctx.sendBroadcast(intent);
			    }
			}
			// Sent only after both streams close without error. Any exception skips this and sends
			// the error action instead.
			ctx.sendBroadcast(new Intent("com.ks.wristband.ACTION_DOWNLOAD_FINISH"));
		} catch (Exception e) {
			e.printStackTrace();
			new File(path).delete(); // else OtaActivity takes a part for the firmware next time
			ctx.sendBroadcast(new Intent("com.ks.wristband.ACTION_DOWNLOAD_ERROR"));
		}
				
	}
	
}
