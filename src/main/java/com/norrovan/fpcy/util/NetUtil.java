package com.norrovan.fpcy.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 访问发票查验服务器。所有请求共用一个HttpClient，它的cookie把取验证码时的会话带到查验请求里。
 */
public class NetUtil {

	private static final String TAG = "NetUtil";
	//验证码图片地址
	private static final String CAPTCHA_URL = "http://invoice.example/fpcy/GetCaptcha";

	private static HttpClient httpClient;

	/** 共用的HttpClient，连接池使它可以同时用于界面线程和后台线程 **/
	public static synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			httpClient = new DefaultHttpClient(new PoolingClientConnectionManager());
		}
		return httpClient;
	}

	/** 以UTF-8表单提交，返回应答内容；请求失败时返回空串 **/
	public static String doPost(String url, List<NameValuePair> params) {
		try {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			return EntityUtils.toString(entity(getHttpClient().execute(post)), "UTF-8");
		} catch (IOException e) {
			Log.e(TAG, "doPost " + url, e);
			return "";
		}
	}

	/** 取验证码图片 **/
	public static Bitmap getCaptchaImg(String fpdm, String region) throws IOException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("fpdm", fpdm));
		params.add(new BasicNameValuePair("region", region));
		HttpGet get = new HttpGet(CAPTCHA_URL + "?" + URLEncodedUtils.format(params, "UTF-8"));
		InputStream is = entity(getHttpClient().execute(get)).getContent();
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(is);
		} finally {
			is.close();
		}
		if (bitmap == null) {
			throw new IOException("验证码不是图片");
		}
		return bitmap;
	}

	/** 应答的内容；应答不是200时放掉连接并抛出IOException **/
	static HttpEntity entity(HttpResponse response) throws IOException {
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			EntityUtils.consume(response.getEntity());
			throw new IOException(response.getStatusLine().toString());
		}
		return response.getEntity();
	}
}
