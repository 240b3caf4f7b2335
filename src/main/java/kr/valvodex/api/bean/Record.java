/*
 * Mutable holder for one record returned by table retrieval, search or aggregation: id, table
 * name, timestamp, welder and box ids, plus a map of the other field values keyed by field name.
 * Each value is set through its setter and read back as stored.
 */
package kr.valvodex.api.bean;

import java.util.HashMap;

/**
 * 테이블 레코드 (검색, 조회, 집계 결과)
 *
 */
public class Record {
	private String id;
	private String tableName;
	private Long timestamp;
	/**
	 * The setter keeps the caller's map itself rather than a copy, so later changes to that map
	 * show through this getter.
	 */
	private HashMap<String, Object> dataHashMap;
	private String welderId;
	private String boxId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	public HashMap<String, Object> getDataHashMap() {
		return dataHashMap;
	}

	public void setDataHashMap(HashMap<String, Object> dataHashMap) {
		this.dataHashMap = dataHashMap;
	}

	public String getWelderId() {
		return welderId;
	}

	public void setWelderId(String welderId) {
		this.welderId = welderId;
	}

	public String getBoxId() {
		return boxId;
	}

	public void setBoxId(String boxId) {
		this.boxId = boxId;
	}

	@Override
	public String toString() {
		return "Record [id=" + id + ", tableName=" + tableName + ", timestamp=" + timestamp + ", welderId=" + welderId
				+ ", boxId=" + boxId + ", dataHashMap=" + dataHashMap + "]";
	}
}
