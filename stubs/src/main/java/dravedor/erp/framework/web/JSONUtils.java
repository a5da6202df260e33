// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.web;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
	public static String toJSONString(Object object) {
		return JSON.toJSONString(object);
	}
}
