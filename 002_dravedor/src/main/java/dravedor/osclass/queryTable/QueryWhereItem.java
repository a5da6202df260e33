/*
 * Where-clause condition item that adds a status, Open by default, and a lookup tag to
 * QueryConditionItem.
 */
package dravedor.osclass.queryTable;

/**
 * @Description: 设计器-表单设计-查询字段配置 where条件项（带状态与标记）
 * 
 */
public class QueryWhereItem extends QueryConditionItem {

    /**
     * @Field: 状态：开放、锁死、不可见
     */
    private QueryWhereStatus status = QueryWhereStatus.Open;

    /**
     * @Field: 标记，用于查找条件项
     */
    private String tag;

    public QueryWhereItem() {
    }

    /**
     * copyFrom fills the inherited fields; value, and/or and both brackets are then set
     * explicitly. Status and tag are assigned directly, so the copy shares the same enum constant
     * and string.
     */
    public QueryWhereItem copy() {
        QueryWhereItem obj = new QueryWhereItem();
        obj.copyFrom(this);
        obj.setValue(getValue());
        obj.setAndOr(getAndOr());
        obj.setLeftBracket(getLeftBracket());
        obj.setRightBracket(getRightBracket());
        obj.status = status;
        obj.tag = tag;
        return obj;
    }

    public QueryWhereStatus getStatus() {
        return status;
    }

    public void setStatus(QueryWhereStatus status) {
        this.status = status;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
