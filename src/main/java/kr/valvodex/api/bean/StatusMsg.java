/*
 * Immutable status and message pair from a REST call; callers test the status text, such as
 * "success" or "failed", and toString prints both.
 */
package kr.valvodex.api.bean;

/**
 * REST API 의 상태 응답 (상태, 메시지)
 *
 */
public class StatusMsg {
	private String status;
	private String message;

	public StatusMsg(String status, String message) {
		this.status = status;
		this.message = message;
	}

	public String getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "StatusMsg [status=" + status + ", message=" + message + "]";
	}
}
