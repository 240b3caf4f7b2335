package kr.valvodex.api.common;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP 통신 유틸 (DAS UI 호출)
 *
 */
public class HttpUtil {

	/**
	 * HTTP GET 요청의 응답 본문을 반환한다. 오류 상태이면 예외가 발생한다.
	 * @param url  요청 URL
	 * @return
	 * @throws Exception
	 */
	public static String doGet(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		return readBody(conn.getInputStream());
	}

	/**
	 * 연결에 요청을 보내고, 상태와 관계없이 응답 본문을 반환한다. (오류 상태이면 error stream)
	 * @param conn  연결 (인증 설정 완료)
	 * @param method  GET, POST, DELETE
	 * @param jsonParamString  POST 본문, null 이면 빈 본문
	 * @return
	 * @throws Exception
	 */
	static String send(HttpURLConnection conn, String method, String jsonParamString) throws Exception {
		conn.setRequestMethod(method);
		if ("POST".equals(method)) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json");
			byte[] body = jsonParamString == null ? new byte[0] : jsonParamString.getBytes(StandardCharsets.UTF_8);
			conn.getOutputStream().write(body);
			conn.getOutputStream().close();
		}
		if (conn.getResponseCode() >= 400) {
			return readBody(conn.getErrorStream());
		}
		return readBody(conn.getInputStream());
	}

	private static String readBody(InputStream in) throws Exception {
		if (in == null) {
			return "";
		}
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
