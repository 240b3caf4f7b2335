package kr.valvodex.api.core.das;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;

import kr.valvodex.api.bean.AggregateField;
import kr.valvodex.api.bean.Record;
import kr.valvodex.api.bean.Sort;
import kr.valvodex.api.bean.StatusMsg;
import kr.valvodex.api.common.HttpUtil;
import kr.valvodex.api.common.HttpsUtil;
import kr.valvodex.api.common.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DAS API 유틸
 *
 */
public class DasApi {
	// REST API 호출 URI
	private String ip;
	private int port;
	private String httpUrl;
	
	private String id;
	private String password;
	
	private boolean webCall; // 웹 접속 인증 유무, true: 웹호출, false: AD호출
	
	/**
	 * 객체 생성자
	 * @param ip  타겟 IP
	 * @param port  타겟 포트
	 * @param id  접속 계정명
	 * @param password  접속 계정 패스워드
	 * @param webCall  true: 웹호출, false: AD호출
	 */
	public DasApi(String ip, int port, String id, String password, boolean webCall) {
		this.ip = ip;
		this.port = port;
		this.id = id;
		this.password = password;
		this.httpUrl = "https://" + this.ip + ":" + this.port;
		this.webCall = webCall;
	}

	/**
	 * DB의 검색이 가능 한지 체크 정보를 반환한다.
	 * @param tableName  테이블명 
	 * @return
	 * @throws Exception
	 */
	public StatusMsg getTableExists(String tableName) throws Exception {
		
		// REST API  GET 파라미터 유효성 체크
		if (tableName == null || tableName.trim().length() == 0) {
			throw new Exception("tableName is null.");
		}

		// REST API REQUEST
		String restUrl = this.httpUrl + "/analytics/table_exists" + "?table=" + tableName;  // 전송
		String responseJson = HttpsUtil.doGet(webCall, restUrl, this.port, this.id, this.password);

		JSONObject jsonObject = new JSONObject(responseJson);
		String status = jsonObject.getString("status");
		String message = jsonObject.getString("message");
		StatusMsg statusMsg = new StatusMsg(status, message);

		return statusMsg;
	}

	/**
	 * DB의 테이블리스트를 반환한다.
	 * @return
	 * @throws Exception
	 */
	public ArrayList<String> getTables() throws Exception {

		// REST API REQUEST
		String restUrl = this.httpUrl + "/analytics/tables";  // 전송
		String responseJson = HttpsUtil.doGet(webCall, restUrl, this.port, this.id, this.password);

		// REST API RESPONSE  
		ArrayList<String> resultList = new ArrayList<String>();
		JSONArray jsonArray = new JSONArray(responseJson);
		int length = jsonArray.length();
		for (int ii = 0; ii < length; ++ii) {
			resultList.add((String) jsonArray.get(ii));
		}

		return resultList;
	}

	
	/**
	 * 기설정 시간범위사이 모든 레코드를 순차적으로 가져온다.
	 * @param tableName  테이블명
	 * @return
	 * @throws Exception
	 */
	public ArrayList<Record> retrieveDataTable(String tableName) throws Exception {
		return retrieveDataTable(tableName, null, null, -1, -1);
	}
	
	/**
	 * 설정된 시작과 끝 타임과 범위 사이 모든 레코드를 순차적으로 가져온다.
	 * @param tableName  테이블명
	 * @param fromDate   유형: yyyyMMddHHmmss (14 bytes)
	 * @param toDate     유형: yyyyMMddHHmmss (14 bytes)
	 * @return
	 * @throws Exception
	 */
	public ArrayList<Record> retrieveDataTable(String tableName, String fromDate, String toDate) throws Exception {
		return retrieveDataTable(tableName, fromDate, toDate, -1, -1);
	}
	
	/**
	 * 설정된 시작과 끝 타임과 범위 사이 지정 범위의 레코드를 순차적으로 가져온다.
	 * @param tableName  테이블명
	 * @param fromDate   설정하지 않아도 된다. 유형: yyyyMMddHHmmss (14 bytes)
	 * @param toDate     설정하지 않아도 된다. 유형: yyyyMMddHHmmss (14 bytes)
	 * @param start      데이터 시작 범위 값. 음수이면 범위를 지정하지 않는다.
	 * @param count      데이터 크기, 데이터 limit 값. 음수이면 범위를 지정하지 않는다.
	 * @return
	 * @throws Exception
	 */
	public ArrayList<Record> retrieveDataTable(String tableName, String fromDate, String toDate, int start, int count) throws Exception {
		// REST API  GET 파라미터 유효성 체크
		if (tableName == null || tableName.trim().length() == 0) {
			throw new Exception("tableName is null.");
		}

		// REST API REQUEST
		String restUrl = this.httpUrl + "/analytics/tables/" + tableName;
		if (fromDate != null && toDate != null) {
			restUrl += "/" + StringUtil.getTimestamp(fromDate + ".000") + "/"
					     + StringUtil.getTimestamp(toDate + ".999");
		}

		if (start >= 0 && count >= 0) {
			restUrl += "/" + start + "/" + count;
		}

		String responseJson = HttpsUtil.doGet(webCall, restUrl, this.port, this.id, this.password);
		
		//주의: 2가지 케이스로 오류 리턴을 확인 할 수 있다.
		// 1. Error Return: {"message":"...","status":"failed"}
		// 2. Normal Return with Data: [{"timestamp":..., "tableName":"...", "values":{...}, "id":"..."}]
		if (responseJson.trim().startsWith("{")) {
			JSONObject jsonObject = new JSONObject(responseJson);
			String message = jsonObject.getString("message");
			throw new Exception(message);
		}

		// REST API RESPONSE  
		JSONArray jsonArray = new JSONArray(responseJson);
		ArrayList<Record> resultList = new ArrayList<Record>();
		int length = jsonArray.length();
		for (int ii = 0; ii < length; ++ii) {
			JSONObject jsonObject = jsonArray.getJSONObject(ii);
			Record record = new Record();
			record.setId((String) jsonObject.get("id"));
			record.setTableName((String) jsonObject.get("tableName"));
			record.setTimestamp((Long) jsonObject.get("timestamp"));
			JSONObject valueJsonObject = jsonObject.getJSONObject("values");
			
			ObjectMapper mapper = new ObjectMapper();
			HashMap<String, Object> dataHashMap = mapper.readValue(valueJsonObject.toString(), 
					new TypeReference<HashMap<String, Object>>() {});
			record.setDataHashMap(dataHashMap);
			
			record.setWelderId(dataHashMap.get("correlation_Welder_ID").toString());
			record.setBoxId(dataHashMap.get("correlation_Box_ID").toString());
			
			resultList.add(record);
		}

		return resultList;
	}
	
	
	/**
	 * 테이블의 데이터레코드를 반환한다.
	 * @param tableName	 테이블명
	 * @return
	 * @throws Exception
	 */
	public long retrieveDataCountTable(String tableName) throws Exception {
		
		// REST API  GET 파라미터 유효성 체크
		if (tableName == null || tableName.trim().length() == 0) {
			throw new Exception("tableName is null.");
		}

		// REST API REQUEST
		String restUrl = this.httpUrl + "/analytics/tables/" + tableName + "/recordcount";
		String responseJson = HttpsUtil.doGet(webCall, restUrl, this.port, this.id, this.password);

		//주의: 2가지 케이스로 오류 리턴을 확인 할 수 있다. 
		// 1. Error Return: {"message":"...","status":"failed"}
		// 2. Normal Return with Data: 100000
		if (responseJson.indexOf("failed") >= 0) {
			JSONObject jsonObject = new JSONObject(responseJson);
			String message = jsonObject.getString("message");
			throw new Exception(message);
		}

		long recordCount = Long.parseLong(responseJson);

		return recordCount;
	}

	
	/**
	 * 지정된 테이블에서 쿼리에 부합하는 레코드 정보를 반환한다.
	 * @param tableName  테이블명
	 * @param query      쿼리 필터링
	 * @param start      데이터 시작 범위 값.
	 * @param count      데이터 크기, 데이터 limit 값. 
	 * @return
	 * @throws Exception
	 */
	public ArrayList<Record> searchOnTable(String tableName, String query, int start, int count) throws Exception {
		return searchOnTable(tableName, query, start, count, null);
	}
	
	
	/**
	 * 지정된 테이블에서 쿼리에 부합하는 레코드 정보를 반환한다.
	 * @param tableName  테이블명
	 * @param query      쿼리 필터링
	 * @param start      데이터 시작 범위 값.
	 * @param count      데이터 크기, 데이터 limit 값. 
	 * @param sortList   Sort[] 객체 list
	 * @return
	 * @throws Exception
	 */
	public ArrayList<Record> searchOnTable(String tableName, String query, int start, int count, Sort[] sortList) throws Exception {
		
		// REST API  GET 파라미터 유효성 체크
		if (tableName == null || tableName.trim().length() == 0) {
			throw new Exception("tableName is null.");
		}
		if (query == null || query.trim().length() == 0) {
			throw new Exception("query is null.");
		}
		if (start < 0) {
			throw new Exception("start is alyways positive.");
		}
		if (count <= 0) {
			throw new Exception("count is alyways above 1.");
		}

		// REST API REQUEST
		String restUrl = this.httpUrl + "/analytics/search" ;

		JSONObject queryData = new JSONObject();
		queryData.put("tableName", tableName);
		queryData.put("query", query);
		queryData.put("start", start);
		queryData.put("count", count);

		if (sortList != null) {
			JSONArray jsonSortArray = new JSONArray();

			for (int ii = 0; ii < sortList.length; ++ii) {
				JSONObject jsonSort = new JSONObject();
				jsonSort.put("field", sortList[ii].getFieldName());
				jsonSort.put("sortType", sortList[ii].getSortType());
				jsonSortArray.put(jsonSort);
			}

			queryData.put("sortBy", jsonSortArray);
		}

		String responseJson = HttpsUtil.doPost(webCall, restUrl, this.port, queryData.toString(), this.id, this.password);

		//주의: 2가지 케이스로 오류 리턴을 확인 할 수 있다.
		// 1. Error Return: {"message":"...","status":"failed"}
		// 2. Normal Return with Data: [{"timestamp":..., "tableName":"...", "values":{...}, "id":"..."}]
		if (responseJson.trim().startsWith("{")) {
			JSONObject jsonObject = new JSONObject(responseJson);
			String message = jsonObject.getString("message");
			throw new Exception(message);
		}
		
		// REST API RESPONSE  
		ArrayList<Record> resultList = new ArrayList<Record>();
		JSONArray jsonArray = new JSONArray(responseJson);
		int length = jsonArray.length();
		for (int ii = 0; ii < length; ++ii) {
			if (jsonArray.isNull(ii)) {
				continue;
			}
			Record record = new Record();
			JSONObject jsonObject = jsonArray.getJSONObject(ii);
			record.setId((String) jsonObject.get("id"));
			record.setTableName((String) jsonObject.get("tableName"));
			record.setTimestamp((Long) jsonObject.get("timestamp"));
			
			JSONObject valueJsonObject = jsonObject.getJSONObject("values");
			ObjectMapper mapper = new ObjectMapper();
			HashMap<String, Object> dataHashMap = mapper.readValue(valueJsonObject.toString(), 
					new TypeReference<HashMap<String, Object>>() {});
			record.setDataHashMap(dataHashMap);
			
			record.setWelderId(dataHashMap.get("correlation_Welder_ID").toString());
			record.setBoxId(dataHashMap.get("correlation_Box_ID").toString());

			resultList.add(record);
		}

		return resultList;
	}
	
	/**
	 * 지정된 테이블에서 쿼리에 부합하는 레코드 개수를 반환한다.
	 * @param tableName  테이블명
	 * @param query      쿼리 필터링
	 * @return
	 * @throws Exception
	 */
	public long searcCountOnTable(String tableName, String query) throws Exception {
		return searcCountOnTable(tableName, query, null);
	}
	
	/**
	 * 지정된 테이블에서 쿼리에 부합하는 레코드 개수를 반환한다.
	 * @param tableName  테이블명
	 * @param query      쿼리 필터링
	 * @param sortList   Sort[] 객체 list
	 * @return
	 * @throws Exception
	 */
	public long searcCountOnTable(String tableName, String query, Sort[] sortList) throws Exception {
		
		// REST API  GET 파라미터 유효성 체크
		if (tableName == null || tableName.trim().length() == 0) {
			throw new Exception("tableName is null.");
		}
		if (query == null || query.trim().length() == 0) {
			throw new Exception("query is null.");
		}

		// REST API REQUEST
		String restUrl = this.httpUrl + "/analytics/search_count" ;

		JSONObject queryData = new JSONObject();
		queryData.put("tableName", tableName);
		queryData.put("query", query);

		if (sortList != null) {
			JSONArray jsonSortArray = new JSONArray();

			for (int ii = 0; ii < sortList.length; ++ii) {
				JSONObject jsonSort = new JSONObject();
				jsonSort.put("field", sortList[ii].getFieldName());
				jsonSort.put("sortType", sortList[ii].getSortType());
				jsonSortArray.put(jsonSort);
			}
			
			queryData.put("sortBy", jsonSortArray);
		}


		String responseJson = HttpsUtil.doPost(webCall, restUrl, this.port, queryData.toString(), this.id, this.password);

		//주의: 2가지 케이스로 오류 리턴을 확인 할 수 있다. 
		// 1. Error Return: {"message":"...","status":"failed"}
		// 2. Normal Return with Data: 100000
		if (responseJson.indexOf("failed") >= 0) {
			JSONObject jsonObject = new JSONObject(responseJson);
			String message = jsonObject.getString("message");
			throw new Exception(message);
		}

		long recordCount = Long.parseLong(responseJson);
		return recordCount;
	}

	/**
	 * DB의 삽입 된 데이터 화일의 인덱스 작업여부를 반환한다.
	 * @param tableName   테이블명
	 * @return
	 * @throws Exception
	 */
	public StatusMsg checkIndexedTable(String tableName) throws Exception {

		// REST API  GET 파라미터 유효성 체크
		if (tableName == null || tableName.trim().length() == 0) {
			throw new Exception("tableName is null.");
		}

		// REST API REQUEST
		String restUrl = this.httpUrl + "/analytics/indexing_done" + "?table=" + tableName;  // 전송
		String responseJson = HttpsUtil.doGet(webCall, restUrl, this.port, this.id, this.password);

		JSONObject jsonObject = new JSONObject(responseJson);
		String status = jsonObject.getString("status");
		String message = jsonObject.getString("message");
		StatusMsg statusMsg = new StatusMsg(status, message);

		return statusMsg;
	}

	/**
	 * DB의 삽입된 데이터 화일인덱스 작업을 삭제하고 결과를 리턴한다.
	 * @param tableName 테이블명
	 * @return
	 * @throws Exception
	 */
	public StatusMsg deleteIndexTable(String tableName) throws Exception {

		// REST API  GET 파라미터 유효성 체크
		if (tableName == null || tableName.trim().length() == 0) {
			throw new Exception("tableName is null.");
		}

		// REST API REQUEST
		String restUrl = this.httpUrl + "/analytics/tables/" + tableName + "/indexData";
		String responseJson = HttpsUtil.doDelete(webCall, restUrl, this.port, this.id, this.password);

		JSONObject jsonObject = new JSONObject(responseJson);

		String status = jsonObject.getString("status");
		String message = jsonObject.getString("message");
		StatusMsg statusMsg = new StatusMsg(status, message);

		return statusMsg;
	}

	/**
	 * 지정된 테이블명, 시작and끝 날짜사이의 인덱스 작업을 다시 수행한다. 
	 * @param tableName	  테이블명
	 * @param fromDate    시작시간
	 * @param toDate      종료시간
	 * @return
	 * @throws Exception
	 */
	public StatusMsg reindexTable(String tableName, String fromDate, String toDate) throws Exception {

		// REST API  GET 파라미터 유효성 체크
		if (tableName == null || tableName.trim().length() == 0) {
			throw new Exception("tableName is null.");
		}
		
		if ((fromDate == null || fromDate.trim().length() == 0) &&
			(toDate == null || toDate.trim().length() == 0)) {
			throw new Exception("both fromData & toDate is null.");
		}

		// REST API REQUEST
		String restUrl = this.httpUrl + "/analytics/tables/" + tableName
				   		+ "?" + StringUtil.getTimestamp(fromDate + ".000")
				   		+ "/" + StringUtil.getTimestamp(toDate + ".999");

		String responseJson = HttpsUtil.doPost(webCall, restUrl, this.port, null, this.id, this.password);

		JSONObject jsonObject = new JSONObject(responseJson);
		String status = jsonObject.getString("status");
		String message = jsonObject.getString("message");
		StatusMsg statusMsg = new StatusMsg(status, message);

		return statusMsg;
	}
	
	/**
	 * DB의 삽입된 데이터 화일인덱스 작업 시의 타임아웃 설정을 담당한다.
	 * @return
	 * @throws Exception
	 */
	public StatusMsg setIndexTimeout(long timeout) throws Exception {

		if (timeout <= 0) {
			throw new Exception("timeout is always above 1.");
		}

		// REST API REQUEST
		String restUrl = this.httpUrl + "/analytics/indexing_done" + "?" + "timeout=" + timeout;
		String responseJson = HttpsUtil.doGet(webCall, restUrl, this.port, this.id, this.password);

		JSONObject jsonObject = new JSONObject(responseJson);
		String status = jsonObject.getString("status");
		String message = jsonObject.getString("message");
		StatusMsg statusMsg = new StatusMsg(status, message);

		return statusMsg;
	}
	
	/**
	 * 테이블의 특정 필드를 입력받아 집계 결과를 리턴한다. 
	 * @param tableName 테이블명
	 * @param groupByField 특정 필드명
	 * @param aggregateFieldList AggregateField[] 객체 list
	 * @return
	 * @throws Exception
	 */
	public ArrayList<Record> calcAggregate(String tableName,
										   String groupByField, 
										   AggregateField[] aggregateFieldList) throws Exception {

		return calcAggregate(tableName, null, null, 0, groupByField, aggregateFieldList);
	}
	
	/**
	 * 테이블의 특정 필드를 입력받아 집계 결과를 리턴한다. 
	 * @param tableName 테이블명
	 * @param query 특정 필터
	 * @param groupByField 특정 필드명
	 * @param aggregateFieldList AggregateField[] 객체 list
	 * @return
	 * @throws Exception
	 */
	public ArrayList<Record> calcAggregate(String tableName, 
										   String query, 
										   String groupByField, 
										   AggregateField[] aggregateFieldList) throws Exception {

		return calcAggregate(tableName, query, null, 0, groupByField, aggregateFieldList);
	}

	/**
	 * 테이블의 특정 필드를 입력받아 집계 결과를 리턴한다. 
	 * @param tableName 테이블명
	 * @param query 특정 필터
	 * @param parentPathList path 들 list
	 * @param aggregateLevel 집계 레벨
	 * @param groupByField 특정 필드명
	 * @param aggregateFieldList AggregateField[] 객체 list
	 * @return
	 * @throws Exception
	 */
	public ArrayList<Record> calcAggregate(String tableName, 
										   String query, 
										   String[] parentPathList,
										   int aggregateLevel,
										   String groupByField, 
										   AggregateField[] aggregateFieldList) throws Exception {
		
		// REST API  GET 파라미터 유효성 체크
		if (tableName == null || tableName.trim().length() == 0) {
			throw new Exception("tableName is null.");
		}
		if (groupByField == null ||groupByField.trim().length() == 0) {
			throw new Exception("groupByField is null.");
		}
		if (aggregateFieldList == null || aggregateFieldList.length == 0) {
			throw new Exception("aggregateFieldList is null or length is 0.");
		}
		
		// REST API REQUEST
		String restUrl = this.httpUrl + "/analytics/aggregates" ;

		JSONObject queryData = new JSONObject();
		queryData.put("tableName", tableName);
		if (query != null) {
			queryData.put("query", query);
		}
		
		JSONArray jsonParentPathArray = new JSONArray();
		if (parentPathList != null) {
			for (int ii = 0; ii < parentPathList.length; ++ii) {
				jsonParentPathArray.put(parentPathList[ii]);
			}
		}
		queryData.put("parentPath", jsonParentPathArray);
		queryData.put("aggregateLevel", aggregateLevel);
		
		queryData.put("groupByField", groupByField);

		if (aggregateFieldList != null) {
			JSONArray jsonFieldArray = new JSONArray();
			
			for (int ii = 0; ii < aggregateFieldList.length; ++ii) {
				JSONObject jsonField = new JSONObject();
				jsonField.put("fieldName", aggregateFieldList[ii].getFieldName());
				jsonField.put("aggregate", aggregateFieldList[ii].getAggregate());
				jsonField.put("alias", aggregateFieldList[ii].getAlias());
				jsonFieldArray.put(jsonField);
			}
			
			queryData.put("aggregateFields", jsonFieldArray);
		}

		String responseJson = HttpsUtil.doPost(webCall, restUrl, this.port, queryData.toString(), this.id, this.password);

		//주의: 오류 리턴을 확인 할 수 있다.
		//1. Error Return: {"message":"...","status":"failed"}
		if (responseJson.trim().startsWith("{")) {
			JSONObject jsonObject = new JSONObject(responseJson);
			String message = jsonObject.getString("message");
			throw new Exception(message);
		}

		// REST API RESPONSE  
		ArrayList<Record> resultList = new ArrayList<Record>();
		JSONArray jsonArray = new JSONArray(responseJson);
		int length = jsonArray.length();
		for (int ii = 0; ii < length; ++ii) {
			if (jsonArray.isNull(ii)) {
				continue;
			}
			Record record = new Record();
			JSONObject jsonObject = jsonArray.getJSONObject(ii);
			record.setTableName((String) jsonObject.get("tableName"));
			record.setTimestamp((Long) jsonObject.get("timestamp"));
			
			JSONObject valueJsonObject = jsonObject.getJSONObject("values");
			ObjectMapper mapper = new ObjectMapper();
			HashMap<String, Object> dataHashMap = mapper.readValue(valueJsonObject.toString(), 
					new TypeReference<HashMap<String, Object>>() {});
			record.setDataHashMap(dataHashMap);
			
			record.setWelderId(dataHashMap.get("correlation_Welder_ID").toString());
			record.setBoxId(dataHashMap.get("correlation_Box_ID").toString());

			resultList.add(record);
		}

		return resultList;
	}
	
	public HashMap<String, Object> getCurVoltMinMax(String uiHttpUrl, String welderId, String boxId) throws Exception {
		// DAS UI 호출 URI
		String httpUri = uiHttpUrl + "/" + welderId + "/" + boxId;

		// HTTP REQUEST
		String responseJson = HttpUtil.doGet(httpUri);

		// REST API RESPONSE  
		ObjectMapper mapper = new ObjectMapper();
		HashMap<String, Object> dataHashMap = mapper.readValue(new JSONObject(responseJson).toString(), 
				new TypeReference<HashMap<String, Object>>() {});

		return dataHashMap;
	}
}
