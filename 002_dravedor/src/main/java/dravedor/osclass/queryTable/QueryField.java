/*
 * A query item that adds an alias and the ids of a referenced entity, an inner reference and a
 * remote class, and keeps its own type field behind the overridden getType and setType. The
 * constructors set the inherited fieldName together with these values.
 */
package dravedor.osclass.queryTable;

public class QueryField extends QueryAbstractItem {
	private String refEntityId;

	private String fieldAliasName;
	
	private String refInnerId;
	
	private String remoteClass;
	
	@Override
	public String getType() {
		return type;
	}

	@Override
	public void setType(String type) {
		this.type = type;
	}

	private String type;
	
	public String getRefEntityId() {
		return refEntityId;
	}

	public void setRefEntityId(String refEntityId) {
		this.refEntityId = refEntityId;
	}

	public String getRefInnerId() {
		return refInnerId;
	}

	public void setRefInnerId(String refInnerId) {
		this.refInnerId = refInnerId;
	}

	public String getRemoteClass() {
		return remoteClass;
	}

	public void setRemoteClass(String remoteClass) {
		this.remoteClass = remoteClass;
	}
	public QueryField(){
		
	}
	/**
	 * This form leaves type and the three reference fields null.
	 */
	public QueryField(String name, String aliasName){
		fieldName = name;
		fieldAliasName=aliasName;
	}
	
	public  QueryField(String name,String type, String aliasName, String refEntityId, String refInnerId,
			String remoteClass){
		fieldName = name;
		fieldAliasName=aliasName;
		this.refEntityId=refEntityId;
		this.refInnerId=refInnerId;
		this.remoteClass=remoteClass;
		this.type=type;
	}

	public String getFieldAliasName() {
		return fieldAliasName;
	}

	public void setFieldAliasName(String fieldAliasName) {
		this.fieldAliasName = fieldAliasName;
	}
}
