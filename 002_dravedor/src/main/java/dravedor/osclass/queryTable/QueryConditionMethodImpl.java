/*
 * Static helpers that WHERE-condition values can call by name. The date helpers return
 * SysDateHelper results as text, the user helpers read the current UserSession, and concat joins
 * two strings. The manager discovers these through the registered QueryConditionMethod
 * implementation, so each one takes and returns strings only.
 */
package dravedor.osclass.queryTable;

import dravedor.erp.framework.security.UserSession;
import dravedor.erp.gotmodel.util.SysDateHelper;

import java.sql.Date;
import java.util.List;

/**
 * @Description: 设计器-表单设计-查询字段配置 Where值函数所用接口实现类
 * 
 */
public class QueryConditionMethodImpl implements QueryConditionMethod {

    /**
     * @Description: 返回系统当日日期
     */
    public static String today() {
        return SysDateHelper.today().toString();
    }
    
    /**
     * @Description: 返回空日期
     */
    public static String dateNull() {
    	return SysDateHelper.dateNull().toString();
    }
    
    /**
     * @Description: 返回日期的月初日期
     */
    public static String beginMth(String baseDate) {
    	// baseDate must use the yyyy-mm-dd form that java.sql.Date.valueOf accepts, otherwise it
    	// throws IllegalArgumentException; the same holds for the other month and year helpers.
    	return SysDateHelper.beginMth(Date.valueOf(baseDate)).toString();
    }
    
    
    /**
     * @Description: 返回日期的月末日期
     */
    public static String endMth(String baseDate) {
    	return SysDateHelper.endMth(Date.valueOf(baseDate)).toString();
    }
    
    /**
     * @Description: 返回日期的年初日期
     */
    public static String beginYear(String baseDate) {
    	return SysDateHelper.beginYear(Date.valueOf(baseDate)).toString();
    }
          
    /**
     * @Description: 返回日期的年末日期
     */
    public static String endYear(String baseDate) {
    	return SysDateHelper.endYear(Date.valueOf(baseDate)).toString();
    }
    
    /**
     * @Description: 返回当前用户
     */
    public static String currentUser() {
    	return UserSession.current().getUserId();
    }

	/**
     * @Description: 返回当前用户所在组集合
     */
    public static String currentUserGroup() {
    	// Group ids are first joined with commas and then quoted by addQuotes, so groups g1 and g2
    	// give 'g1','g2', and no groups give an empty string.
    	List<String> list = UserSession.current().getUserGroups();
    	
    	StringBuilder tmp = null;
    	for (String t:list) {
    		if (tmp == null) {
    			tmp = new StringBuilder(t);
    		}
    		else {
    			tmp.append(",").append(t);
    		}
    	}
    		
    	return addQuotes(tmp == null ? null : tmp.toString());  
    }

	/**
	 * @Description: 字符串连接
	 */
	public static String concat(String left, String right) {
		// A null on either side yields an empty string rather than a partial result.
		if (left == null || right == null) {
			return "";
		}
		return left.concat(right);
	}
    
    private static String addQuotes(String input) {
    	// Null and empty input both return an empty string, not a pair of bare quotes.
    	if (input ==null || "".equals(input)) {    		
    		return "";
    	}
    	String[] parts = input.split(",");
    	StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
        	if (builder.length() == 0) {
        		builder.append("'").append(parts[i]).append("'");
        	} else {
        		builder.append(",").append("'").append(parts[i]).append("'");
        	}
        }
        return builder.toString();
    }
}
