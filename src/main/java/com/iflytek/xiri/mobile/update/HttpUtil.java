/*
 * Sends a GET to the update-check address with the given query string. It returns the response
 * body decoded as gb2312, or the marker "服务器端异常" on a non-200 status or any failure. One static
 * client and one parameter set, created once in the static block, serve every call.
 */
package com.iflytek.xiri.mobile.update;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpUtil {

	private final static String BASE_URL = "http://update.example/check/?";
	private static HttpParams httpParameters;
	private static HttpClient httpClient;


	//http连接
	static{
		httpParameters = new BasicHttpParams();
		httpClient = new DefaultHttpClient(httpParameters);
	}

	//http请求服务器参数并获取结果
	public static String getRequest(final String params) {
		final String finalUrl = BASE_URL+params;
		FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
			@Override
			public String call() throws Exception {
				HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
				HttpConnectionParams.setSoTimeout(httpParameters, 5000);
				HttpGet get = new HttpGet(finalUrl);
				HttpResponse httpResponse = httpClient.execute(get);
				String content = "";
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					content = EntityUtils.toString(httpResponse.getEntity(), "gb2312");
					System.out.println(content);
				} else {
					content = "服务器端异常";
					// Consuming the entity releases the connection, so the shared client can use
					// it for the next request.
					EntityUtils.consume(httpResponse.getEntity());
				}
				return content;
			}
		});
		new Thread(task).start();
		String retValue = "";
		try {
			retValue = task.get();
		} catch (Exception e) {
			e.printStackTrace();
			retValue = "服务器端异常";
		}
		return retValue;
	}

}
