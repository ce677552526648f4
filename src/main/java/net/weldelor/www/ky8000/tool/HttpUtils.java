package net.weldelor.www.ky8000.tool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

	/**
	 * Returns the body of a GET, its lines joined without line breaks; a failed request or an error
	 * status throws IOException.
	 */
	public static String getStringWithGet(String address) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
		StringBuilder body = new StringBuilder();
		// readLine drops each line ending, so a body of "a\r\nb" comes back as "ab".
		BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
		try {
			String line;
			while ((line = br.readLine()) != null) {
				body.append(line);
			}
		} finally {
			br.close();
			// The stream is closed before the connection is released.
			conn.disconnect();
		}
		return body.toString();
	}
}
