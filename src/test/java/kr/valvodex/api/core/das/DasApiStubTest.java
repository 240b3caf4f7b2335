/*
 * Runs DasApi against two local servers: the HTTPS analytics server holding the tables of
 * stubs/das-data.json, and a plain-HTTP UI server for WPS ranges. Both start once on free ports
 * before all tests and stop after them, and most tests share one DasApi built with the right
 * password. Because the tests share server state, the index test restores the WMRAWDATA index in a
 * finally block so other tests keep their search counts. Expected values come from that data file,
 * for example ten WMRAWDATA records with ids w01 to w10.
 */
package kr.valvodex.api.core.das;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import kr.valvodex.api.bean.AggregateField;
import kr.valvodex.api.bean.Record;
import kr.valvodex.api.bean.Sort;
import kr.valvodex.api.common.StringUtil;
import kr.valvodex.api.stubs.DasAnalyticsStub;
import kr.valvodex.api.stubs.DasUiStub;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * DasApi 의 공개 호출마다 하나씩: stubs/ 의 대역 서버에 DasApi 로 호출한다.
 */
public class DasApiStubTest {
	/**
	 * Lucene field:"value" query; five of the ten WMRAWDATA records match it, and several tests
	 * rely on that count.
	 */
	private static final String IP_QUERY = "correlation_IP_Address:\"192.168.0.5\"";
	private static HttpServer analytics;
	private static HttpServer ui;
	private static DasApi dasApi;

	@BeforeAll
	static void startStandIns() throws Exception {
		JSONObject data = DasAnalyticsStub.load("stubs/das-data.json");
		// Port 0 lets the system pick a free port; api() and the UI URLs read the chosen port back
		// from the server address.
		analytics = new DasAnalyticsStub(data, "dasuser", "daspass").start(0);
		ui = new DasUiStub(data).start(0);
		// The shared instance uses webCall true; tests that need another mode or password build
		// their own through api().
		dasApi = api(true, "daspass");
	}

	@AfterAll
	static void stopStandIns() {
		analytics.stop(0);
		ui.stop(0);
	}

	private static DasApi api(boolean webCall, String password) {
		return new DasApi("127.0.0.1", analytics.getAddress().getPort(), "dasuser", password, webCall);
	}

	/**
	 * Keeps the server's order, so list comparisons check ordering as well as membership.
	 */
	private static List<String> ids(ArrayList<Record> records) {
		List<String> ids = new ArrayList<String>();
		for (Record record : records) {
			ids.add(record.getId());
		}
		return ids;
	}

	@Test
	void listsTablesAndTellsWhichExist() throws Exception {
		assertEquals(Arrays.asList("TEST", "WMRAWDATA"), dasApi.getTables());
		assertEquals("success", dasApi.getTableExists("WMRAWDATA").getStatus());
		assertEquals("failed", dasApi.getTableExists("NOPE").getStatus());
	}

	@Test
	void retrievesAllRangeAndSlice() throws Exception {
		assertEquals(Arrays.asList("w01", "w02", "w03", "w04", "w05", "w06", "w07", "w08", "w09", "w10"), ids(dasApi.retrieveDataTable("WMRAWDATA")));
		// Dates are yyyyMMddHHmmss text; nine of the ten records fall inside this range.
		assertEquals(9, dasApi.retrieveDataTable("WMRAWDATA", "20150101000000", "20170331235959").size());
		// Start 2 skips w01 and w02 within the range, and count 3 takes the next three records.
		ArrayList<Record> slice = dasApi.retrieveDataTable("WMRAWDATA", "20150101000000", "20170331235959", 2, 3);
		assertEquals(Arrays.asList("w03", "w04", "w05"), ids(slice));
		assertEquals("3", slice.get(0).getWelderId());
		assertEquals(25.3, slice.get(0).getDataHashMap().get("Voltage"));
		// Counts the whole table, not the date range above, hence ten.
		assertEquals(10, dasApi.retrieveDataCountTable("WMRAWDATA"));
	}

	@Test
	void searchesAndCountsWithAndWithoutSort() throws Exception {
		Sort[] newestFirst = { new Sort("_timestamp", "DESC") };
		// A count of 100 exceeds the five matches, so all come back in timestamp order.
		assertEquals(Arrays.asList("w01", "w03", "w06", "w08", "w10"), ids(dasApi.searchOnTable("WMRAWDATA", IP_QUERY, 0, 100)));
		// DESC on _timestamp gives w10, w08, w06, w03, w01; start 1 and count 2 then leave w08 and
		// w06.
		assertEquals(Arrays.asList("w08", "w06"), ids(dasApi.searchOnTable("WMRAWDATA", IP_QUERY, 1, 2, newestFirst)));
		assertEquals(5, dasApi.searcCountOnTable("WMRAWDATA", IP_QUERY));
		// Sorting does not change the count, so both calls give five.
		assertEquals(5, dasApi.searcCountOnTable("WMRAWDATA", IP_QUERY, newestFirst));
	}

	@Test
	void aggregatesAllByQueryAndUnderParentPath() throws Exception {
		AggregateField[] voltage = { new AggregateField("Voltage", "MAX", "max"), new AggregateField("Voltage", "MIN", "min"),
				new AggregateField("Voltage", "AVG", "avg"), new AggregateField("Voltage", "SUM", "sum"), new AggregateField("Voltage", "COUNT", "count") };
		ArrayList<Record> all = dasApi.calcAggregate("TEST", "correlation_IP_Address", voltage);
		assertEquals(2, all.size());
		HashMap<String, Object> seven = all.get(1).getDataHashMap();
		assertEquals("192.168.0.7", seven.get("correlation_IP_Address"));
		// Two voltages, 26 and 22, give average 24, sum 48 and count 2; the values are compared
		// through their printed form.
		assertEquals("[26, 22, 24, 48, 2]", String.valueOf(Arrays.asList(seven.get("max"), seven.get("min"), seven.get("avg"), seven.get("sum"), seven.get("count"))));
		assertEquals("2", all.get(1).getWelderId());

		// The time condition is a Lucene range over epoch milliseconds made by convertToTimestamp
		// from the two date strings.
		String query = "correlation_Box_ID:\"3\" AND correlation_Welder_ID:\"3\" AND meta_time_Agent:["
				+ StringUtil.convertToTimestamp("20150101000000") + " TO " + StringUtil.convertToTimestamp("20170331235959") + "]";
		AggregateField[] feedback = { new AggregateField("FeedbackVoltage", "SUM", "sum") };
		ArrayList<Record> matched = dasApi.calcAggregate("WMRAWDATA", query, "correlation_IP_Address", feedback);
		assertEquals(1, matched.size());
		// The sum is floating point, so it is compared within 1e-9 rather than exactly.
		assertEquals(98.1, (Double) matched.get(0).getDataHashMap().get("sum"), 1e-9);

		AggregateField[] count = { new AggregateField("Voltage", "COUNT", "count") };
		// With no query and the path {"plantA"} at level 1, location values are grouped one level
		// below plantA: line1 holds two records and line2 one.
		ArrayList<Record> lines = dasApi.calcAggregate("TEST", null, new String[] { "plantA" }, 1, "location", count);
		assertEquals(Arrays.asList("line1", "line2"), Arrays.asList(lines.get(0).getDataHashMap().get("location"), lines.get(1).getDataHashMap().get("location")));
		assertEquals(Arrays.asList(2, 1), Arrays.asList(lines.get(0).getDataHashMap().get("count"), lines.get(1).getDataHashMap().get("count")));
	}

	@Test
	void indexIsDoneDeletedAndRebuilt() throws Exception {
		assertEquals("success", dasApi.checkIndexedTable("WMRAWDATA").getStatus());
		assertEquals("success", dasApi.setIndexTimeout(30).getStatus());
		// Deleting the index hides every record from search, so the count drops to zero and the
		// index check no longer succeeds.
		try {
			assertEquals("success", dasApi.deleteIndexTable("WMRAWDATA").getStatus());
			assertEquals(0, dasApi.searcCountOnTable("WMRAWDATA", IP_QUERY));
			assertTrue(!"success".equals(dasApi.checkIndexedTable("WMRAWDATA").getStatus()));
		} finally {
			// Runs even if an assertion above fails; the range ends in late 2017, past the search
			// range used above, so the later checks see the index restored.
			assertEquals("success", dasApi.reindexTable("WMRAWDATA", "20150101000000", "20171231235959").getStatus());
		}
		assertEquals(5, dasApi.searcCountOnTable("WMRAWDATA", IP_QUERY));
		assertEquals("success", dasApi.checkIndexedTable("WMRAWDATA").getStatus());
	}

	@Test
	void getsWpsRangesFromUiServer() throws Exception {
		String uiUrl = "http://127.0.0.1:" + ui.getAddress().getPort() + "/getWpsInfo";
		// The welder and box ids pick one entry of the wps list; the results keep their JSON
		// number types, whole for current and fractional for voltage.
		HashMap<String, Object> wps = dasApi.getCurVoltMinMax(uiUrl, "RIXX60048", "X6003");
		assertEquals(Arrays.asList(150, 250, 20.5, 28.5), Arrays.asList(wps.get("curMin"), wps.get("curMax"), wps.get("voltMin"), wps.get("voltMax")));
		// An unknown box gets a 404 from the UI server, which surfaces as an exception.
		assertThrows(Exception.class, () -> dasApi.getCurVoltMinMax(uiUrl, "RIXX60048", "NOPE"));
	}

	@Test
	void convertsDatesToTimestamps() throws Exception {
		// Expected values use the system default time zone, as the conversions under test must;
		// 2016-02-29 is a leap day.
		long noon = LocalDateTime.of(2016, 2, 29, 12, 30, 15).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		long midnight = LocalDateTime.of(2016, 2, 29, 0, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		// The .007 fraction adds 7 milliseconds to the whole-second value.
		assertEquals(String.valueOf(noon + 7), StringUtil.getTimestamp("20160229123015.007"));
		assertEquals(String.valueOf(noon), StringUtil.convertToTimestamp("20160229123015"));
		// A date with no time part converts to midnight of that day.
		assertEquals(String.valueOf(midnight), StringUtil.convertToTimestamp("20160229"));
	}

	@Test
	void webAndAdAccountsPassOnlyWithTheRightPassword() throws Exception {
		// Covers both call modes; with the wrong password the server's "wrong account" message
		// becomes the exception message.
		for (boolean webCall : new boolean[] { true, false }) {
			assertEquals(10, api(webCall, "daspass").retrieveDataCountTable("WMRAWDATA"));
			assertEquals("wrong account", assertThrows(Exception.class, () -> api(webCall, "wrong").retrieveDataCountTable("WMRAWDATA")).getMessage());
		}
	}

	@Test
	void manualDriverPrintsWpsRanges() throws Exception {
		// The manual driver reads its connection settings from these system properties, pointed
		// here at the local servers.
		System.setProperty("das.ip", "127.0.0.1");
		System.setProperty("das.port", String.valueOf(analytics.getAddress().getPort()));
		System.setProperty("das.id", "dasuser");
		System.setProperty("das.password", "daspass");
		System.setProperty("das.uiUrl", "http://127.0.0.1:" + ui.getAddress().getPort() + "/getWpsInfo");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured so the test can search it, and System.out is restored in the finally
		// block so later tests print normally.
		System.setOut(new PrintStream(printed, true));
		try {
			kr.valvodex.api.test.DasApiTest.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The captured output is the failure message, so a failing run shows what the driver
		// printed.
		assertTrue(printed.toString().contains("curMin=150"), printed.toString());
	}

	@Test
	void rejectsEmptyArgumentsAndPassesServerFailures() throws Exception {
		// A blank table name counts as null; the messages, spelling included, are compared
		// exactly.
		assertEquals("tableName is null.", assertThrows(Exception.class, () -> dasApi.getTableExists(" ")).getMessage());
		assertEquals("query is null.", assertThrows(Exception.class, () -> dasApi.searchOnTable("WMRAWDATA", "", 0, 1)).getMessage());
		assertEquals("start is alyways positive.", assertThrows(Exception.class, () -> dasApi.searchOnTable("WMRAWDATA", IP_QUERY, -1, 1)).getMessage());
		assertEquals("count is alyways above 1.", assertThrows(Exception.class, () -> dasApi.searchOnTable("WMRAWDATA", IP_QUERY, 0, 0)).getMessage());
		assertEquals("groupByField is null.", assertThrows(Exception.class,
				() -> dasApi.calcAggregate("TEST", " ", new AggregateField[] { new AggregateField("Voltage", "MAX", "max") })).getMessage());
		assertEquals("aggregateFieldList is null or length is 0.", assertThrows(Exception.class,
				() -> dasApi.calcAggregate("TEST", "correlation_IP_Address", new AggregateField[0])).getMessage());
		assertEquals("timeout is always above 1.", assertThrows(Exception.class, () -> dasApi.setIndexTimeout(0)).getMessage());
		// The server's 404 body for an unknown table comes back as the exception message.
		assertEquals("table NOPE does not exist", assertThrows(Exception.class, () -> dasApi.retrieveDataCountTable("NOPE")).getMessage());
	}
}
