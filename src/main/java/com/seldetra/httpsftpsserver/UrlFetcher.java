package com.seldetra.httpsftpsserver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

public final class UrlFetcher {

	/**
	 * The body of an http(s) URL as text; what could not be read stays empty.
	 */
	public static String fetch(String url) {
		StringBuilder text = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream()));
			try {
				String line;
				while ((line = reader.readLine()) != null)
					text.append(line).append('\n');
			} finally {
				reader.close();
			}
		} catch (Exception e) {}
		return text.toString();
	}
}
