package kr.valvodex.api.common;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 스트링 연산 유틸
 *
 */
public class StringUtil {
	/**
	 * 날짜 스트링을 long 타입의 스트링 형태로 반환한다.
	 * @param strDate  (유형: yyyyMMddHHmmss.SSS)
	 * @return
	 * @throws Exception
	 */
	public static String getTimestamp(String strDate) throws Exception {

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss.SSS");
		Date date = dateFormat.parse(strDate);

		return String.valueOf(date.getTime());
	}
	
	/**
	 *   날짜 스트링을 timestamp로 변환
	 * @param strDate
	 * @return
	 * @throws Exception
	 */
	public static String convertToTimestamp(String strDate) throws Exception {

		String newStrDate = null;
		if (strDate.length() == 8) {
			newStrDate = strDate + "000000.000";
		} else if (strDate.length() == 14) {
			newStrDate = strDate + ".000";
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss.SSS");
		Date date = dateFormat.parse(newStrDate);

		return String.valueOf(date.getTime());
	}
}
