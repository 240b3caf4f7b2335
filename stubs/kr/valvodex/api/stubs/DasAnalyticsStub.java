/*
 * Stand-in for the DAS analytics server, which can't be had here: a small HTTPS server that answers
 * the REST calls DasApi makes, over the tables of stubs/das-data.json, with an in-memory Lucene index
 * a table for the queries. It is not the real server. main starts it beside DasUiStub.
 */
package kr.valvodex.api.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.json.JSONArray;
import org.json.JSONObject;

public class DasAnalyticsStub implements HttpHandler {
	static final String KEY_STORE = "stubs/das-stub.p12";
	static final char[] KEY_STORE_PASSWORD = "dasstub".toCharArray();

	private final TreeMap<String, Table> tables = new TreeMap<String, Table>();
	private final String authorization;
	private long indexTimeout;

	/**
	 * 인자: 데이터 파일, HTTPS 포트, HTTP 포트, 계정명, 패스워드
	 */
	public static void main(String[] args) throws Exception {
		JSONObject data = load(args[0]);
		new DasAnalyticsStub(data, args[3], args[4]).start(Integer.parseInt(args[1]));
		new DasUiStub(data).start(Integer.parseInt(args[2]));
		System.out.println("DAS stand-ins: https://127.0.0.1:" + args[1] + "/analytics, http://127.0.0.1:" + args[2] + "/getWpsInfo");
	}

	public static JSONObject load(String dataFile) throws Exception {
		return new JSONObject(Files.readString(Path.of(dataFile)));
	}

	public DasAnalyticsStub(JSONObject data, String id, String password) throws Exception {
		this.authorization = "Basic " + Base64.getEncoder().encodeToString((id + ":" + password).getBytes(StandardCharsets.UTF_8));
		JSONObject jsonTables = data.getJSONObject("tables");
		for (String name : jsonTables.keySet()) {
			tables.put(name, new Table(name, jsonTables.getJSONArray(name)));
		}
	}

	public HttpsServer start(int port) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEY_STORE)) {
			keyStore.load(in, KEY_STORE_PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, KEY_STORE_PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/analytics/", this);
		server.start();
		return server;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (!authorization.equals(auth)) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"das\"");
			send(exchange, 401, failed(auth == null ? "authentication required" : "wrong account"));
			return;
		}
		try {
			send(exchange, 200, answer(exchange));
		} catch (NotFound e) {
			send(exchange, 404, failed(e.getMessage()));
		} catch (Exception e) {
			send(exchange, 400, failed(e.getClass().getSimpleName() + ": " + e.getMessage()));
		}
	}

	static void send(HttpExchange exchange, int status, String answer) throws IOException {
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private String answer(HttpExchange exchange) throws Exception {
		String method = exchange.getRequestMethod();
		String query = exchange.getRequestURI().getRawQuery();
		String[] parts = exchange.getRequestURI().getPath().substring("/analytics/".length()).split("/");
		String resource = method + " " + parts[0];
		if (resource.equals("GET tables") && parts.length == 1) {
			return new JSONArray(tables.keySet()).toString();
		}
		if (resource.equals("GET table_exists")) {
			String name = parameter(query, "table");
			return tables.containsKey(name) ? status("success", "table " + name + " exists") : status("failed", "table " + name + " does not exist");
		}
		if (resource.equals("GET indexing_done") && query != null && query.startsWith("timeout=")) {
			indexTimeout = Long.parseLong(parameter(query, "timeout"));
			return status("success", "index timeout is " + indexTimeout);
		}
		if (resource.equals("GET indexing_done")) {
			Table table = table(parameter(query, "table"));
			int indexed = table.indexed();
			return status(indexed == table.records.size() ? "success" : "incomplete", indexed + " of " + table.records.size() + " records indexed");
		}
		if (resource.equals("POST search") || resource.equals("POST search_count") || resource.equals("POST aggregates")) {
			JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			Table table = table(body.getString("tableName"));
			if (parts[0].equals("aggregates")) {
				return aggregate(table, body).toString();
			}
			List<JSONObject> found = table.matching(body.getString("query"));
			if (parts[0].equals("search_count")) {
				return String.valueOf(found.size());
			}
			found.sort(order(body.optJSONArray("sortBy")));
			return new JSONArray(slice(found, body.getInt("start"), body.getInt("count"))).toString();
		}
		if (!parts[0].equals("tables") || parts.length < 2) {
			throw new NotFound("no such resource: " + method + " " + exchange.getRequestURI());
		}
		Table table = table(parts[1]);
		if (method.equals("GET") && parts.length == 3 && parts[2].equals("recordcount")) {
			return String.valueOf(table.records.size());
		}
		if (method.equals("DELETE") && parts.length == 3 && parts[2].equals("indexData")) {
			table.writer.deleteAll();
			table.writer.commit();
			return status("success", "index data of " + table.name + " deleted");
		}
		if (method.equals("POST") && parts.length == 2 && query != null) {
			String[] range = query.split("/");
			int indexed = table.index(Long.parseLong(range[0]), Long.parseLong(range[1]));
			return status("success", indexed + " records of " + table.name + " indexed");
		}
		if (method.equals("GET") && (parts.length == 2 || parts.length == 4 || parts.length == 6)) {
			List<JSONObject> found = table.records;
			if (parts.length >= 4) {
				found = table.between(Long.parseLong(parts[2]), Long.parseLong(parts[3]));
			}
			if (parts.length == 6) {
				found = slice(found, Integer.parseInt(parts[4]), Integer.parseInt(parts[5]));
			}
			return new JSONArray(found).toString();
		}
		throw new NotFound("no such resource: " + method + " " + exchange.getRequestURI());
	}

	private JSONArray aggregate(Table table, JSONObject body) throws Exception {
		List<JSONObject> records = body.has("query") ? table.matching(body.getString("query")) : table.records;
		JSONArray parentPath = body.optJSONArray("parentPath", new JSONArray());
		int level = body.optInt("aggregateLevel");
		String groupBy = body.getString("groupByField");
		JSONArray fields = body.getJSONArray("aggregateFields");

		TreeMap<String, List<JSONObject>> groups = new TreeMap<String, List<JSONObject>>();
		for (JSONObject record : records) {
			Object value = record.getJSONObject("values").opt(groupBy);
			if (value instanceof JSONArray) {
				JSONArray path = (JSONArray) value;
				List<Object> head = path.toList().subList(0, Math.min(parentPath.length(), path.length()));
				value = path.length() > level && head.equals(parentPath.toList()) ? path.get(level) : null;
			}
			if (value != null) {
				groups.computeIfAbsent(value.toString(), k -> new ArrayList<JSONObject>()).add(record);
			}
		}

		JSONArray result = new JSONArray();
		for (Map.Entry<String, List<JSONObject>> group : groups.entrySet()) {
			JSONObject first = group.getValue().get(0).getJSONObject("values");
			JSONObject values = new JSONObject().put(groupBy, group.getKey())
					.put("correlation_Welder_ID", first.opt("correlation_Welder_ID"))
					.put("correlation_Box_ID", first.opt("correlation_Box_ID"));
			long timestamp = 0;
			for (JSONObject record : group.getValue()) {
				timestamp = Math.max(timestamp, record.getLong("timestamp"));
			}
			for (int ii = 0; ii < fields.length(); ++ii) {
				JSONObject field = fields.getJSONObject(ii);
				values.put(field.getString("alias"), calc(field.getString("aggregate"), field.getString("fieldName"), group.getValue()));
			}
			result.put(new JSONObject().put("tableName", table.name).put("timestamp", timestamp).put("values", values));
		}
		return result;
	}

	private static Object calc(String aggregate, String fieldName, List<JSONObject> records) {
		double max = Double.NEGATIVE_INFINITY, min = Double.POSITIVE_INFINITY, sum = 0;
		long count = 0;
		for (JSONObject record : records) {
			Object value = record.getJSONObject("values").opt(fieldName);
			if (value instanceof Number) {
				double number = ((Number) value).doubleValue();
				max = Math.max(max, number);
				min = Math.min(min, number);
				sum += number;
				count++;
			}
		}
		switch (aggregate.toUpperCase()) {
		case "MAX": return max;
		case "MIN": return min;
		case "AVG": return sum / count;
		case "SUM": return sum;
		case "COUNT": return count;
		default: throw new IllegalArgumentException("unknown aggregate " + aggregate);
		}
	}

	/** sortBy 순서대로 비교한다. _timestamp 는 레코드의 timestamp, 그 밖의 필드는 values 의 값. */
	private static Comparator<JSONObject> order(JSONArray sortBy) {
		Comparator<JSONObject> order = (a, b) -> 0;
		for (int ii = 0; sortBy != null && ii < sortBy.length(); ++ii) {
			JSONObject sort = sortBy.getJSONObject(ii);
			String field = sort.getString("field");
			Comparator<JSONObject> key = Comparator.comparing(r -> "_timestamp".equals(field) ? r.get("timestamp") : r.getJSONObject("values").opt(field),
					(a, b) -> a instanceof Number && b instanceof Number
							? Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue())
							: String.valueOf(a).compareTo(String.valueOf(b)));
			order = order.thenComparing("DESC".equalsIgnoreCase(sort.optString("sortType")) ? key.reversed() : key);
		}
		return order;
	}

	private static List<JSONObject> slice(List<JSONObject> records, int start, int count) {
		int from = Math.min(start, records.size());
		return records.subList(from, Math.min(from + count, records.size()));
	}

	private Table table(String name) throws NotFound {
		Table table = tables.get(name);
		if (table == null) {
			throw new NotFound("table " + name + " does not exist");
		}
		return table;
	}

	private static String parameter(String query, String name) throws Exception {
		if (query == null || !query.startsWith(name + "=")) {
			throw new IllegalArgumentException("parameter " + name + " is missing");
		}
		return java.net.URLDecoder.decode(query.substring(name.length() + 1), StandardCharsets.UTF_8);
	}

	private static String status(String status, String message) {
		return new JSONObject().put("status", status).put("message", message).toString();
	}

	static String failed(String message) {
		return status("failed", message);
	}

	private static class NotFound extends Exception {
		NotFound(String message) {
			super(message);
		}
	}

	/** 테이블: timestamp 순의 레코드와, 값마다 StringField 인 Lucene 색인 */
	private static class Table {
		final String name;
		final List<JSONObject> records = new ArrayList<JSONObject>();
		final IndexWriter writer = new IndexWriter(new ByteBuffersDirectory(), new IndexWriterConfig(new KeywordAnalyzer()));

		Table(String name, JSONArray data) throws IOException {
			this.name = name;
			for (int ii = 0; ii < data.length(); ++ii) {
				records.add(data.getJSONObject(ii));
			}
			records.sort(Comparator.comparingLong(r -> r.getLong("timestamp")));
			index(Long.MIN_VALUE, Long.MAX_VALUE);
		}

		int index(long from, long to) throws IOException {
			List<JSONObject> found = between(from, to);
			for (JSONObject record : found) {
				Document doc = new Document();
				doc.add(new StringField("_id", record.getString("id"), Field.Store.YES));
				JSONObject values = record.getJSONObject("values");
				for (String key : values.keySet()) {
					Object value = values.get(key);
					JSONArray list = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
					for (int ii = 0; ii < list.length(); ++ii) {
						doc.add(new StringField(key, list.get(ii).toString(), Field.Store.NO));
					}
				}
				writer.updateDocument(new Term("_id", record.getString("id")), doc);
			}
			writer.commit();
			return found.size();
		}

		int indexed() throws IOException {
			try (DirectoryReader reader = DirectoryReader.open(writer)) {
				return reader.numDocs();
			}
		}

		List<JSONObject> between(long from, long to) {
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject record : records) {
				if (record.getLong("timestamp") >= from && record.getLong("timestamp") <= to) {
					found.add(record);
				}
			}
			return found;
		}

		/** 쿼리에 맞는 색인 항목의 레코드 (timestamp 순) */
		List<JSONObject> matching(String query) throws Exception {
			Set<String> ids = new HashSet<String>();
			try (DirectoryReader reader = DirectoryReader.open(writer)) {
				IndexSearcher searcher = new IndexSearcher(reader);
				for (ScoreDoc hit : searcher.search(new QueryParser("_id", new KeywordAnalyzer()).parse(query), Math.max(1, reader.numDocs())).scoreDocs) {
					ids.add(searcher.storedFields().document(hit.doc).get("_id"));
				}
			}
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject record : records) {
				if (ids.contains(record.getString("id"))) {
					found.add(record);
				}
			}
			return found;
		}
	}
}
