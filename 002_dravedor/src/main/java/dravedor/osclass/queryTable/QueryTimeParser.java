/*
 * Turns short time strings typed by a user into HH:mm:ss text, using today's Calendar. parser
 * checks the input and routes it by form: t gives the current time, and colon-separated values are
 * normalised by getFormattedTime into six digits. Plain digit strings are sent by length to
 * helpers that set the hour, minute and second on the current Calendar, and timeStyle then formats
 * the result. One shared instance is handed out through getTimeParser.
 */
package dravedor.osclass.queryTable;

import dravedor.erp.framework.exception.ERPException;

import java.util.Calendar;

public class QueryTimeParser {
	private static QueryTimeParser instance = null;
	
	private QueryTimeParser() {}
	
	/**
	 * Creates the single instance on first use; synchronized so that concurrent first calls cannot
	 * create two.
	 */
	public static synchronized QueryTimeParser getTimeParser(){
		if(instance == null) instance = new QueryTimeParser();
		return instance;
	}
	
	public String parser(String value){
		//值为空抛出异常
		if("".equals(value.trim())){
			throw new ERPException("时间不允许为空！");
		}
		if("t".equals(value)){ //为t则获取当前时间
			return timeStyle(Calendar.getInstance());
		}
		
		int length = value.length();
		// Input must be one to six digits, or three groups of one or two digits joined by optional
		// colons; anything else throws.
		if(isNum(value)){
			if(value.indexOf(":") != -1){
				// For example 9:5 becomes 090500, which is read as 09:05:00.
				return convertToDateLenIs6(getFormattedTime(value));
			}else{
				if(length > 6)
					throw new ERPException(new StringBuilder("无法解析为合适的时间：")
												.append(value).toString());
			}
		}else{
			throw new ERPException(new StringBuilder("无法解析为合适的时间：")
											.append(value).toString());
		}
		
		// The digit count picks the form: one or two digits are an hour, three or four are hhmm,
		// and five or six are hhmmss; the helpers left-pad the shorter forms, so 930 reads as
		// 09:30:00.
		switch (length) {
			case 1:
				return convertToDateLenIs1(value);
			case 2:
				return convertToDateLenIs1(value);
			case 3:
				return convertToDateLenIs4(value);
			case 4:
				return convertToDateLenIs4(value);
			case 5:
				return convertToDateLenIs6(value);
			case 6:
				return convertToDateLenIs6(value);	
			default:
				return convertToDateLenIsNull();
		}
	}

	private boolean isNum(String value){
		String patternNum = "\\d{1,6}";
		String patternTime = "\\d{1,2}:?\\d{1,2}:?\\d{1,2}";
		//匹配数字
		if(value.matches(patternNum) || value.matches(patternTime)){
			return true;
		}else{
			return false;
		}
	}
	
	private String convertToDateLenIsNull(){
		Calendar toTime = Calendar.getInstance();

		String timeStr = timeStyle(toTime);
		return timeStr;
	}
	
	
	private String convertToDateLenIs1(String value){
		Calendar toTime = Calendar.getInstance();
		
		int date = Integer.parseInt(value);
		// Hours outside 0 to 23 fall back to 0, so 25 gives 00:00:00.
		if(date <= 23 && date  >=0) toTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(value));
		else toTime.set(Calendar.HOUR_OF_DAY, 0);
		//秒和分恒为零
		toTime.set(Calendar.SECOND, 0);
		toTime.set(Calendar.MINUTE, 0);
		String timeStr = timeStyle(toTime);
		return timeStr;
	}
	
	
	private String convertToDateLenIs4(String value){
		Calendar toTime = Calendar.getInstance();
		// Adding the int 0 to a string concatenates, which gives the value a leading zero digit.
		if(value.length() == 3) value = 0 + value;
		
		int hour = Integer.parseInt(value.substring(0, 2));
		int minute = Integer.parseInt(value.substring(2, 4));
		if(hour <= 23 && hour >= 0) toTime.set(Calendar.HOUR_OF_DAY, hour);
		else toTime.set(Calendar.HOUR_OF_DAY, 0);
		// Minutes outside 0 to 58 are set to 59.
		if(minute < 59 && minute >= 0) toTime.set(Calendar.MINUTE, minute);
		else toTime.set(Calendar.MINUTE, 59);
		//秒恒为零
		toTime.set(Calendar.SECOND, 0);
		String timeStr = timeStyle(toTime);
		return timeStr;
	}

	
	private String convertToDateLenIs6(String value){
		Calendar toTime = Calendar.getInstance();
		if(value.length() == 5) value = 0 + value;
		int hour = Integer.parseInt(value.substring(0, 2));
		int minute = Integer.parseInt(value.substring(2, 4));
		int second = Integer.parseInt(value.substring(4, 6));
		if(hour <= 23 && hour >= 0) toTime.set(Calendar.HOUR_OF_DAY, hour);
		else toTime.set(Calendar.HOUR_OF_DAY, 0);
		// Seconds outside 0 to 58 are set to 59, as are minutes below.
		if(second < 59 && second >= 0) toTime.set(Calendar.SECOND, second);
		else toTime.set(Calendar.SECOND, 59);
		if(minute < 59 && minute >= 0) toTime.set(Calendar.MINUTE, minute);
		else toTime.set(Calendar.MINUTE, 59);
		String timeStr = timeStyle(toTime);
		return timeStr;
	}
	
	/**
	 * Pads each part to two digits, so hour 9, minute 5 and second 0 give 09:05:00.
	 */
	private String timeStyle(Calendar time){
		String content = "";
		String hour = String.valueOf(time.get(Calendar.HOUR_OF_DAY));
		String second = String.valueOf(time.get(Calendar.SECOND));
		String minute = String.valueOf(time.get(Calendar.MINUTE));
		if(hour.length() == 1){
			content = content.concat(new StringBuilder("0").append(hour).append(":").toString());
		}else{
			content = content.concat(new StringBuilder(hour).append(":").toString());
		}
		
		if(minute.length() == 1){
			content = content.concat(new StringBuilder("0").append(minute).append(":").toString());
		}else{
			content = content.concat(new StringBuilder(minute).append(":").toString());
		}
		
		if(second.length() == 1){
			content = content.concat(new StringBuilder("0").append(second).toString());
		}else{
			content = content.concat(second);
		}
		return content;
	}
	
	/**
	 * Splits on colons and pads each part to two digits, with a missing seconds part counted as 0;
	 * at least one colon is needed, because the minutes come from the second part.
	 */
	private String getFormattedTime(String value){
		String hour = "";
		String min = "";
		String	second = "";
		String[] array = value.split(":");
		hour = array[0];
		min = array[1];
		second = array.length > 2 ? array[2] : "0";
		
		if(hour.length() == 1){
			hour = new StringBuilder("0").append(hour).toString(); 
		}
		if(min.length() == 1){
			min = new StringBuilder("0").append(min).toString(); 
		}
		if(second.length() == 1){
			second = new StringBuilder("0").append(second).toString(); 
		}
		return new StringBuilder(hour).append(min).append(second).toString();		
	}
	
}
