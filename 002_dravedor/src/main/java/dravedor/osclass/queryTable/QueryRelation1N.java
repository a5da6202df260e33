package dravedor.osclass.queryTable;

/**
 * 查询表间的1:N关系
 * @enum OneToMany
 * @enum ManyToOne
 */
public enum QueryRelation1N{
	/**
	 * ordinal() follows this order: OneToMany is 0, ManyToOne is 1.
	 */
	OneToMany,ManyToOne
}
