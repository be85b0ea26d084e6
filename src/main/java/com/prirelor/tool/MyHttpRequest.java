/*
 * Sends one HTTP request with HttpURLConnection and records the outcome in a new MyHttpRequest
 * whose fields only httpRequest assigns. Only status 200 counts as success and puts the body in
 * the response. Any other status puts "HTTP <status>: <body>" in the error text. An exception puts
 * its toString there instead.
 */
package com.prirelor.tool;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP call and its outcome. httpRequest never throws: a failure is told by getSuccessFlag()
 * and getErrorStr().
 */
public class MyHttpRequest {
	private Boolean successFlag = false;
	private String response = "";
	private String errorStr = "";

	public Boolean getSuccessFlag() {
		return successFlag;
	}

	public String getResponse() {
		return response;
	}

	public String getErrorStr() {
		return errorStr;
	}

	public static MyHttpRequest httpRequest(String requestUrl, HashMap<String, String> headers,
			String method, String body, String charset) {
		// Same call with the content type set to text/xml.
		return httpRequest(requestUrl, headers, method, body, charset, "text/xml");
	}

	public static MyHttpRequest httpRequest(String requestUrl, HashMap<String, String> headers,
			String method, String body, String charset, String contentType) {
		MyHttpRequest req = new MyHttpRequest();
		HttpURLConnection conn = null;
		try {
			// Upper-casing lets "post" and "POST" behave alike and makes the GET check below match
			// either spelling. A null method throws, and the catch below turns that into an error
			// text.
			String verb = method.toUpperCase();
			conn = (HttpURLConnection) new URL(requestUrl).openConnection();
			conn.setRequestMethod(verb);
			// Waits 30 seconds to connect and 120 seconds for each read.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(120000);
			// Set before the caller's headers, so a Content-Type entry in the map replaces this
			// value.
			conn.setRequestProperty("Content-Type", contentType + "; charset=" + charset);
			if (headers != null) {
				for (Map.Entry<String, String> h : headers.entrySet()) {
					conn.setRequestProperty(h.getKey(), h.getValue());
				}
			}
			// A body is sent only for non-GET verbs; a body passed with GET is not sent.
			if (!verb.equals("GET") && body != null) {
				conn.setDoOutput(true);
				try (OutputStream out = conn.getOutputStream()) {
					out.write(body.getBytes(charset));
				}
			}
			int status = conn.getResponseCode();
			// From status 400 up, the body comes from getErrorStream, because getInputStream
			// throws there; getErrorStream may give null, which leaves the text empty.
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			String text = "";
			if (in != null) {
				try (InputStream is = in) {
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					is.transferTo(buf);
					// The response is decoded with the same charset used to encode the request
					// body.
					text = buf.toString(charset);
				}
			}
			// Only 200 counts as success; 201 or 204, for example, land in the error text with
			// their body.
			if (status == HttpURLConnection.HTTP_OK) {
				req.successFlag = true;
				req.response = text;
			} else {
				req.errorStr = "HTTP " + status + ": " + text;
			}
		} catch (Exception e) {
			req.errorStr = e.toString();
		} finally {
			// Runs on success and failure alike, releasing the connection.
			if (conn != null) {
				conn.disconnect();
			}
		}
		return req;
	}
}
