/*
 * Sends HTTPS GET, DELETE or POST requests, picking HttpsUtilWeb when webCall is true and
 * HttpsUtilAd otherwise. Each method passes the path, port, credentials and body through unchanged
 * and returns that class's response string; any exception it throws propagates to the caller.
 */
package kr.valvodex.api.common;

/**
 * HTTP 통신 유틸
 *
 */
public class HttpsUtil {

	public static String doGet(boolean webCall, String resourcePath, int sslPort, String userName, String passWord) throws Exception {
		String response = null;
		if(webCall) {
			response = HttpsUtilWeb.doGet(resourcePath, sslPort, userName, passWord);	
		} else {
			response = HttpsUtilAd.doGet(resourcePath, sslPort, userName, passWord);
		}
		return response;
	}
	
	public static String doDelete(boolean webCall, String resourcePath, int sslPort, String userName, String passWord) throws Exception {
		String response = null;
		if(webCall) {
			response = HttpsUtilWeb.doDelete(resourcePath, sslPort, userName, passWord);	
		} else {
			response = HttpsUtilAd.doDelete(resourcePath, sslPort, userName, passWord);
		}
		return response;
	}
	
	/**
	 * jsonParamString is forwarded as given, so a null body reaches the chosen class unchanged.
	 */
	public static String doPost(boolean webCall, String resourcePath, int sslPort, String jsonParamString, String userName, String passWord) throws Exception {
		String response = null;
		if(webCall) {
			response = HttpsUtilWeb.doPost(resourcePath, sslPort, jsonParamString, userName, passWord);	
		} else {
			response = HttpsUtilAd.doPost(resourcePath, sslPort, jsonParamString, userName, passWord);
		}
		return response;
	}
}
