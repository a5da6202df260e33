/*
 * Pairs the text of an SQL statement with its named parameters; a null map leaves the field's
 * empty HashMap in place, so getQueryParams never returns null.
 */
package dravedor.osclass.queryTable;

import java.util.HashMap;
import java.util.Map;

public class SQLQueryObject {
	private String sql;
	private Map<String,Object> params =new HashMap<String,Object>();
	
	public SQLQueryObject(String sql,Map<String,Object> params) {
		this.sql = sql;
		if(params!=null)
		{  
			this.params = params;
		}
	}
	public String getQueryStatement() {
		return sql;
	}
	public Map<String,Object> getQueryParams() {
		return params;
	}
}
