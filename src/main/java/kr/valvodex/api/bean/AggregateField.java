package kr.valvodex.api.bean;

/**
 * 집계 필드 정보 (필드명, 집계 함수, 결과 별칭)
 *
 */
public class AggregateField {
	private String fieldName;
	private String aggregate; // MAX, MIN, AVG, SUM, COUNT
	private String alias;

	public AggregateField(String fieldName, String aggregate, String alias) {
		this.fieldName = fieldName;
		this.aggregate = aggregate;
		this.alias = alias;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getAggregate() {
		return aggregate;
	}

	public String getAlias() {
		return alias;
	}
}
