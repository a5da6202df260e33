/*
 * Unchecked exception with a fixed message that carries database structure errors as a map from a
 * string key to a list of error texts.
 */
package dravedor.os.exception;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据库表结构异常
 *
 */
public class DatabaseSchemaException extends RuntimeException {

	private Map<String, List<String>> errorMap = new HashMap<>();
	
	public DatabaseSchemaException(Map<String, List<String>> errorMap) {
		super("数据库结构错误");
		this.errorMap = errorMap;
	}

	public Map<String, List<String>> getSchemaError() {
		return errorMap;
	}

}
