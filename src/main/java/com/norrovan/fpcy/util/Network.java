package com.norrovan.fpcy.util;

import java.io.IOException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * 读取更新服务器上的文件。
 */
public class Network {

	private static final Network instance = new Network();

	public static Network getInstance() {
		return instance;
	}

	/** GET url，返回应答内容 **/
	public String getContent(String url) throws IOException {
		return EntityUtils.toString(NetUtil.entity(NetUtil.getHttpClient().execute(new HttpGet(url))), "UTF-8");
	}
}
