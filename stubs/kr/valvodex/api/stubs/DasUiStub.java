/*
 * Stand-in for the DAS UI web server, which can't be had here: a plain HTTP server that serves the
 * WPS current and voltage min/max of a welder and box from the "wps" list of stubs/das-data.json.
 * It is not the real server. DasAnalyticsStub.main starts it.
 */
package kr.valvodex.api.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.json.JSONArray;
import org.json.JSONObject;

public class DasUiStub implements HttpHandler {
	private final JSONArray wps;

	public DasUiStub(JSONObject data) {
		this.wps = data.getJSONArray("wps");
	}

	public HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/getWpsInfo/", this);
		server.start();
		return server;
	}

	/** GET /getWpsInfo/{welderId}/{boxId} */
	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String[] parts = exchange.getRequestURI().getPath().split("/");
		for (int ii = 0; parts.length == 4 && ii < wps.length(); ++ii) {
			JSONObject entry = wps.getJSONObject(ii);
			if (entry.getString("welderId").equals(parts[2]) && entry.getString("boxId").equals(parts[3])) {
				DasAnalyticsStub.send(exchange, 200, entry.toString());
				return;
			}
		}
		DasAnalyticsStub.send(exchange, 404, DasAnalyticsStub.failed("no WPS info for " + exchange.getRequestURI().getPath()));
	}
}
