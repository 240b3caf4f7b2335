/*
 * Sends GET, POST and DELETE over HTTPS through HttpUtil.send, attaching the account before
 * sending, so every request carries it whether or not the server asks.
 */
package kr.valvodex.api.common;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;

/**
 * HTTPS 통신 유틸 (웹호출): 계정을 매 요청의 Basic Authorization 헤더로 보낸다.
 *
 */
public class HttpsUtilWeb {

	public static String doGet(String resourcePath, int sslPort, String userName, String passWord) throws Exception {
		return HttpUtil.send(open(resourcePath, userName, passWord), "GET", null);
	}

	public static String doPost(String resourcePath, int sslPort, String jsonParamString, String userName, String passWord) throws Exception {
		return HttpUtil.send(open(resourcePath, userName, passWord), "POST", jsonParamString);
	}

	public static String doDelete(String resourcePath, int sslPort, String userName, String passWord) throws Exception {
		return HttpUtil.send(open(resourcePath, userName, passWord), "DELETE", null);
	}

	private static HttpsURLConnection open(String resourcePath, String userName, String passWord) throws Exception {
		HttpsURLConnection conn = (HttpsURLConnection) new URL(resourcePath).openConnection();
		// For dasuser and daspass the header is "Basic " plus Base64 of the UTF-8 bytes of
		// "dasuser:daspass"; a null argument becomes the text "null".
		String account = userName + ":" + passWord;
		conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(account.getBytes(StandardCharsets.UTF_8)));
		return conn;
	}
}
