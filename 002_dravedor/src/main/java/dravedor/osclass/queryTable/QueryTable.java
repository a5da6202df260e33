/*
 * Describes one table in a query as a serializable tree node: its output columns, where, group-by,
 * having, aggregation, order-by and relation items, plus child tables joined under it. Where items
 * follow a small protocol: addWhereItem_And, addWhereItem_Or and addWhereItem_LeftBracket set
 * pending flags that the next createWhereItem consumes and resets, while addWhereItem_RightBracket
 * edits the last item already added. joinQueryTable creates children with a random alias and a
 * QueryParentProperty built from this table; findRelationParent resolves that back to a node by
 * searching a tree from a given root. copy rebuilds the whole tree, giving each copied child a
 * parent property built from its copied parent.
 */
package dravedor.osclass.queryTable;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class QueryTable implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * addQueryField appends here and sets output to true; loopCopy copies this list but not its
	 * QueryField elements, so a copy shares them.
	 */
	private List<QueryField>	queryFields		= new ArrayList<QueryField>();		// 可多项
	private List<QueryWhereItem>	queryWhere		= new ArrayList<QueryWhereItem>();  // 可多项
	private List<QueryGroupByItem>	queryGroupBy	= new ArrayList<QueryGroupByItem>(); // 可多项
	private List<QueryHavingItem>	queryHaving		= new ArrayList<QueryHavingItem>();
	private List<QueryAggregationItem>	queryAggregation = new ArrayList<QueryAggregationItem>(); // 可多项
	private List<QueryOrderByItem>	queryOrderBy	= new ArrayList<QueryOrderByItem>(); // 可多项
	/**
	 * Child tables joined to this one; each child created by joinQueryTable gets a parentProperty
	 * built from this table.
	 */
	private List<QueryTable>	queryJoins		= new ArrayList<QueryTable>(); // 可多项
	private List<QueryRelationItem>	queryRelations = new ArrayList<QueryRelationItem>(); // 可多项
	
	/**
	 * 下一个创建的 where 项与前项的 And/Or 关系，创建后复位为 And
	 */
	private QueryConditionAndOr flag_queryWhere_andor = QueryConditionAndOr.And;
	/**
	 * Pending left bracket for the next where item; addWhereItem_LeftBracket advances it, and
	 * createWhereItem consumes it and resets it to None.
	 */
	private QueryConditionBracket flag_queryWhere_leftBracket = QueryConditionBracket.None;
	
	private String 		tableId;
	private String 		tableName;
	private String 		aliasName;
	private String 		doMain;
	private boolean 	isDirect;
	public boolean isDirect() {
		return isDirect;
	}

	public void setDirect(boolean isDirect) {
		this.isDirect = isDirect;
	}

	private boolean output;	//	是否在查询的输出列中出现
	
	private QueryRelationJoinMode relationJoinMode;
	private QueryRelation1N relation1N; // 上一级，连表的关系是 1:N 还是 N:1
	private QueryTableStatus status;
	/**
	 * Null for tables made by the public constructors and for the root returned by copy;
	 * createRelationItem reads its tableId, so it needs a joined table.
	 */
	QueryParentProperty parentProperty;
	
	/**
	 * Leaves id, name, alias and status null; joinQueryTable and loopCopy fill the fields directly
	 * after calling it.
	 */
	public QueryTable() {
		
	}
	
	/**
	 * Resolves the table through the GOTManager instance from ObjectContainer and throws
	 * ERPException for an unknown id; the alias is StringHelper.lowerFirst applied to the table
	 * name.
	 */
	public QueryTable(String tableId) {
		this.tableId = tableId;
		GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getTable(this.tableId);
		if(table==null) {
			throw new ERPException(String.format("无效的表编号：%s", tableId));
		}
		this.tableName = table.getName();
		this.aliasName = StringHelper.lowerFirst(this.tableName);
	}

	/**
	 * 有查找 create
	 * @param fieldName
	 * @param status
	 * @param tag
	 * @return
	 */
	public QueryWhereItem findOrCreateWhereItem(String fieldName, QueryWhereStatus status, String tag) {
		// Matches on field, status and tag together; fieldName and tag must be non-null, since
		// equals is called on them.
		QueryWhereItem item = findWhereItem(fieldName, status, tag);
		if(item==null) {
			item = createWhereItem(fieldName, status, tag);
		}
		return item;
	}
	
	/**
	 * Matches on field and status only, so an existing item with any tag can be returned instead
	 * of creating one.
	 */
	public QueryWhereItem findOrCreateWhereItem(String fieldName, QueryWhereStatus status) {
		QueryWhereItem item = findWhereItem(fieldName, status);
		if(item==null) {
			item = createWhereItem(fieldName, status);
		}
		return item;
	}
	
	/**
	 * Returns the first where item on this field whatever its status or tag, creating an Open one
	 * only when none exists.
	 */
	public QueryWhereItem findOrCreateWhereItem(String fieldName) {
		QueryWhereItem item = findWhereItem(fieldName);
		if(item==null) {
			item = createWhereItem(fieldName);
		}
		return item;
	}
	
	public QueryWhereItem findOrCreateWhereItem(String fieldName, String tag) {
		QueryWhereItem item = findWhereItem(fieldName, tag);
		if(item==null) {
			item = createWhereItem(fieldName, tag);
		}
		return item;
	}
	
	/**
	 * 有查找 create
	 * @param fieldName
	 * @return
	 */
	public QueryGroupByItem findOrCreateGroupByItem(String fieldName) {
		QueryGroupByItem item = findGroupByItem(fieldName);
		if(item==null) {
			item = createGroupByItem(fieldName);
		}
		return item;
	}
	
	public QueryAggregationItem findOrCreateAggregationItem(QueryAggregationType aggregationType, String fieldName) {
		QueryAggregationItem item = findAggregationItem(aggregationType, fieldName);
		if(item==null) {
			item = createAggregationItem(aggregationType, fieldName);
		}
		return item;
	}
	
	/**
	 * Statuses are compared by identity; the first matching item in insertion order is returned.
	 */
	public QueryWhereItem findWhereItem(String fieldName, QueryWhereStatus status) {
		for(QueryWhereItem item: queryWhere) {
			if(	fieldName.equals(item.fieldName)											&&
					status==item.getStatus()
				) {
				return item;
			}
		}
		return null;
	}

	public QueryWhereItem findWhereItem(String fieldName, QueryWhereStatus status, String tag) {
		if ( queryWhere==null ) {
			return null;
		}
		for(QueryWhereItem item: queryWhere) {
			if(	fieldName.equals(item.fieldName)							&&
				status==item.getStatus()									&&
				tag.equals(item.getTag())
			) {
				return item;
			}
		}
		return null;
	}

	public QueryWhereItem findWhereItem(String fieldName) {
		if ( queryWhere==null ) {
			return null;
		}
		for(QueryWhereItem item: queryWhere) {
			if(	fieldName.equals(item.fieldName)
			) {
				return item;
			}
		}
		return null;
	}

	public QueryWhereItem findWhereItem(String fieldName, String tag) {
		if ( queryWhere==null ) {
			return null;
		}
		for(QueryWhereItem item: queryWhere) {
			if(	fieldName.equals(item.fieldName)							&&
				tag.equals(item.getTag())
			) {
				return item;
			}
		}
		return null;
	}
	
	public QueryGroupByItem findGroupByItem(String fieldName) {
		if ( queryGroupBy==null ) {
			return null;
		}
		for(QueryGroupByItem item: queryGroupBy) {
			if(	fieldName.equals(item.fieldName)
			) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Both the field and the aggregation type must match, so two different aggregation types on
	 * the same field give two separate items.
	 */
	public QueryAggregationItem findAggregationItem(QueryAggregationType aggregationType, String fieldName) {
		if ( queryAggregation==null ) {
			return null;
		}
		for(QueryAggregationItem item: queryAggregation) {
			if(	fieldName.equals(item.fieldName)							&&
				aggregationType==item.aggregationType
			) {
				return item;
			}
		}
		return null;
	}

	/**
	 * 按表名连接一个表，使用唯一别名
	 * @param tableName
	 * @param relation1N
	 * @param joinMode
	 * @return
	 */
	public QueryTable joinQueryTable(String tableName, QueryRelation1N relation1N, QueryRelationJoinMode joinMode) {
		// The name is looked up as a GOT_Table entity and its id is read straight from the result,
		// so the name must resolve to a table.
		QueryTable qt = new QueryTable();
		qt.tableName = tableName;
		qt.tableId = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableName).getId();
		// A random alias lets the same table be joined more than once under one parent without
		// alias clashes; the alias changes on every call.
		qt.aliasName = getUniqueAliasName();
		// A joined table contributes no output columns until addQueryField is called on it.
		qt.output = false;
		qt.parentProperty = new QueryParentProperty(this);
		qt.relation1N = relation1N;
		qt.relationJoinMode = joinMode;
		
		qt.status = QueryTableStatus.Open;

		// No duplicate check: joining the same table name twice adds two children.
		queryJoins.add(qt);
		
		return qt;
	}
	
	public QueryTable findInnerJoinedQueryTable(String aliasName) {
		if (aliasName == null) {
			return null;
		}
		if (queryJoins == null) {
			return null;
		}
		for (QueryTable qt: queryJoins) {
			// Only direct children in InnerJoin mode are searched; deeper joins and other join
			// modes are not matched.
			if (QueryRelationJoinMode.InnerJoin == qt.relationJoinMode &&
					aliasName.equals(qt.aliasName)) {
				return qt;
			}
		}
		return null;
	}
	
	/**
	 * Returns null for a table with no parent property, such as a root or the result of copy.
	 */
	public QueryTable findRelationParent (QueryTable rootQueryTable) {
		if (this.parentProperty == null) {
			return null;
		}
		return findRelationParent2(rootQueryTable);
	}
	
	private QueryTable findRelationParent2(QueryTable qt) {
		// Depth-first, pre-order search from qt: a node matches when table id, table name and
		// alias all equal those in this table's parent property.
		if (parentProperty.tableId.equals(qt.tableId) &&
				parentProperty.tableName.equals(qt.tableName) &&
				parentProperty.aliasName.equals(qt.aliasName)) {
			return qt;
		}
		if (qt.queryJoins == null) {
			return null;
		}
		QueryTable reQt = null;
		// The first subtree that yields a match wins; break stops the search of the remaining
		// siblings.
		for (QueryTable q: qt.queryJoins) {
			reQt = findRelationParent2(q);
			if (reQt != null) {
				break;
			}
		}
		return reQt;
	}
	
	private String getUniqueAliasName() {
		// Builds "t_" followed by the 36-character UUID with its four hyphens replaced by
		// underscores, giving a 38-character name made of letters, digits and underscores.
		return new StringBuilder("t_").append(UUID.randomUUID().toString().replace('-', '_')).toString();
	}
	
	
	
	/**
	 * 添加输出列
	 * @param fieldName
	 * @param type
	 * @param fieldAliasName
	 * @param refEntityId
	 * @param refInnerId
	 * @param remoteClass
	 * @return
	 */
	public QueryField addQueryField(String fieldName, String type, String fieldAliasName, String refEntityId, String refInnerId, String remoteClass){
		QueryField queryField = new QueryField(fieldName, type, fieldAliasName, refEntityId, refInnerId, remoteClass);
		queryFields.add(queryField);
		output = true;
		return queryField;
	}
	
	public QueryField addQueryField(String fieldName){
		// The output alias defaults to StringHelper.lowerFirst of the field name.
		return addQueryField(fieldName, StringHelper.lowerFirst(fieldName));
	}
	
	public QueryField addQueryField(String fieldName, String fieldAliasName) {
		QueryField queryField = new QueryField(fieldName, fieldAliasName);
		queryFields.add(queryField);
		output = true;
		return queryField;
	}
	
	/**
	 * Only the field name is set, and repeated calls for one field add separate having items.
	 */
	public QueryHavingItem addHavingItem(String fieldName) {
		QueryHavingItem havingItem = new QueryHavingItem();
		havingItem.setFieldName(fieldName);

		queryHaving.add(havingItem);
		return havingItem;
	}
	
	/**
	 * Group-by items record this table's id, so each item stays tied to its table when lists from
	 * several tables are read together.
	 */
	public QueryGroupByItem createGroupByItem(String fieldName) {
		if ( queryGroupBy == null ) {
			queryGroupBy = new ArrayList<QueryGroupByItem>();
		}
		QueryGroupByItem item = new QueryGroupByItem();
		item.tableId = this.tableId;
		item.fieldName = fieldName;

		item.init();
		queryGroupBy.add(item);
		return item;
	}

	public QueryAggregationItem createAggregationItem(QueryAggregationType aggregationType, String fieldName) {
		if ( queryAggregation == null ) {
			queryAggregation = new ArrayList<QueryAggregationItem>();
		}
		QueryAggregationItem item = new QueryAggregationItem();
		item.tableId = this.tableId;
		item.fieldName = fieldName;
		item.aggregationType = aggregationType;

		item.init();
		queryAggregation.add(item);
		return item;
	}
	
	public QueryWhereItem createWhereItem(String fieldName, QueryWhereStatus status) {
		if ( queryWhere == null ) {
			queryWhere = new ArrayList<QueryWhereItem>();
		}
		
		QueryWhereItem item = new QueryWhereItem();
		item.tableId = this.tableId;
		item.fieldName = fieldName;

		item.init();
		// A new where item starts with an empty string value and the status given.
		item.setValue("");
		item.setStatus(status);
		// Consumes the pending connective and resets it, e.g. addWhereItem_Or then creating items
		// a and b gives a Or and b And.
		item.setAndOr(flag_queryWhere_andor);
		flag_queryWhere_andor = QueryConditionAndOr.And;
		// The pending left bracket is used once and cleared; the right bracket starts at None and
		// is set only later through addWhereItem_RightBracket.
		item.setLeftBracket(flag_queryWhere_leftBracket);
		flag_queryWhere_leftBracket = QueryConditionBracket.None;
		item.setRightBracket(QueryConditionBracket.None);
		queryWhere.add(item);
		return item;
	}

	public void addWhereItem_And () {
		flag_queryWhere_andor = QueryConditionAndOr.And;
	}
	
	public void addWhereItem_Or () {
		flag_queryWhere_andor = QueryConditionAndOr.Or;
	}
	
	public void addWhereItem_LeftBracket () {
		// The first call before an item sets LeftBracket1; each further call before the same item
		// moves it on by next(), so two calls give the value after LeftBracket1.
		if ( ( flag_queryWhere_leftBracket==null ) || flag_queryWhere_leftBracket==QueryConditionBracket.None ) {
			flag_queryWhere_leftBracket = QueryConditionBracket.LeftBracket1;
		} else {
			flag_queryWhere_leftBracket = flag_queryWhere_leftBracket.next();
		}
	}
	
	public void addWhereItem_RightBracket () {
		// Does nothing when there are no where items; otherwise it closes on the most recently
		// added item, advancing its right bracket by next() on repeated calls.
		if ( ( queryWhere==null ) || ( queryWhere.size() == 0 ) ) {
			return;
		}
		QueryWhereItem queryWhereItem = queryWhere.get(queryWhere.size() - 1);
		if ( ( queryWhereItem.getRightBracket()==null ) || queryWhereItem.getRightBracket()==QueryConditionBracket.None ) {
			queryWhereItem.setRightBracket(QueryConditionBracket.RightBracket1);
		} else {
			queryWhereItem.setRightBracket(queryWhereItem.getRightBracket().next());
		}
	}
	

	public QueryWhereItem createWhereItem(String fieldName) {
		return createWhereItem(fieldName, QueryWhereStatus.Open);
	}

	public QueryWhereItem createWhereItem(String fieldName, String tag) {
		// The tag is set after creation, so the item is already in queryWhere and the pending
		// flags are already spent.
		QueryWhereItem qwi = createWhereItem(fieldName, QueryWhereStatus.Open);
		qwi.setTag(tag);
		return qwi;
	}

	public QueryWhereItem createWhereItem(String fieldName, QueryWhereStatus status, String tag) {
		QueryWhereItem qwi = createWhereItem(fieldName, status);
		qwi.setTag(tag);
		return qwi;
	}

	public QueryOrderByItem findOrCreateOrderByItem(String fieldName) {
		QueryOrderByItem item = findOrderByItem(fieldName);
		if(item==null) {
			item = createOrderByItem(fieldName);
		}
		return item;
	}

	public QueryOrderByItem findOrderByItem(String fieldName) {
		if ( queryOrderBy==null ) {
			return null;
		}
		for(QueryOrderByItem item: queryOrderBy) {
			if(	fieldName.equals(item.fieldName)
			) {
				return item;
			}
		}
		return null;
	}

	public QueryOrderByItem createOrderByItem(String fieldName) {
		if ( queryOrderBy == null ) {
			queryOrderBy = new ArrayList<QueryOrderByItem>();
		}
		QueryOrderByItem item = new QueryOrderByItem();
		item.tableId = this.tableId;
		item.fieldName = fieldName;

		item.init();
		queryOrderBy.add(item);
		return item;
	}
	
	public QueryRelationItem findOrCreateRelationItem(String fieldName, String relatedFieldName) {
		QueryRelationItem item = findRelationItem(fieldName, relatedFieldName);
		if(item==null) {
			item = createRelationItem(fieldName, relatedFieldName);
		}
		return item;
	}
	
	/**
	 * Null-aware match on both names: a null argument matches only an item whose same name is also
	 * null.
	 */
	public QueryRelationItem findRelationItem(String fieldName, String relatedFieldName) {
		if ( queryRelations==null ) {
			return null;
		}
		for(QueryRelationItem item: queryRelations) {
			if(	(
				(fieldName==null&&item.fieldName==null)||
				(fieldName!=null&&fieldName.equals(item.fieldName))
				)															&&
				(
				(relatedFieldName==null&&item.relatedFieldName==null)||
				(relatedFieldName!=null&&relatedFieldName.equals(item.relatedFieldName))
				)
			) {
				return item;
			}
		}
		return null;
	}
	
	public QueryRelationItem createRelationItem(String fieldName, String relatedFieldName) {
		QueryRelationItem item = new QueryRelationItem();
		item.tableId = this.tableId;
		item.fieldName = fieldName;
		// The related table is the parent table, which is why this needs parentProperty set, as it
		// is for tables made by joinQueryTable.
		item.relatedTableId = this.parentProperty.tableId;
		item.relatedFieldName = relatedFieldName;

		item.init();
		queryRelations.add(item);
		return item;
	}
	

	/**
	 * Recursive copy with parent as the already-copied parent node, so child parent properties
	 * refer to the new tree rather than the old one.
	 */
	private QueryTable loopCopy(QueryTable parent) {
		QueryTable queryTable = new QueryTable();
		
		queryTable.tableId = tableId;
		queryTable.tableName = tableName;
		queryTable.aliasName = aliasName;
		queryTable.output = output;
		queryTable.doMain = doMain;
		queryTable.isDirect = isDirect;
		// Fields and having items get new lists holding the same element objects; the other item
		// lists are rebuilt from each element's copy().
		queryTable.queryFields = new ArrayList<QueryField>(queryFields);
		queryTable.queryHaving = new ArrayList<QueryHavingItem>(queryHaving);
		queryTable.relationJoinMode = this.relationJoinMode;
		queryTable.relation1N = relation1N;
		// A null parent gives the copy no parent property, even when the source table had one.
		if(parent==null){
			queryTable.parentProperty = null;
		} else {
			queryTable.parentProperty = new QueryParentProperty(parent);
		}
		
		queryTable.status = this.status;
		
		if(queryRelations != null) {
			queryTable.queryRelations = new ArrayList<QueryRelationItem>();
			for(QueryRelationItem obj : queryRelations) {
				queryTable.queryRelations.add(obj.copy());
			}
		}
		if(queryOrderBy != null) {
			queryTable.queryOrderBy = new ArrayList<QueryOrderByItem>();
			for(QueryOrderByItem obj : queryOrderBy) {
				queryTable.queryOrderBy.add(obj.copy());
			}
		}
		if(queryWhere != null) {
			queryTable.queryWhere = new ArrayList<QueryWhereItem>();
			for(QueryWhereItem obj : queryWhere){
				queryTable.queryWhere.add(obj.copy());
			}
		}
		if(queryGroupBy != null) {
			queryTable.queryGroupBy = new ArrayList<QueryGroupByItem>();
			for(QueryGroupByItem obj : queryGroupBy){
				queryTable.queryGroupBy.add(obj.copy());
			}
		}
		if(queryAggregation != null){
			queryTable.queryAggregation = new ArrayList<QueryAggregationItem>();
			for(QueryAggregationItem obj : queryAggregation){
				queryTable.queryAggregation.add(obj.copy());
			}
		}
		if(queryJoins != null ) {
			queryTable.queryJoins = new ArrayList<QueryTable>();
			for(QueryTable obj : queryJoins){
				// Passes the new node as parent, so each copied child links to the copied table,
				// not the source.
				queryTable.queryJoins.add(obj.loopCopy(queryTable));
			}
		}
		
		return queryTable;
	}
	
	public QueryTable copy() {
		// Starting with a null parent makes the returned copy a root whether or not this table was
		// joined.
		QueryTable queryTable = loopCopy(null);
		return queryTable;
	}

	public String getTableId() {
		return tableId;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
		// The alias is derived from the name only when it is blank, so an existing alias survives
		// a rename.
		if ( StringUtils.isBlank(this.aliasName) ) {
			this.aliasName = StringHelper.lowerFirst(tableName);
		}
	}

	public String getAliasName() {
		return aliasName;
	}

	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}

	public List<QueryOrderByItem> getQueryOrderBy() {
		return queryOrderBy;
	}

	public void setQueryOrderBy(List<QueryOrderByItem> queryOrderBy) {
		// A null list is replaced by an empty one so later lookups and copies can iterate it; a
		// non-null list is stored as given, so the caller keeps a live reference.
		if(queryOrderBy==null){
			queryOrderBy = new ArrayList<QueryOrderByItem>();
		}
		this.queryOrderBy = queryOrderBy;
	}

	public List<QueryHavingItem> getQueryHaving() {
		return queryHaving;
	}

	public void setQueryHaving(List<QueryHavingItem> queryHaving) {
		this.queryHaving = queryHaving;
	}

	public List<QueryWhereItem> getQueryWhere() {
		return queryWhere;
	}

	public void setQueryWhere(List<QueryWhereItem> queryWhere) {
		if(queryWhere==null) {
			queryWhere = new ArrayList<QueryWhereItem>();
		}
		this.queryWhere = queryWhere;
	}

	public List<QueryGroupByItem> getQueryGroupBy() {
		return queryGroupBy;
	}

	public void setQueryGroupBy(List<QueryGroupByItem> queryGroupBy) {
		if(queryGroupBy==null) {
			queryGroupBy = new ArrayList<QueryGroupByItem>();
		}
		this.queryGroupBy = queryGroupBy;
	}

	
	
	public List<QueryAggregationItem> getQueryAggregation() {
		return queryAggregation;
	}

	public void setQueryAggregation(List<QueryAggregationItem> queryAggregation) {
		if(queryAggregation==null) {
			queryAggregation = new ArrayList<QueryAggregationItem>();
		}
		this.queryAggregation = queryAggregation;
	}

	public boolean isOutput() {
		return output;
	}

	public void setOutput(boolean output) {
		this.output = output;
	}

	public List<QueryField> getQueryFields() {
		return queryFields;
	}

	public void setQueryFields(List<QueryField> queryFields) {
		if(queryFields==null) {
			queryFields = new ArrayList<QueryField>();
		}
		this.queryFields = queryFields;
	}

	public QueryRelationJoinMode getRelationJoinMode() {
		return relationJoinMode;
	}

	public void setRelationJoinMode(QueryRelationJoinMode relationJoinMode) {
		this.relationJoinMode = relationJoinMode;
	}

	public List<QueryTable> getQueryJoins() {
		// Returns the live list, so changes made through it alter this table's joins directly.
		return queryJoins;
	}

	public void setQueryJoins(List<QueryTable> queryJoins) {
		if(queryJoins==null) {
			queryJoins = new ArrayList<QueryTable>();
		}
		this.queryJoins = queryJoins;
	}

	public List<QueryRelationItem> getQueryRelations() {
		return queryRelations;
	}

	public void setQueryRelations(List<QueryRelationItem> queryRelations) {
		if(queryRelations==null) {
			queryRelations = new ArrayList<QueryRelationItem>();
		}
		this.queryRelations = queryRelations;
	}

	public QueryTableStatus getStatus() {
		return status;
	}

	public void setStatus(QueryTableStatus status) {
		this.status = status;
	}

	public String getDoMain() {
		return doMain;
	}

	public void setDoMain(String doMain) {
		this.doMain = doMain;
	}
}
