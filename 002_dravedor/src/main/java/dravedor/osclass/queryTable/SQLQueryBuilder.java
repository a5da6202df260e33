/*
 * Turns a tree of QueryTable objects into one SQL SELECT string plus a map of named, typed
 * parameters. createSQLQueryObject makes a fresh builder, and resolveStatement walks the root
 * table. getWhereStatement then recurses into each joined table, so every table appends its piece
 * to the shared select, from, where, group by, having and order by buffers. At the end the buffers
 * are joined in SQL order. Each condition value is read through a small syntax (operators, #in,
 * ranges, wildcards, #not, parent references) and replaced by an :autoFlagN placeholder. Its type
 * and text are recorded so getQueryParams can build the parameter map. The buffers and the
 * placeholder counter only grow, so one builder serves one query.
 */
package dravedor.osclass.queryTable;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.gotmodel.datatype.DataTypeHelper;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Enum;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * 构建查询条件的SQL语句以及相应的条件参数
 */
public class SQLQueryBuilder{
	private static Logger log = Logger.getLogger(SQLQueryBuilder.class);
	
	/**
	 * Placeholder key such as ":autoFlag3" mapped to the formatted value text; filled only by
	 * getItemValue.
	 */
	private Map<String,String> whereFieldValues;
	/**
	 * Placeholder key mapped to the field type, which getQueryParams uses to pick the cast for the
	 * value under the same key.
	 */
	private Map<String,DravedorDataType> whereFieldTypes;
	/**
	 * Count of placeholders issued so far. Zero also means the two maps above have not been
	 * created yet.
	 */
	private int whereFlag;
	
	/**
	 * Each clause buffer stays null until some table adds to it; the first writer also writes the
	 * clause keyword, and later tables append with a separator.
	 */
	private StringBuffer sql; 
	private StringBuffer strSelect; 
	private StringBuffer strFrom; 
	private StringBuffer strWhere; 
	private StringBuffer strOrderBy;
	private StringBuffer strGroupBy;
	private StringBuffer strHaving;
	
	/**
	 * True only when both the requested domain and the root table's domain are non-blank; it turns
	 * on alias prefixes and qualified table names.
	 */
	private boolean hasDoMain;
	/**
	 * Domain of the table being resolved right now; handleDoMain updates it for each table in the
	 * tree before getDBTableName reads it.
	 */
	private String thisDoMain;
	private String mainDoMain;
	
	/**
	 * Database name read from the connection URL; set only when hasDoMain is true.
	 */
	private String mainDataBase;
	

	/**
	 * Returns null for a null table and throws when no table in the tree has a select field; every
	 * other clause is optional.
	 */
	public static SQLQueryObject createSQLQueryObject(QueryTable queryTable,String doMain){
		if(queryTable==null){
			return null;
		}
		
		final SQLQueryBuilder queryBuilder = new SQLQueryBuilder();
		queryBuilder.thisDoMain = queryTable.getDoMain();
		queryBuilder.mainDoMain = doMain;
		// The config file is read only in domain mode, so mainDataBase stays null otherwise and
		// getDBTableName never uses it then.
		if(StringHelper.isNotBlank(doMain)&&StringHelper.isNotBlank(queryTable.getDoMain())){
			queryBuilder.hasDoMain = true;
			queryBuilder.mainDataBase = queryBuilder.getMainDataBase();
		}else{
			queryBuilder.hasDoMain = false;
		}
		
		// The root is passed as both arguments: the first stays fixed through the recursion so
		// "#..(x)" references can climb to a parent, and the second is the table being handled.
		queryBuilder.resolveStatement(queryTable,queryTable);
		
		queryBuilder.sql = new StringBuffer(100);
		
		// Clauses are appended in the fixed SQL order SELECT, FROM, WHERE, GROUP BY, HAVING, ORDER
		// BY, whatever order the tables filled them in.
		if(queryBuilder.strSelect!=null){
			queryBuilder.sql.append(queryBuilder.strSelect);
		}else{
			throw new ERPException(ERPExceptionType.WARN, "no select");
		}
		if(queryBuilder.strFrom!=null){
			queryBuilder.sql.append(queryBuilder.strFrom);
		}
		if(queryBuilder.strWhere!=null){
			queryBuilder.sql.append(queryBuilder.strWhere);
		}
		if(queryBuilder.strGroupBy!=null){
			queryBuilder.sql.append(queryBuilder.strGroupBy);
		}
		if(queryBuilder.strHaving!=null){
			queryBuilder.sql.append(queryBuilder.strHaving);
		}
		if(queryBuilder.strOrderBy!=null){
			queryBuilder.sql.append(queryBuilder.strOrderBy);
		}
		// The parameter map is null when no condition produced a placeholder.
		return new SQLQueryObject(queryBuilder.sql.toString(), queryBuilder.getQueryParams());
	}
	
	/**
	 * Builds the parameter map from the two placeholder maps. Returns null when no placeholder was
	 * made.
	 */
	private Map<String,Object> getQueryParams(){
		if(this.whereFlag==0){
			return null;
		}
		
		final Map<String,Object> map = new HashMap<String,Object>();
		
		DravedorDataType type;
		for(String key:this.whereFieldTypes.keySet()){
			String value = this.whereFieldValues.get(key);
			// Removes one pair of outer quotes, because getFormattedValue wraps strings, dates and
			// times in single quotes, for example "'abc'" becomes "abc". A value that is only one
			// quote character is left as it is.
			if((!"'".equals(value)&&!"\"".equals(value))&&((value.startsWith("'")&&value.endsWith("'"))||
					(value.startsWith("\"")&&value.endsWith("\"")))){
				value = value.substring(1, value.length()-1);
			}
			
			try{
				Object result;
				type = this.whereFieldTypes.get(key);
				// The cast is chosen by the recorded field type; component and unknown types pass
				// the text through unchanged.
				if(DravedorDataType.TypeString.equals(type)){
					result = DataTypeHelper.castString(value);
				}else if(DravedorDataType.TypeLong.equals(type)){
					result = DataTypeHelper.castLong(value);
				}else if(DravedorDataType.TypeDecimal.equals(type)){
					result = DataTypeHelper.castDecimal(value);
				}else if(DravedorDataType.TypeDate.equals(type)){
					result = DataTypeHelper.castDate(value);
				}else if(DravedorDataType.TypeTime.equals(type)){
					result = DataTypeHelper.castTime(value);
				}else if(DravedorDataType.TypeBoolean.equals(type)){
					result = DataTypeHelper.castBoolean(value);
				}else if(DravedorDataType.TypeEnum.equals(type)){
					result = DataTypeHelper.castEnum(value);
				}else if(DravedorDataType.TypeComponent.equals(type)){
					result = value;
				}else{
					result = value;
				}
				// The key drops its leading colon, so ":autoFlag1" is stored as "autoFlag1".
				map.put(key.substring(1), result);
			}catch(Exception e){
				// A bad number is reported with the failing text, an ERPException passes through
				// unchanged, and any other exception is wrapped.
				if(e instanceof NumberFormatException){
					throw new ERPException("数值格式错误："+value);
				}else if(e instanceof ERPException){
					throw e;
				}
				throw new ERPException(e);
			}
		}
		
		return map;
	}
	
	
	/**
	 * The alias is fixed first because every clause builder reads it. getWhereStatement recurses
	 * into joined tables before this table's GROUP BY, HAVING and ORDER BY are added, so a child's
	 * ORDER BY items come before its parent's.
	 */
	private void resolveStatement(QueryTable rootQueryTable,QueryTable queryTable){
		handleDoMain(queryTable);
		
		getSelectStatement(queryTable);
		getFromStatement(queryTable);
		getWhereStatement(rootQueryTable,queryTable);
		getGroupByStatement(queryTable);
		getHavingStatement(queryTable);
		getOrderByStatement(queryTable);
	}
	
	/**
	 * Changes the QueryTable's own alias in domain mode: "g" plus the alias (or the table name
	 * when there is none) for the main domain, and "c" otherwise. For example a table "Order" with
	 * no alias becomes "gOrder". Resolving the same table twice would add the prefix twice.
	 */
	private void handleDoMain(QueryTable queryTable){
		//判断domain，改名tableName（当前domain用g和表名，连接domain用c和表名）
		this.thisDoMain = queryTable.getDoMain();
		if(this.hasDoMain){
			if(queryTable.getDoMain().equals(this.mainDoMain)){
				if(StringHelper.isBlank(queryTable.getAliasName())){
					queryTable.setAliasName("g"+queryTable.getTableName());
				}else{
					queryTable.setAliasName("g"+queryTable.getAliasName());
				}
			}else{
				if(StringHelper.isBlank(queryTable.getAliasName())){
					queryTable.setAliasName("c"+queryTable.getTableName());
				}else{
					queryTable.setAliasName("c"+queryTable.getAliasName());
				}
			}
		}
	}
	
	/**
	 * Field-type items are qualified with the table alias; any other type is written as a raw
	 * expression.
	 */
	private void getSelectStatement(QueryTable queryTable){
		// 生成Select语句块
		StringBuffer buffer= null;
		List<QueryField> queryFields = queryTable.getQueryFields();
		for(QueryField queryField:queryFields){
			if(buffer==null){
				buffer = new StringBuffer();
			}else{
				buffer.append(", ");
			}
			
			final String fieldName = queryField.getFieldName();
			String fieldAliasName = queryField.getFieldAliasName();
			// The default column alias is the field name with its first letter lowercased, so
			// "Amount" becomes "amount".
			if(StringUtils.isBlank(fieldAliasName)){
				fieldAliasName = StringHelper.lowerFirst(fieldName);
			}
			
			if("Field".equals(queryField.getType())){
				buffer.append(String.format("%s.%s AS %s", queryTable.getAliasName(), fieldName, fieldAliasName));
			}else{
				buffer.append(String.format("%s AS %s", fieldName, fieldAliasName));
			}
		}
		
		// A joined table's fields are appended after ", " to the SELECT that an earlier table
		// started.
		if(buffer!=null&&buffer.length()>0){
			if(this.strSelect==null){
				this.strSelect = new StringBuffer(40);
				this.strSelect.append("SELECT ");
			}else{
				strSelect.append(", ");
			}
			
			strSelect.append(buffer.toString());
		}
	}
	
	/**
	 * Exist and not-exist joins add nothing to FROM; getWhereStatement turns them into a subquery
	 * instead.
	 */
	private void getFromStatement(QueryTable queryTable){
		if(queryTable.getRelationJoinMode()==QueryRelationJoinMode.ExistJoin
				||queryTable.getRelationJoinMode()==QueryRelationJoinMode.NotExistJoin){
			return ;
		}
		if(this.strFrom==null){
			this.strFrom = new StringBuffer(40);
			this.strFrom.append(" FROM ");
		}
		
		// A table with no join mode is listed plainly. A joined table is written as "<join
		// keyword> table AS alias ON (relations)", with the ON text taken from
		// getJoinRelationStatement.
		if(queryTable.getRelationJoinMode()==null||queryTable.getRelationJoinMode()==QueryRelationJoinMode.None){
			this.strFrom.append(String.format(" %s AS %s",getDBTableName(queryTable.getTableName()),queryTable.getAliasName()));
		}else{
			final StringBuffer relationStatement = getJoinRelationStatement(queryTable);
			String fromFragment = String.format(" %s %s AS %s ON %s",
					queryTable.getRelationJoinMode().toKeyText(),getDBTableName(queryTable.getTableName()),queryTable.getAliasName(),relationStatement.toString());
			this.strFrom.append(fromFragment);
		}
	}
	
	
	/**
	 * Maps an entity name to a table name. For a dotted name the part before the last dot has its
	 * dots replaced with underscores and is joined to the simple name with "$", so
	 * "sales.core.Order" becomes "sales_core$Order".
	 */
	private String getDBTableName(String entityName){
		if(entityName.contains(".")){
			String solutionName = entityName.substring(0,entityName.lastIndexOf("."));
			String simpleEntityName = entityName.substring(entityName.lastIndexOf(".")+1);
			// In domain mode a table of the main domain is qualified with mainDataBase, and a
			// table of any other domain with a fixed schema prefix.
			if(this.hasDoMain&&this.thisDoMain.equals(this.mainDoMain)){
				return this.mainDataBase + "." + solutionName.replace(".", "_") + "$" + simpleEntityName;
			}else if(this.hasDoMain&&!this.thisDoMain.equals(this.mainDoMain)){
				return "gongqiconnect."+ solutionName.replace(".", "_") + "$" + simpleEntityName;
			}else{
				return solutionName.replace(".", "_") + "$" + simpleEntityName;
			}
		}else{
			if(this.hasDoMain&&this.thisDoMain.equals(this.mainDoMain)){
				return this.mainDataBase + "."+entityName;
			}else if(this.hasDoMain&&!this.thisDoMain.equals(this.mainDoMain)){
				return "gongqiconnect."+entityName;
			}else{
				return entityName;
			}
		}
	}
	
	/**
	 * Items with a blank value are skipped. Each remaining condition is wrapped in parentheses
	 * with its own bracket text inside, joined by the item's AND/OR, and the whole group is
	 * wrapped once more. Two items give "((t.a=:autoFlag1) AND (t.b=:autoFlag2))".
	 */
	private void getWhereStatement(QueryTable rootQueryTable,QueryTable queryTable){
		
		StringBuffer whereItemsBuffer = null;//whereItems
		for(QueryWhereItem item: queryTable.getQueryWhere()){
			if(StringUtils.isBlank(item.getValue())){
				continue;
			}
			final String whereCondition = getQueryConditionItem(rootQueryTable,queryTable,item,item.getValue());
			if(StringUtils.isNotBlank(whereCondition)){
				if(whereItemsBuffer==null){
					whereItemsBuffer = new StringBuffer(40);
				}else{
					whereItemsBuffer.append(" ").append(item.getAndOr().toString()).append(" ");
				}
				whereItemsBuffer.append("(");
				whereItemsBuffer.append(item.getLeftBracket().getBracketsText());
				whereItemsBuffer.append(whereCondition);
				whereItemsBuffer.append(item.getRightBracket().getBracketsText());
				whereItemsBuffer.append(")");
			}
		}
		
		if(whereItemsBuffer!=null){
			whereItemsBuffer.insert(0, "(");
			whereItemsBuffer.append(")");
		}
		
		// An exist join writes " EXISTS-keyword ( SELECT * FROM table AS alias WHERE (relations)
		// AND (conditions)" and leaves the parenthesis open. Its own joined tables are resolved
		// next, so their conditions land inside the subquery, and the parenthesis is closed after
		// them.
		if(queryTable.getRelationJoinMode()==QueryRelationJoinMode.ExistJoin
				||queryTable.getRelationJoinMode()==QueryRelationJoinMode.NotExistJoin){
			final StringBuffer relationBuffer = getJoinRelationStatement(queryTable);
			StringBuffer joinBuffer = new StringBuffer();
			
			joinBuffer.append(" ");
			joinBuffer.append(queryTable.getRelationJoinMode().toKeyText());
			joinBuffer.append(" ( ");
			
			joinBuffer.append("SELECT * FROM ");
			joinBuffer.append(getDBTableName(queryTable.getTableName()));
			joinBuffer.append(" AS ");
			joinBuffer.append(queryTable.getAliasName());
			
			joinBuffer.append(" WHERE ").append(relationBuffer);
			if(whereItemsBuffer!=null)
				joinBuffer.append(" AND ").append(whereItemsBuffer);
			if(this.strWhere==null){
				this.strWhere = new StringBuffer(40);
				this.strWhere.append(" WHERE ");
			}else{
				// Separate tables' condition groups are always joined with AND, whatever AND/OR
				// their first item carries.
				this.strWhere.append(" AND ");
			}
			this.strWhere.append(joinBuffer);
			if(queryTable.getQueryJoins()!=null&&!queryTable.getQueryJoins().isEmpty()){
				for(QueryTable joinQueryTable:queryTable.getQueryJoins()){
					//设置父属性
					if(queryTable==null){
						joinQueryTable.parentProperty=null;
					}else{
						joinQueryTable.parentProperty = new QueryParentProperty(queryTable);
					}
					// A child with this alias is not resolved, so it adds nothing to any clause.
					if("Auto_JoinParent".equals(joinQueryTable.getAliasName())){
						continue;
					}
					resolveStatement(rootQueryTable,joinQueryTable);
				}
			}
			this.strWhere.append(")");
		}else{
			if(whereItemsBuffer!=null){
				if(strWhere==null){
					strWhere = new StringBuffer(40);
					strWhere.append(" WHERE ");
				}else{
					strWhere.append(" AND ");
				}
				strWhere.append(whereItemsBuffer);
			}
			
			if(queryTable.getQueryJoins()!=null&&!queryTable.getQueryJoins().isEmpty()){
				for(QueryTable joinQueryTable:queryTable.getQueryJoins()){
					//设置父属性
					joinQueryTable.parentProperty = new QueryParentProperty(queryTable);
					resolveStatement(rootQueryTable,joinQueryTable);
				}
			}
		}
		
	}
	
	/**
	 * Splits the value on top-level commas and ORs the pieces, so "1,5" on Field "qty" gives
	 * "t.qty=:autoFlag1 OR t.qty=:autoFlag2". The branches are tested in order, so it matters
	 * which comes first. Two-character operators come before one-character ones, "!(a..b)" is seen
	 * as NOT BETWEEN before the generic "!(" NOT LIKE, and plain text falls through to equality.
	 */
	private String getQueryConditionItem(QueryTable rootQueryTable,QueryTable queryTable,QueryConditionItem conditionItem,String conditionValue){
		StringBuffer bufferCondition = null;
		
		String conditionName;
		if("Field".equals(conditionItem.getType())){
			conditionName = queryTable.getAliasName()+"."+conditionItem.fieldName;
		}else{
			conditionName = conditionItem.fieldName;
		}
		// Returns null when splitting yields no pieces; the where and having builders then skip
		// the item.
		conditionValue = conditionValue.trim();//去除两端空白
		final List<String> values = splitConditionValue(conditionValue);
		for(String value:values){
			if(bufferCondition==null){
				bufferCondition = new StringBuffer();
			}else{
				bufferCondition.append(" OR ");
			}
			
			value = value.trim();
			// "#not(...)" wraps whatever the inner text produces in "not(" and ")"; the closing
			// parenthesis is added after all the branches below.
			boolean startsWithNot = (value.startsWith("#not(")&&value.endsWith(")"));//是否以#not(开头，以)结尾
			if(startsWithNot){
				value = value.substring(5, value.length()-1);// #not(1,2,3) ->1,2,3
				bufferCondition.append("not(");
			}
			
			// ">=10" appends the name, then ">=", then a placeholder holding "10".
			if(value.startsWith("!=")||value.startsWith("<>")||value.startsWith(">=")||value.startsWith("<=")){
				bufferCondition.append(conditionName);
				bufferCondition.append(value.substring(0,2));
				bufferCondition.append(getItemValue(value.substring(2),conditionItem));
			}else if(value.startsWith(">")||value.startsWith("<")||value.startsWith("=")){
				bufferCondition.append(conditionName);
				bufferCondition.append(value.substring(0,1));
				bufferCondition.append(getItemValue(value.substring(1),conditionItem));
			}else if(value.equals("#null")){
				bufferCondition.append(conditionName);
				bufferCondition.append(" IS NULL");
			}else if(value.equals("#notNull")){
				bufferCondition.append(conditionName);
				bufferCondition.append(" IS NOT NULL");
			}else if(value.startsWith("#in(")&&value.endsWith(")")){//#in(1,2,3) value=#in(1,2,3)
				String inValueText = value.substring(4,value.length() - 1);//去掉#in( 和)
				if(StringUtils.isNotBlank(inValueText)){
					// The #in list is split on every comma, with no quote handling, and blank
					// entries are dropped. For example "#in(1,,2)" gives " name IN
					// (:autoFlag1,:autoFlag2)".
					String[] inValueArray = inValueText.split(",");
					if(inValueArray.length > 0){
						StringBuffer valueBuffer = new StringBuffer();
						for(String inValue : inValueArray){
							if(StringUtils.isNotBlank(inValue)){
								valueBuffer.append(getItemValue(inValue,conditionItem)).append(",");
							}
						}
						if(valueBuffer.length() > 0){
							bufferCondition.append(
									String.format(" %s IN (%s)", conditionName,valueBuffer.substring(0, valueBuffer.length() -1)));
						}
					}
				}else{
					log.warn(String.format("查询条件%s -> %s不符合查询规范，条件被忽略", conditionName, value));
				}
			}else if(value.startsWith("#notIn(")&&value.endsWith(")")){
				//#notIn(1,2,3) -> NOT IN
				String notInText = value.substring(7,value.length() - 1);
				if(StringUtils.isNotBlank(notInText)){
					String[] notInValueArray = notInText.split(",");
					if(notInValueArray.length > 0){
						StringBuffer valueBuffer = new StringBuffer();
						for(String notInValue : notInValueArray){
							if(StringUtils.isNotBlank(notInValue)){
								valueBuffer.append(getItemValue(notInValue,conditionItem)).append(",");
							}
						}
						if(valueBuffer.length() > 0){
							bufferCondition.append(
									String.format(" %s NOT IN (%s)", conditionName, valueBuffer.substring(0, valueBuffer.length() -1 )));
						}
					}
				}else{
					log.warn(String.format("查询条件%s -> %s不符合查询规范，条件被忽略", conditionName, value));
				}
			}else if(value.matches("^[\\w-][\\w-]*\\.?[\\u4e00-\\u9fa5]*[\\w-]*\\.\\.[\\w-]*\\.?[\\u4e00-\\u9fa5]*[\\w-]*[\\w-]$")){
				String startValue = value.substring(0,value.indexOf(".."));
				String endValue = value.substring(value.indexOf("..") + 2);
				if(StringUtils.isNotBlank(startValue) && StringUtils.isNotBlank(endValue)){
					final String fragment = String.format("(%s BETWEEN %s AND %s)", 
							conditionName,
							getItemValue(startValue,conditionItem),
							getItemValue(endValue,conditionItem));
					bufferCondition.append(fragment);
				}else{
					log.warn(String.format("查询条件%s -> %s不符合查询规范，条件被忽略", conditionName, value));
				}
			}else if(value.matches("^!\\([\\w-]*\\.?[\\u4e00-\\u9fa5]*[\\w-]*\\.\\.[\\w-]*\\.?[\\u4e00-\\u9fa5]*[\\w-]*\\)$")){
				//!(1..10) !(a..b) NOT BETWEEN
				String startValue = value.substring(2,value.indexOf(".."));
				String endValue = value.substring(value.indexOf("..")+2,value.length()-1);
				if(StringUtils.isNotBlank(startValue) && StringUtils.isNotBlank(endValue)){
					final String fragment = String.format("(%s NOT BETWEEN %s AND %s)", 
							conditionName,
							getItemValue(startValue,conditionItem),
							getItemValue(endValue,conditionItem));
					bufferCondition.append(fragment);
				}else{
					log.warn(String.format("查询条件%s -> %s不符合查询规范，条件被忽略", conditionName, value));
				}
			}else if(value.matches("#\\.+\\(\\w+\\)")){//#..(id)：点的个数决定向上查找的层级
				int count = value.substring(1,value.indexOf("(")).length(); //.的个数 
				QueryTable qt=queryTable;
				for(int i=1;i<count;i++){
					qt = qt.findRelationParent(rootQueryTable);
				}
				
				// substring(count+2) skips "#", the dots and "(". For "#..(id)", count is 2, which
				// leaves "id".
				bufferCondition.append(conditionName).append("=").append(qt.getAliasName()).append(".").append(value.substring(count+2, value.length()-1));
				
			}else if(value.startsWith("#like(")&&value.endsWith(")")){
				//#like(abc) -> LIKE
				String likePattern = value.substring(6,value.length() - 1);// #like(abc) ->abc
				if(StringUtils.isNotBlank(likePattern)){
					bufferCondition.append(
							String.format(" %s LIKE %s ", conditionName, getItemValue(likePattern, conditionItem)));
				}else{
					log.warn(String.format("查询条件%s -> %s不符合查询规范，条件被忽略", conditionName, value));
				}
			}else if(value.startsWith("#notLike(")&&value.endsWith(")")){
				//#notLike(abc) -> NOT LIKE
				String likePattern = value.substring(9,value.length() - 1);
				if(StringUtils.isNotBlank(likePattern)){
					bufferCondition.append(
							String.format(" %s NOT LIKE %s ",conditionName, getItemValue(likePattern, conditionItem)));
				}else{
					log.warn(String.format("查询条件%s -> %s不符合查询规范，条件被忽略", conditionName, value));
				}
			}else if(value.startsWith("!(")&&value.endsWith(")")){
				//!(abc*) -> NOT LIKE，通配符*和?分别转换为%和_
				if(conditionItem.fieldType==DravedorDataType.TypeString){
					String _value = value.substring(2,value.length() - 1);
					if(StringUtils.isNotBlank(_value)){
						// "*" and "?" become the SQL wildcards "%" and "_" after convertWildcard
						// has folded the double stars.
						String likePattern = convertWildcard(_value).replaceAll("\\*", "%").replaceAll("\\?", "_");
						bufferCondition.append(String.format(" %s NOT LIKE %s ", conditionName, getItemValue(likePattern, conditionItem)));
					}else{
						log.warn(String.format("查询条件%s -> %s不符合查询规范，条件被忽略", conditionName, value));
					}
				}else{
					log.warn(String.format("查询条件%s -> %s不符合查询规范，条件被忽略", conditionName, value));
				}
			}else if((value.contains("*")||value.contains("?"))&&conditionItem.fieldType==DravedorDataType.TypeString){
				String likePattern = convertWildcard(value).replaceAll("\\*", "%").replaceAll("\\?", "_");
				bufferCondition.append(String.format(" %s LIKE %s ", conditionName, getItemValue(likePattern, conditionItem)));
			}else{
				bufferCondition.append(conditionName);
				bufferCondition.append("=");
				bufferCondition.append(getItemValue(value,conditionItem));
			}
			
			if(startsWithNot){
				bufferCondition.append(")");
			}
		}
		// May return an empty string when every piece was ignored; callers test with isNotBlank.
		return bufferCondition == null?null:bufferCondition.toString();
	}
	
	/**
	 * Items within one table are joined with ",", and the items of separate tables with ", ".
	 */
	private void getGroupByStatement(QueryTable queryTable){
		// 生成Group By语句块
		StringBuffer buffer= null;
		List<QueryGroupByItem> items = queryTable.getQueryGroupBy();
		for(QueryGroupByItem orderByItem:items){
			if(buffer==null){
				buffer = new StringBuffer(40);
			}else{
				buffer.append(",");
			}
			if("Field".equals(orderByItem.getType())){
				buffer.append(String.format("%s.%s",queryTable.getAliasName(),orderByItem.fieldName));
			}else{
				buffer.append(orderByItem.fieldName);
			}
		}
		
		if(buffer==null){
			return;
		}
		
		if(this.strGroupBy==null){
			this.strGroupBy = new StringBuffer(40);
			this.strGroupBy.append(" GROUP BY ");
		}else{
			strGroupBy.append(", ");
		}
		
		strGroupBy.append(buffer);
	}
	
	/**
	 * Uses the same condition syntax as WHERE but passes null as the root table.
	 */
	private void getHavingStatement(QueryTable queryTable){
		// 生成Having语句块
		StringBuffer havingItemBuffer = null;
		List<QueryHavingItem> queryHavingItems = queryTable.getQueryHaving();
		// Blank values are skipped, and groups from separate tables are joined with AND.
		for(QueryHavingItem havingItem : queryHavingItems){
			if(StringUtils.isBlank(havingItem.getValue())){
				continue;
			}
			final String whereFragment = getQueryConditionItem(null, queryTable,havingItem,havingItem.getValue());
			if(StringUtils.isNotBlank(whereFragment)){
				if(havingItemBuffer==null){
					havingItemBuffer = new StringBuffer(40);
				}else{
					havingItemBuffer.append(" ").append(havingItem.getAndOr().toString()).append(" ");
				}
				havingItemBuffer.append("(");
				havingItemBuffer.append(havingItem.getLeftBracket().getBracketsText());
				havingItemBuffer.append(whereFragment);
				havingItemBuffer.append(havingItem.getRightBracket().getBracketsText());
				havingItemBuffer.append(")");
			}
		}
		
		if(havingItemBuffer!=null&&havingItemBuffer.length()>0){
			if(this.strHaving==null){
				this.strHaving = new StringBuffer(40);
				this.strHaving.append(" HAVING ");
			}else{
				strHaving.append(" AND ");
			}
			strHaving.append(havingItemBuffer);
		}
	}
	
	/**
	 * Each item is followed by its direction's text; non-Field items are written as raw
	 * expressions.
	 */
	private void getOrderByStatement(QueryTable queryTable){
		// 生成Order By语句块
		StringBuffer buffer= null;
		for(final QueryOrderByItem item:queryTable.getQueryOrderBy()){
			if(buffer==null){
				buffer = new StringBuffer(40);
			}else{
				buffer.append(",");
			}
			if("Field".equals(item.getType())){
				buffer.append(String.format("%s.%s %s",queryTable.getAliasName(),item.fieldName,item.orderBy.toString()));
			}else{//临时字段
				buffer.append(String.format("%s %s",item.fieldName,item.orderBy.toString()));
			}
		}
		
		if(buffer==null){
			return;
		}
		
		if(this.strOrderBy==null){
			this.strOrderBy = new StringBuffer(40);
			this.strOrderBy.append(" ORDER BY ");
		}else{
			this.strOrderBy.append(", ");
		}
		
		this.strOrderBy.append(buffer);
	}
	
	/**
	 * Builds the relation text used in ON and in exist subqueries. It handles three kinds of item,
	 * tested in order: parent column equal to this column, this column equal to a constant, and
	 * parent column equal to a constant. Any other shape throws. The result is wrapped in
	 * parentheses, or null when there are no relations. For example, parent alias gOrder with
	 * related "id" and field "orderId" gives "(gOrder.id=gOrderLine.orderId)".
	 */
	private StringBuffer getJoinRelationStatement(QueryTable queryTable){
		StringBuffer buffer = null;
		
		for(final QueryRelationItem item:queryTable.getQueryRelations()){
			if(StringUtils.isNotBlank(item.fieldName)&&StringUtils.isNotBlank(item.relatedFieldName)){
				if(buffer==null){
					buffer = new StringBuffer(40);
				}else{
					buffer.append(" AND ");
				}
				buffer.append(queryTable.parentProperty.aliasName);
				buffer.append(".");
				buffer.append(item.relatedFieldName);
				buffer.append("=");
				buffer.append(queryTable.getAliasName());
				buffer.append(".");
				buffer.append(item.fieldName);
				
			}else if(StringUtils.isNotBlank(item.fieldName)&&StringUtils.isNotEmpty(item.fieldValue)){
				if(buffer==null){
					buffer = new StringBuffer(40);
				}else{
					buffer.append(" AND ");
				}
				buffer.append(queryTable.getAliasName());
				buffer.append(".");
				buffer.append(item.fieldName);
				buffer.append("=");
				buffer.append(getItemValue(item.fieldValue,item));
				
				
			}else if(StringUtils.isNotBlank(item.relatedFieldName)&&StringUtils.isNotEmpty(item.relatedFieldValue)){
				if(buffer==null){
					buffer = new StringBuffer(40);
				}else{
					buffer.append(" AND ");
				}
				buffer.append(queryTable.parentProperty.aliasName);
				buffer.append(".");
				buffer.append(item.relatedFieldName);
				buffer.append("=");
				buffer.append(getItemValue(item.relatedFieldValue,item));
			}else{
				throw new ERPException("无法识别的QueryRelationItem："+item);
			}
		}
		
		if(buffer!=null){
			buffer.insert(0,"(");
			buffer.append(")");
		}
		
		return buffer;
	}
	
	
	/**
	 * Splits on commas that are outside quotes and parentheses, and trims each piece, dropping
	 * empty ones. For example "a, 'x,y', #in(1,2)" gives ["a", "'x,y'", "#in(1,2)"]. It is also
	 * used to split method arguments.
	 */
	public static List<String> splitConditionValue(String conditionValue){
		List<String> list = new ArrayList<String>();
		// A lone quote character is returned whole rather than scanned.
		if("'".equals(conditionValue)||"\"".equals(conditionValue)){
			list.add(conditionValue);
		}else{
			int index = 0;
			
			for(int i=0;i<conditionValue.length();){
				
				char ch = conditionValue.charAt(i);
				// The comma test comes before the last-character test, so a trailing comma still
				// closes the piece before it, and the tail step below is then skipped.
				if(',' == ch){
					// ',' split
					String tmp = conditionValue.substring(index,i++);
					tmp = StringHelper.trimLeft(tmp);
					tmp = StringHelper.trimRight(tmp);
					if(!"".equals(tmp)){
						list.add(tmp);
					}
					index = i;
				}else if(i == conditionValue.length()-1){
					// last char,break
					break;
				}else if(ch=='\''){
					do{
						i++;
						ch = conditionValue.charAt(i);
						// 跳过单引号内的','字符
					}while(ch != '\''&& i<conditionValue.length()-1);
					i++;
				}else if(ch=='"'){
					do{
						i++;
						ch = conditionValue.charAt(i);
						// 跳过双引号内的','字符
					}while(ch != '"'&& i<conditionValue.length()-1);
					i++;
				}else if(ch=='('){
					do{
						i++;
						ch = conditionValue.charAt(i);
						// 跳过()内的','字符
					}while(ch != ')'&& i<conditionValue.length()-1);
				}else{
					i++;
				}
			}
			
			// Adds the text after the last split comma. An empty input yields an empty list.
			if(!"".equals(conditionValue)&&conditionValue.charAt(conditionValue.length()-1)!=','){
				String tmp = conditionValue.substring(index,conditionValue.length());
				tmp = StringHelper.trimLeft(tmp);
				tmp = StringHelper.trimRight(tmp);
				if(!"".equals(tmp)){
					list.add(tmp);
				}
			}
		}
		
		return list;
	}
	
	/**
	 * 处理通配符
	 * @param value
	 * @return String
	 */
	private String convertWildcard(String value){
		// A doubled star at either end means "contains": "**abc" and "abc**" both become "*abc*",
		// and any "**" left inside folds to "*".
		if(value.startsWith("**")){
			value = value.substring(1)+"*";
		}
		if(value.endsWith("**")){
			value = "*"+value.substring(0,value.length()-1);
		}
		value = value.replaceAll("\\*\\*", "*");
		return value;
	}
	
	/**
	 * Every value in the SQL goes through here. The counter is raised before the key is built, so
	 * the first key is ":autoFlag1", and keys stay unique across the whole table tree. The type
	 * and formatted text are recorded, and only the key is returned for the SQL.
	 */
	private StringBuffer getItemValue(String value,QueryAbstractItem item){
		//生成参数组1 ":autoFlag1"
		//生成参数->类型组2 ":autoFlag1" -> DravedorDataType
		//生成参数->值组3 ":autoFlag1" -> '值'
		
		if(this.whereFlag==0){
			this.whereFieldTypes = new HashMap<String, DravedorDataType>();
			this.whereFieldValues = new HashMap<String,String>();
		}
		
		whereFlag++;
		final String key = ":autoFlag"+whereFlag;
		this.whereFieldTypes.put(key, item.fieldType);//1
		this.whereFieldValues.put(key,this.getValue(value,item).toString());//2
		final StringBuffer valueBuffer = new StringBuffer(key);
		
		return valueBuffer;
	}
	
	/**
	 * 去除引号并按字段类型格式化条件值
	 * 
	 * @param value
	 * @param item
	 */
	private StringBuffer getValue(String value,QueryAbstractItem item) {
		
		// A lone quote is kept as it is and an empty pair becomes empty text. A quoted value loses
		// its outer quotes before formatting, except on enum fields, where the quoted text is
		// passed on whole. Anything else is formatted as it stands.
		value = value.trim();
		final StringBuffer buffer = new StringBuffer(15);
		if("'".equals(value)||"\"".equals(value)){
			buffer.append(value);
		}else if("''".equals(value)||"\"\"".equals(value)){
			buffer.append("");
		}else if(("''".equals(value)||"\"\"".equals(value))||((value.startsWith("'")&&value.endsWith("'"))||
				(value.startsWith("\"")&&value.endsWith("\"")))&&item.fieldType!=DravedorDataType.TypeEnum){
			buffer.append(getFormattedValue(value.substring(1, value.length() - 1),item)); // 去除单引号或双引号 
		}else{
			buffer.append(getFormattedValue(value,item));
		}
		
		return buffer;
	}
	
	
	private String getFormattedValue(String value,QueryAbstractItem item){
		//特殊处理方法
		if(value.startsWith("#(") && value.endsWith(")")){//例如#(Enum, 标签)
			//方法支持：
			//1.#(getRelativeDate,yyyy-MM-dd,day,0)
			//2.#(getCurrentProjectTime,20)
			//3.#(Enum,标签)
			String methodExpression = value.substring(2, value.length()-1);//getRelativeDate,yyyy-MM-dd,day,0
			String methodName = "";
			if(methodExpression.indexOf(",")!=-1){
				// The name is the text before the first comma and the rest is split as arguments,
				// so "getCurrentProjectTime,20" calls that method with ["20"].
				methodName = methodExpression.substring(0, methodExpression.indexOf(",")).trim();
				methodExpression = methodExpression.substring(methodExpression.indexOf(",")+1);
			}else{
				methodName = methodExpression.trim();
				methodExpression="";
			}
			final List<String> args = splitConditionValue(methodExpression);
			final String result = QueryConditionMethodManager.getInstance().executeMethod(methodName,args.toArray(new String[args.size()]));
			value = this.getValue(result, item).toString();//返回值加上'' "" 或者0,1
			if(value.startsWith("'")&&value.endsWith("'")){//去除几种可能多添加上的引号符号
				value = value.substring(1,value.length()-1);
			}
		}
		
		// Only "1" and "true" map to "true"; any other text, including "yes" or blank, maps to
		// "false".
		if(item.fieldType==DravedorDataType.TypeBoolean){
			if(value.equals("1") || value.equals("true")){
				return "true";
			}else{
				return "false";
			}
		}else if(item.fieldType==DravedorDataType.TypeEnum){
			final GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
			final GOT_Table table = gotManager.getTable(item.tableId);
			final GOT_Table.TableFieldEnum tableField = (GOT_Table.TableFieldEnum) table.getTableFieldByName(item.fieldName);
			// Digit-only text is taken as the enum value itself. Other text is looked up as a
			// label on the field's enum in the table model, and any lookup failure is rethrown
			// with the label.
			if(!value.matches("^\\d\\d*")){//非数字时按枚举标签查找枚举值
				try{
					final GOT_Enum extendsEntity = (GOT_Enum) tableField.getExtendsEntity();
					int valueInt = extendsEntity.getEnumItemByLabel(value).getValue();
					return Integer.toString(valueInt);
				}catch(Throwable e){
					throw new ERPException("查找枚举值出错:" + value, e);
				}
			}else{
				return value;
			}
		}else if(item.fieldType==DravedorDataType.TypeLong||item.fieldType==DravedorDataType.TypeDecimal){
			// An empty quoted pair on a numeric field becomes "0".
			if("''".equals(value)){
				value = "0";
			}
			return value;
		}else if(item.fieldType==DravedorDataType.TypeDate){
			//日期进行智能解析
			final String tmp = QueryDateParser.getDateParser().parser(value);
			if(tmp==null||"".equals(tmp)||"''".equals(tmp)){
				return "'1970-01-01'";
			}else{
				return "'"+tmp+"'";
			}
			
		}else if(item.fieldType==DravedorDataType.TypeTime){
			//时间进行智能解析
			final String tmp = QueryTimeParser.getTimeParser().parser(value);
			if(tmp==null||"".equals(tmp)||"''".equals(tmp)){
				return "'00:00:00'";
			}else{
				return "'"+tmp+"'";
			}
		}else{
			// Any other type is wrapped in single quotes; getQueryParams strips them again before
			// casting.
			if("''".equals(value)||"\"\"".equals(value)){
				return "''";
			}
			return "'"+value+"'";
		}
	}

	private String getMainDataBase() {
		final File dataArea = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir()
				.getAbsolutePath() + "/WEB-INF", "config/dataArea/dataArea.dynamic.xml");
		final Element areaElement = FileIOXML.loadDocument(dataArea.getAbsolutePath()).getRootElement();
		final Element urlel = (Element) areaElement.selectSingleNode("./hibernate-configuration/session-factory/property[@name='hibernate.connection.url']");
		
		final String sqlUrl = urlel.getTextTrim();
		String baseData = "";
		if(sqlUrl.contains("?")){
			baseData = sqlUrl.substring(sqlUrl.lastIndexOf("/") + 1,sqlUrl.lastIndexOf("?"));
		}else{
			baseData = sqlUrl.substring(sqlUrl.lastIndexOf("/") + 1);
		}
		return baseData;
	}
}
