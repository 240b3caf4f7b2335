/*
 * Exercises a DasApi client against a remote service: each public method builds fixed arguments,
 * makes one call on the shared static client and prints the result to standard output. All methods
 * use the one client built when the class loads from system properties, so no setup call or call
 * order is needed and each method stands alone. Several methods compose query strings of the form
 * field:"value" joined by AND, some with a bracketed range of converted timestamps. main invokes
 * only testGetCurVoltMinMax and turns any exception into exit status 1.
 */
package kr.valvodex.api.test;

import java.util.ArrayList;
import java.util.HashMap;

import kr.valvodex.api.bean.AggregateField;
import kr.valvodex.api.bean.Record;
import kr.valvodex.api.bean.Sort;
import kr.valvodex.api.bean.StatusMsg;
import kr.valvodex.api.common.StringUtil;
import kr.valvodex.api.core.das.DasApi;

public class DasApiTest {
	
	/**
	 * One static client is shared by every test method. The settings das.ip, das.port, das.id and
	 * das.password (system properties) choose its host, port and account.
	 */
	private static DasApi dasApi = new DasApi(System.getProperty("das.ip", "203.0.113.14"),
			Integer.parseInt(System.getProperty("das.port", "9443")),
			System.getProperty("das.id", "<username>"), System.getProperty("das.password", "<password>"), false);
	
	/**
	 * Prints each name returned by getTables on its own line; an empty list prints nothing.
	 */
	public void testGetTables() throws Exception{
		ArrayList<String> result = dasApi.getTables();
		for(int i=0; i < result.size(); i++){
			System.out.println(result.get(i));
		}
	}
	
	public void testGetTableExists() throws Exception{
		String tableName = "WMRAWDATA";
		StatusMsg result = dasApi.getTableExists(tableName);
		System.out.println(result.toString());
	}
	
	
	/**
	 * The date bounds are 14-digit strings grouped as year, month, day, hour, minute and second,
	 * and toDate ends at 235959, the last second of its day; start 0 and count 10 are the paging
	 * pair this overload takes.
	 */
	public void testRetrieveDataTable1() throws Exception{
		String tableName = "WMRAWDATA";
		String fromDate = "20150101000000";
		String toDate = "20170331235959";
		int start = 0;
		int count = 10;
		
		ArrayList<Record> result = dasApi.retrieveDataTable(tableName, fromDate, toDate, start, count);
		for(int i=0; i < result.size(); i++){
			System.out.println(result.get(i).toString());
		}
	}
	
	
	/**
	 * Same table and range as testRetrieveDataTable1 but through the three-argument overload, so
	 * no start or count is passed.
	 */
	public void testRetrieveDataTable2() throws Exception{
		String tableName = "WMRAWDATA";
		String fromDate = "20150101000000";
		String toDate= "20170331235959";
		ArrayList<Record> result = dasApi.retrieveDataTable(tableName, fromDate, toDate);
		for(int i=0; i < result.size(); i++){
			System.out.println(result.get(i).toString());
		}
	}
	
	
	public void testRetrieveDataCountTable() throws Exception{
		String tableName = "WMRAWDATA";
		long result = dasApi.retrieveDataCountTable(tableName);
		System.out.println(result);
	}
	
	
	public void testSearchOnTable() throws Exception{
		String tableName = "WMRAWDATA";
		// The escaped quotes make the address reach the service as a quoted value after the field
		// name and colon.
		String query = "correlation_IP_Address:\"192.168.0.5\"";
		int start=0;
		int count=100;
		ArrayList<Record> result = dasApi.searchOnTable(tableName, query, start, count);
		for(int i=0; i < result.size(); i++){
			System.out.println(result.get(i).toString());
		}
	}
	
	
	public void testSearchCountOnTable() throws Exception{
		String tableName = "WMRAWDATA";
		String query = "correlation_IP_Address:\"192.168.0.5\"";
		// Same query as testSearchOnTable without the paging pair; the result is a single long
		// count rather than records.
		long result = dasApi.searcCountOnTable(tableName, query);
		System.out.println(result);
	}
	
	
	public void testSearchOnTableBySort() throws Exception{
		String tableName = "WMRAWDATA";
		String query = "correlation_IP_Address:\"192.168.0.5\"";
		int start=0;
		int count=100;
		// A one-entry sort array orders by the _timestamp field with direction DESC; more entries
		// would be further keys in array order.
		Sort[] sortList = new Sort[1];
		sortList[0] = new Sort("_timestamp", "DESC");
		
		ArrayList<Record> result = dasApi.searchOnTable(tableName, query, start, count, sortList);
		for(int i=0; i < result.size(); i++){
			System.out.println(result.get(i).toString());
		}
	}
	
	public void testSearchCountOnTableBySort() throws Exception{
		String tableName = "WMRAWDATA";
		String query = "correlation_IP_Address:\"192.168.0.5\"";
		Sort[] sortList = new Sort[1];
		sortList[0] = new Sort("_timestamp", "DESC");
		// The sort list is passed to the count overload too, yet the call still yields one long.
		long result = dasApi.searcCountOnTable(tableName, query, sortList);
		System.out.println(result);
	}
	
	
	public void testSetIndexTimeout() throws Exception{
		long timeout = 30;
		// The value 30 is passed as a long and only the returned status is printed.
		StatusMsg result = dasApi.setIndexTimeout(timeout);
		System.out.println(result.toString());
	}
	
	
	public void testCheckIndexedTable() throws Exception{
		String tableName = "WMRAWDATA";
		StatusMsg result = dasApi.checkIndexedTable(tableName);
		System.out.println(result.toString());
	}
	
	
	public void testDeleteIndexTable() throws Exception{
		String tableName = "WMRAWDATA";
		StatusMsg result = dasApi.deleteIndexTable(tableName);
		System.out.println(result.toString());
	}
	
	
	public void testReindexTable() throws Exception{

		String tableName = "WMRAWDATA";
		String fromDate = "20150101000000";
		String toDate = "20170331235959";
		
		// reindexTable takes the raw 14-digit bounds directly, unlike the query methods, which
		// first convert them with StringUtil.convertToTimestamp.
		StatusMsg result = dasApi.reindexTable(tableName, fromDate, toDate);
		System.out.println(result.toString());
	}
	
	
	
	public void testCalcAggregate() throws Exception{
		// This method alone targets the TEST table instead of WMRAWDATA.
		String tableName = "TEST";
		String groupByField = "correlation_IP_Address";
		// All four entries aggregate one field with different functions, and each gets its own
		// alias.
		AggregateField[] aggregateFieldList = new AggregateField[4];
		aggregateFieldList[0] = new AggregateField("Voltage", "MAX", "resultVoltageMax");
		aggregateFieldList[1] = new AggregateField("Voltage", "MIN", "resultVoltageMin");
		aggregateFieldList[2] = new AggregateField("Voltage", "AVG", "resultVoltageAvg");
		aggregateFieldList[3] = new AggregateField("Voltage", "SUM", "resultVoltageSum");
		// The three-argument overload groups by groupByField with no query; each returned record
		// is printed through its toString.
		ArrayList<Record> result = dasApi.calcAggregate(tableName, groupByField, aggregateFieldList);
		
		for(int i=0; i < result.size(); i++){
			
			System.out.println(result.get(i).toString());
			
		}
	}
	
	
	public void testCalcAggregateByQuery() throws Exception{
		String tableName = "WMRAWDATA";
		
		// The bounds are converted before going into the range clause, so the query holds the
		// converted form, not the 14-digit input.
		String fromDate = StringUtil.convertToTimestamp("20150101000000");
		String toDate = StringUtil.convertToTimestamp("20170331235959");
		
		// The result reads correlation_Box_ID:"3" AND correlation_Welder_ID:"3" AND
		// meta_time_Agent:[from TO to], with the two converted bounds in place of from and to.
		String query = new StringBuilder()
				.append("correlation_Box_ID:").append("\"").append("3").append("\"")
				.append(" AND correlation_Welder_ID:").append("\"").append("3").append("\"")
				.append(" AND meta_time_Agent:[").append(fromDate).append(" TO ").append(toDate).append("]")
				.toString();
		
		// Printing the query before the call shows the exact string even if calcAggregate then
		// throws.
		System.out.println(new StringBuilder().append("query >> ").append(query).toString());
		
		String groupByField = "correlation_IP_Address";
		AggregateField[] aggregateFieldList = new AggregateField[4];
		aggregateFieldList[0] = new AggregateField("FeedbackVoltage", "MAX", "resultFeedbackVoltageMax");
		aggregateFieldList[1] = new AggregateField("FeedbackVoltage", "MIN", "resultFeedbackVoltageMin");
		aggregateFieldList[2] = new AggregateField("FeedbackVoltage", "AVG", "resultFeedbackVoltageAvg");
		aggregateFieldList[3] = new AggregateField("FeedbackVoltage", "SUM", "resultFeedbackVoltageSum");
		
		// This overload puts the query between the table name and the group field, so only
		// matching records are aggregated.
		ArrayList<Record> result = dasApi.calcAggregate(tableName, query, groupByField, aggregateFieldList);
		
		for(int i=0; i < result.size(); i++){
			
			System.out.println(result.get(i).toString());
			
		}
	}
	
	
	public void testGetCurVoltMinMax() throws Exception{
		
		// This call goes to its own HTTP endpoint, not to the host the client was built with; the
		// setting das.uiUrl chooses it.
		String uiHttpUrl = System.getProperty("das.uiUrl", "http://203.0.113.31:8888/getWpsInfo");
		String welderId = "RIXX60048";
		String boxId = "X6003";
		HashMap<String, Object> result = dasApi.getCurVoltMinMax(uiHttpUrl, welderId, boxId);
		System.out.println(result.toString());
		
	}
	
	
	/**
	 * Builds the same query shape as testCalcAggregateByQuery from the two ID variables, but only
	 * counts matches with searcCountOnTable.
	 */
	public void testWorkingWeldingList() throws Exception{
		
		String tableName = "WMRAWDATA";
		String tFromDate = StringUtil.convertToTimestamp("20150101000000");
		String tToDate = StringUtil.convertToTimestamp("20170331235959");
		String correlation_Box_ID = "3";
		String correlation_Welder_ID = "3";
		String query = new StringBuilder()
								.append("correlation_Box_ID:").append("\"").append(correlation_Box_ID).append("\"")
								.append(" AND correlation_Welder_ID:").append("\"").append(correlation_Welder_ID).append("\"")
								.append(" AND meta_time_Agent:[").append(tFromDate).append(" TO ").append(tToDate).append("]")
								.toString();
		
		long result = dasApi.searcCountOnTable(tableName, query);
		System.out.println(result);
		
	}
	
	
	/**
	 * Only testGetCurVoltMinMax runs. Any exception is printed, and the process exits with status 1.
	 */
	public static void main(String[] args) {

		try {
			// The test methods are instance methods, so an instance is needed; a non-numeric
			// das.port fails in the static initializer before this try block runs and is not
			// caught here.
			DasApiTest dasApiTest = new DasApiTest();
			dasApiTest.testGetCurVoltMinMax();
			
		} catch (Exception e) {
			e.printStackTrace();
			// Exit status 1 lets a calling script detect the failure; without this call main would
			// end normally after printing the trace.
			System.exit(1);
		}

	}

}
