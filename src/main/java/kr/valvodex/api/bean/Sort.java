package kr.valvodex.api.bean;

/**
 * 정렬 정보 (필드명, 정렬 유형)
 *
 */
public class Sort {
	private String fieldName;
	private String sortType; // ASC, DESC

	public Sort(String fieldName, String sortType) {
		this.fieldName = fieldName;
		this.sortType = sortType;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getSortType() {
		return sortType;
	}
}
