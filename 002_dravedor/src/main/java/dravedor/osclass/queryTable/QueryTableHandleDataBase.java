/*
 * Walks a QueryTable tree (a table plus its nested join tables) depth-first to describe its tables
 * and to build pivot queries from it. getQueryTableTables and getQueryParams flatten the tree into
 * doMainTables, one JSON entry per table, and getQueryTableDoMain finds a domain by following
 * direct tables. pivotQueryTable copies the query and clears the copies' columns. It then rebuilds
 * them from the index and value field ids in the options, looking fields up in allQueryFiled,
 * which is collected from the original. The instance fields are appended to and never cleared, so
 * one instance gathers results from every call made on it.
 */
package dravedor.osclass.queryTable;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.StringHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.map.HashedMap;

public class QueryTableHandleDataBase {
	private Logger log = Logger.getLogger(QueryTableHandleDataBase.class);
	/**
	 * Receives one JSON object per table visited by getQueryParams, in depth-first order; nothing
	 * in this class clears it.
	 */
	public JSONArray doMainTables = new JSONArray();
	/**
	 * Filled by getAllQueryItem with the original query's fields; addSelectItemIndex searches it
	 * to restore index columns on the stripped copies.
	 */
	public JSONArray allQueryFiled = new JSONArray();
	/**
	 * Set by getQueryTableDoMain to the doMain of the first non-direct table it reaches.
	 */
	public String doMain = "";
	
	/**
	 * Takes the doMain of the first non-direct table that getQueryParams visits while this is
	 * blank, then keeps that value for later tables.
	 */
	public String mainDoMain = "";
	
	/**
	 * Fills doMainTables from the tree and returns that shared list, so on a reused instance the
	 * list also holds entries from earlier calls.
	 */
	public JSONArray getQueryTableTables(QueryTable queryTable) {
		if(queryTable==null) return null;
		getQueryParams(queryTable);
		return doMainTables;
	}
	
	public void getQueryParams(QueryTable queryTable) {
		JSONObject obj = new JSONObject();
		obj.put("doMain",queryTable.getDoMain());
		// The assignment inside the ternary runs only for the first non-direct table while
		// mainDoMain is blank; direct tables visited before it record the blank value, and later
		// tables record the stored one.
		obj.put("mainDoMain",
				(StringHelper.isBlank(mainDoMain)&&queryTable.isDirect()==false)?
						mainDoMain = queryTable.getDoMain():mainDoMain
		);
		obj.put("tableName", getDBTableName(queryTable.getTableName()));
		obj.put("isDirect", queryTable.isDirect());
		doMainTables.add(obj);
		List<QueryTable> queryJoins =queryTable.getQueryJoins();
		
		// Recursing here makes the order depth-first: a table first, then each join subtree in
		// list order.
		for(QueryTable queryTable2:queryJoins) {
			getQueryParams(queryTable2);
		}
	}
	
	/**
	 * Turns a dotted entity name into a table name: the part before the last dot has its dots
	 * replaced by underscores and is joined to the simple name with a dollar sign, so a.b.Customer
	 * becomes a_b$Customer; a name without a dot comes back unchanged.
	 */
	private String getDBTableName(String entityName) {
		String retValue = entityName;
		
		if(entityName.contains(".")){
			String solutionName = entityName.substring(0,entityName.lastIndexOf("."));
			String simpleEntityName = entityName.substring(entityName.lastIndexOf(".")+1);
			retValue = new StringBuilder().append(solutionName.replace(".", "_")).append("$").append(simpleEntityName).toString();
		}
		
		return retValue;
	}
	
	//转换成透视语句
	public Map<String,List<QueryTable>> pivotQueryTable(QueryTable queryTable,JSONObject opts) {
		// The result holds either the key queryTable (when there are no options) or the keys
		// rowKeys and rowTotals; each value is a list of queries.
		Map<String, List<QueryTable>> map = new HashedMap<String, List<QueryTable>>();
		//opts为空则直接返回原查询
		if(opts == null ) {
		
			List<QueryTable> queryTabless = new ArrayList<QueryTable>();
			queryTabless.add(queryTable);
			map.put("queryTable", queryTabless);
			return map;
		}
		
		List<QueryTable> rowkeysqueryTables = new ArrayList<QueryTable>();
		List<QueryTable> rowTotalsqueryTables = new ArrayList<QueryTable>();
		
		//第一条语句copy
		QueryTable QueryTableRowKeys = queryTable.copy();
		//第二个语句copy
		QueryTable QueryTableRowTotals = queryTable.copy();
		// Must run before the copies are stripped and before addSelectItemIndex, which looks up
		// field metadata only in allQueryFiled.
		getAllQueryItem(queryTable);
		//去除所有的查询列
		removeQueryItem(QueryTableRowKeys);
		removeQueryItem(QueryTableRowTotals);
		//重新构造查询
		
		JSONArray values = opts.getJSONArray("values");
		JSONArray indexs = opts.getJSONArray("indexs");
		
		
		//首先构造首行语句
		for(Object object : indexs) {
			JSONObject value = (JSONObject) object;
			// Each id has the form alias.field and is split at its last dot, so T1.orderDate gives
			// alias T1 and field orderDate; an id without a dot makes substring throw.
			String aliasName = value.get("id").toString().substring(0, value.get("id").toString().lastIndexOf("."));
			String filedName = value.get("id").toString().substring(value.get("id").toString().lastIndexOf(".")+1) ;
			addSelectItemIndex(QueryTableRowKeys,aliasName,filedName, "");
		}
		//去除首行重复行
		addGroupByItemIndex(QueryTableRowKeys);
		rowkeysqueryTables.add(QueryTableRowKeys);
		map.put("rowKeys", rowkeysqueryTables);
		
		//创建首行分组组合
		List<List<JSONObject>> twos = new ArrayList<List<JSONObject>>();
		// Builds every leading prefix of indexs: for indexs [a, b, c] the lists are [a], [a, b]
		// and [a, b, c], giving one subtotal query per list.
		for(int i =0 ;i< indexs.size();i++) {
			List<JSONObject> ones = new ArrayList<JSONObject>();
			for(int j =0 ;j<=i;j++) {
				ones.add((JSONObject)indexs.getJSONObject(j));
			}
			twos.add(ones);
		}
		
		for(List<JSONObject> list:twos) {
			//加入上述设计好的首行分组条件
			QueryTable QueryTableRowTotal = QueryTableRowTotals.copy();
			for(JSONObject value:list) {
				String aliasName = value.get("id").toString().substring(0, value.get("id").toString().lastIndexOf("."));
				String filedName = value.get("id").toString().substring(value.get("id").toString().lastIndexOf(".")+1) ;
				addSelectItemIndex(QueryTableRowTotal,aliasName,filedName, "");
			}
			//基于首行分组设计values取总
			for(Object object : values) {
				JSONObject value = (JSONObject)object;
				String aliasName = value.get("id").toString().substring(0, value.get("id").toString().lastIndexOf("."));
				String filedName = value.get("id").toString().substring(value.get("id").toString().lastIndexOf(".")+1) ;
				
				String aggtype = value.getString("aggtype");
				// The alias is built from the raw aggtype and field name before aggtypeTo wraps
				// the field.
				String fieldAliasName = new StringBuilder().append(aggtype).append(filedName).toString();
				filedName = this.aggtypeTo(aggtype, filedName);
				addSelectItemAgg(QueryTableRowTotal,aliasName,filedName,fieldAliasName);
			}
			// Only fields with a non-blank refInnerId become group-by items, so the aggregate
			// columns, which are added with an empty one, stay out of the grouping.
			addGroupByItemIndex(QueryTableRowTotal);
			rowTotalsqueryTables.add(QueryTableRowTotal);
		}
		map.put("rowTotals", rowTotalsqueryTables);
		return map;
	}
	
	//去除所有的查询列
	private void removeQueryItem(QueryTable queryTable) {
		// Replaces the list rather than clearing it, then repeats for each join table, leaving the
		// whole tree without select columns.
		List<QueryField> list = new ArrayList<QueryField>();
		queryTable.setQueryFields(list);
		if(!queryTable.getQueryJoins().isEmpty()) {
					
			List<QueryTable> queryJoins =queryTable.getQueryJoins();
			for(QueryTable queryTable2:queryJoins) {
				removeQueryItem(queryTable2);
			}
		}
	}
	//获取查询集合
	private void getAllQueryItem(QueryTable queryTable) {
		List<QueryField> queryFields = queryTable.getQueryFields();
		for(QueryField queryField:queryFields) {
			allQueryFiled.add(queryField);
		}
		if(!queryTable.getQueryJoins().isEmpty()) {
					
			List<QueryTable> queryJoins =queryTable.getQueryJoins();
			for(QueryTable queryTable2:queryJoins) {
				getAllQueryItem(queryTable2);
			}
		}
	}
	
	private void addSelectItemIndex(QueryTable queryTable,String aliseName,String fieldName,String fieldAliasName) {
		// The field is added to every table in the tree whose alias or table name equals the id's
		// prefix.
		if(queryTable.getAliasName().equals(aliseName)||queryTable.getTableName().equals(aliseName)) {
			for(Object object : this.allQueryFiled) {
				QueryField file = (QueryField)object;
				// Stored names are compared with their first letter lowercased, so OrderDate
				// matches the id field orderDate; only the first match is added.
				String lowname = file.getFieldName().substring(0, 1).toLowerCase()+file.getFieldName().substring(1);
				if(lowname.equals(fieldName)) {
					// Keeps the original field's refInnerId, which is what lets
					// addGroupByItemIndex group by this column.
					queryTable.addQueryField(file.getFieldName(), "", fieldAliasName, queryTable.getTableId(),file.getRefInnerId(),"dravedor.erp.gotmodel.sqlquery.QueryField");
					break;
				}
			}
		}
		if(!queryTable.getQueryJoins().isEmpty()) {
					
			List<QueryTable> queryJoins =queryTable.getQueryJoins();
			for(QueryTable queryTable2:queryJoins) {
				addSelectItemIndex(queryTable2,aliseName,fieldName,fieldAliasName);
			}
		}
	}
	
	
	private void addSelectItemAgg(QueryTable queryTable,String aliseName,String fieldName,String fieldAliasName) {
		if(queryTable.getAliasName().equals(aliseName)||queryTable.getTableName().equals(aliseName)) {
			// The aggregate text is stored as an Expression field with an empty refInnerId.
			queryTable.addQueryField(fieldName, "Expression", fieldAliasName, queryTable.getTableId(),"","dravedor.erp.gotmodel.sqlquery.QueryField");
		}
		if(!queryTable.getQueryJoins().isEmpty()) {
					
			List<QueryTable> queryJoins =queryTable.getQueryJoins();
			for(QueryTable queryTable2:queryJoins) {
				addSelectItemAgg(queryTable2,aliseName,fieldName,fieldAliasName);
			}
		}
	}
	
	private void addGroupByItemIndex(QueryTable queryTable) {
		List<QueryField> queryFields = queryTable.getQueryFields();
		for(QueryField queryField:queryFields) {
			if(StringHelper.isNotBlank(queryField.getRefInnerId())) {
				queryTable.findOrCreateGroupByItem(queryField.getFieldName());
			}
			
		}
		if(!queryTable.getQueryJoins().isEmpty()) {
					
			List<QueryTable> queryJoins =queryTable.getQueryJoins();
			for(QueryTable queryTable2:queryJoins) {
				addGroupByItemIndex(queryTable2);
			}
		}
	}
	
	
	/**
	 * Wraps the field in count, sum, max or min, depending on which of the four aggtype labels is
	 * given, for example sum(amount); any other label returns the field unchanged.
	 */
	private String aggtypeTo(String aggtype,String filed) {
		if("计数".equals(aggtype)) {
			return new StringBuilder().append("count(").append(filed).append(")").toString();
		}
		if("合计".equals(aggtype)) {
			return new StringBuilder().append("sum(").append(filed).append(")").toString();
		}
		if("最大值".equals(aggtype)) {
			return new StringBuilder().append("max(").append(filed).append(")").toString();
		}
		if("最小值".equals(aggtype)) {
			return new StringBuilder().append("min(").append(filed).append(")").toString();
		}
		else {
			return filed;
		}
	}
	
	private String aggtypeAliseName(String aggtype,String filed) {
		if("计数".equals(aggtype)) {
			return "count";
		}
		if("合计".equals(aggtype)) {
			return "sum";
		}
		if("最大值".equals(aggtype)) {
			return "max";
		}
		if("最小值".equals(aggtype)) {
			return "min";
		}
		else {
			return filed;
		}
	}
	
	
	
	/**
	 * 沿直连表的第一个连接向下查找，取第一个非直连表的doMain
	 * @param queryTable
	 * */
	public void getQueryTableDoMain(dravedor.osclass.queryTable.QueryTable queryTable) {
		// A direct table is passed over: because of the break, only its first join is followed,
		// and a direct table without joins leaves doMain unchanged.
		if(queryTable.isDirect()) {
			//得到左表
			List<QueryTable>queryJoins = queryTable.getQueryJoins();
			for(QueryTable queryTable2:queryJoins) {
				getQueryTableDoMain(queryTable2);
				break;
			}
		}else {
			doMain = queryTable.getDoMain();
		}
	}	
}
