package com.seldetra.httpsftpsserver;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

final class HttpClientHelper {

	/**
	 * Posts params as a form to url and returns the body as text, through the device's proxy
	 * (http.proxyHost, http.proxyPort) when one is set.
	 */
	static String post(List<NameValuePair> params, String url, DefaultHttpClient httpclient) throws IOException {
		String proxyHost = System.getProperty("http.proxyHost");
		if (proxyHost != null && !proxyHost.equals(""))
			httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
					new HttpHost(proxyHost, Integer.parseInt(System.getProperty("http.proxyPort", "80"))));
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(params));
		return EntityUtils.toString(httpclient.execute(post).getEntity());
	}
}
