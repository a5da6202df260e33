/*
 * Plain int codes from 0 to 4, one for each setting kind; nothing here rejects other values.
 */
package dravedor.osclass;

public class SysUserSetFormType {
	public static final int Design=0;
	public static final int Query=1;
	public static final int Export=2;
	public static final int Analysis=3;
	public static final int DataSet=4;
}
