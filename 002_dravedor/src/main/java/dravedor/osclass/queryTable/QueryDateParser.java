/*
 * Turns a short typed date into a year-month-day string, filling in whatever is left out from the
 * current date. parser handles the blank and today shortcuts, checks the characters with isInt,
 * and then either rewrites dashed input as eight digits or picks a converter by length. Each
 * shorter converter prepends digits of the current month or year and ends in convertToDateLenIs8,
 * which clamps the month and day and joins the parts with dashes. getDateParser hands out one
 * shared instance.
 */
package dravedor.osclass.queryTable;

import dravedor.erp.framework.exception.ERPException;

import java.util.Calendar;

public class QueryDateParser
{
	//Construction-method
	private QueryDateParser(){}

	private static QueryDateParser instance = null;
	public static synchronized QueryDateParser getDateParser(){
		if(instance == null) instance = new QueryDateParser();
		return instance;
	}

	//method
	public String parser(String str)
	{
		if(str.trim().equals("")) return "";
		if(str.trim().equals("''")) return "";
		// This comparison is not trimmed, so " t" goes on to isInt and is rejected.
		if(str.equals("t")||str.equals("0")) return dateStyle(Calendar.getInstance());
		int strSiz = str.length();
		if(!isInt(str)) throw new ERPException("无法解析为合适的日期："+str);
		// For "24-3-5", the year takes the first two digits of the current year and the month and
		// day are padded to 03 and 05, which gives eight digits.
		if(str.indexOf("-")!=-1) return convertToDateLenIs8(returnFormDate(str));
		if(strSiz>8) throw new ERPException("无法解析为合适的日期："+str);
		// Shorter input is padded from today: one or two digits are a day of the current month,
		// three or four are a month and day in the current year, and five to seven digits borrow
		// the leading three, two or one digits of the current year.
		switch(strSiz)
		{
			case 1:
				return convertToDateLenIs1(str);
			case 2:
				return convertToDateLenIs2(str);
			case 3:
				return convertToDateLenIs3(str);
			case 4:
				return convertToDateLenIs4(str);
			case 5:
				return convertToDateLenIs5(str);
			case 6:
				return convertToDateLenIs6(str);
			case 7:
				return convertToDateLenIs7(str);
			case 8:
				return convertToDateLenIs8(str);
			default:
				throw new ERPException("无法解析为合适的日期："+str);
		}
	}
	
	private String dateStyle(Calendar curDate)
	{
		String year=String.valueOf(curDate.get(Calendar.YEAR));
		String month=String.valueOf(curDate.get(Calendar.MONTH)+1);
		String day=String.valueOf(curDate.get(Calendar.DAY_OF_MONTH));
		if(month.length()==1) month=("0"+month);
		if(day.length()==1) day=("0"+day);
		return (year+"-"+month+"-"+day);
	}
	
	private boolean isInt(String str)
	{
		String patternNum = "\\d{1,8}";
		String patternDate = "^\\d{1,4}-?\\d{1,2}-?\\d{1,2}$";
		if(!str.matches(patternNum)&&!str.matches(patternDate)) return false;
		return true;
	}
	
	private String returnFormDate(String str)
	{
		String [] datas = str.split("-");
		// Input with a single dash, such as "12-0305", can pass isInt but splits into two parts
		// and is rejected here.
		if(datas.length != 3) throw new ERPException("无法解析为合适的日期："+str);
		String year = getFullYear(datas[0]);
		String month = datas[1];
		String day = datas[2];
		if(month.length() == 1) month = "0"+month;
		if(day.length() == 1) day = "0"+day;
		return year+month+day;
	}
	private String getFullYear(String year)
	{
		String nowYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		nowYear = nowYear.substring(0, 4-year.length());
		return nowYear+year;
	}
	
	private String convertToDateLenIs1(String str)
	{
		return convertToDateLenIs2("0"+str);
	}
	private String convertToDateLenIs2(String str)
	{
		String month=String.valueOf(Calendar.getInstance().get(Calendar.MONTH)+1);
		if(month.length()==1) month=("0"+month);
		return convertToDateLenIs4(month+str);
	}
	private String convertToDateLenIs3(String str)
	{
		return convertToDateLenIs4("0"+str);
	}
	private String convertToDateLenIs4(String str)
	{
		String year=String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		return convertToDateLenIs8(year+str);
	}
	private String convertToDateLenIs5(String str)
	{
		String year=String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		return convertToDateLenIs8(year.substring(0,3)+str);
	}
	private String convertToDateLenIs6(String str)
	{
		String year=String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		return convertToDateLenIs8(year.substring(0,2)+str);
	}
	private String convertToDateLenIs7(String str)
	{
		String year=String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		return convertToDateLenIs8(year.substring(0,1)+str);
	}
	private String convertToDateLenIs8(String str)
	{
		String year=String.valueOf(returnYears(str));
		String month=str.substring(4,6);
		String day=str.substring(6,8);
		int dd=0;
		// A month outside 1 to 12 becomes 12, and a day out of range becomes the month's last day,
		// so month 02 day 30 in a non-leap year ends as day 28.
		if(Integer.parseInt(month)>12||Integer.parseInt(month)<1) month="12";
		dd=countDays(Integer.parseInt(month),Integer.parseInt(year));
		if(Integer.parseInt(day)>dd||Integer.parseInt(day)<1) day=String.valueOf(dd);
		return year+"-"+month+"-"+day;
	}
	private int returnYears(String str)
	{
		int strl=str.length();
		String here=dateStyle(Calendar.getInstance());
		String s="",s1="";
		// Callers in this class always pass eight characters, so case 8 applies and the year is
		// the first four digits.
		switch(strl)
		{
			case 5:
				s=str.substring(0,1);
				s1=here.substring(0,3);
				s1=s1.concat(s);
				return Integer.parseInt(s1);
			case 6:
				s=str.substring(0,2);
				s1=here.substring(0,2);
				s1=s1.concat(s);
				return Integer.parseInt(s1);
			case 7:
				s=str.substring(0,3);
				s1=here.substring(0,1);
				s1=s1.concat(s);
				return Integer.parseInt(s1);
			case 8:
				s=str.substring(0,4);
				return Integer.parseInt(s);
			default:
				return strl;
		}
	}
	
	private int countDays(int mo,int y)
	{
		// Entries are compared as integers, so the padded and unpadded spellings match the same
		// month.
		String[] longMonths={"01","03","05","07","08","10","12","1","3","5","7","8"};
		String[] shortMonths={"04","06","09","11","4","6","9"};
		for(int i=0;i<longMonths.length;i++)
		{
			if(mo==Integer.parseInt(longMonths[i])) return 31;
		}
		for(int i=0;i<shortMonths.length;i++)
		{
			if(mo==Integer.parseInt(shortMonths[i])) return 30;
		}
		if(mo==2)
		{
			if(y%400==0) return 29;
			if(y%4==0&&y%100!=0) return 29;
			return 28;
		}
		throw new ERPException("取得月份最末日期时出错："+y+"/"+mo);
	}
}
