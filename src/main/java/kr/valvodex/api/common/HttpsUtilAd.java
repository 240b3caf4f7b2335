/*
 * Sends GET, POST and DELETE over HTTPS to the full URL in resourcePath, handing each connection
 * to HttpUtil.send, which writes any POST body and returns the response body even for error
 * statuses. Credentials are not sent up front: each connection gets its own Authenticator that
 * answers the server's challenge once.
 */
package kr.valvodex.api.common;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * HTTPS 통신 유틸 (AD호출): 계정을 연결의 Authenticator 에 맡겨, 서버의 인증 요구(Basic, NTLM, Kerberos)에 답하게 한다.
 *
 */
public class HttpsUtilAd {

	public static String doGet(String resourcePath, int sslPort, String userName, String passWord) throws Exception {
		return HttpUtil.send(open(resourcePath, userName, passWord), "GET", null);
	}

	public static String doPost(String resourcePath, int sslPort, String jsonParamString, String userName, String passWord) throws Exception {
		return HttpUtil.send(open(resourcePath, userName, passWord), "POST", jsonParamString);
	}

	public static String doDelete(String resourcePath, int sslPort, String userName, String passWord) throws Exception {
		return HttpUtil.send(open(resourcePath, userName, passWord), "DELETE", null);
	}

	private static HttpsURLConnection open(String resourcePath, final String userName, final String passWord) throws Exception {
		HttpsURLConnection conn = (HttpsURLConnection) new URL(resourcePath).openConnection();
		conn.setAuthenticator(new Authenticator() {
			private boolean answered; // 계정이 거절되면 다시 답하지 않아, 서버의 거절 응답이 돌아온다.

			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				if (answered) {
					return null;
				}
				answered = true;
				// A null passWord throws here, when the server first challenges, not when the
				// connection is opened.
				return new PasswordAuthentication(userName, passWord.toCharArray());
			}
		});
		return conn;
	}
}
