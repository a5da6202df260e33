/*
 * Unchecked exception with a fixed message that carries GOT reference errors, grouped by entity
 * type and then by two string keys, for reading through getRefError.
 */
package dravedor.os.exception;

import dravedor.erp.gotmodel.core.EntityType;

import java.util.HashMap;
import java.util.Map;

/**
 * GOT关联错误异常
 *
 */
public class ApplicationGOTRefException extends RuntimeException {

	private Map<EntityType, Map<String, Map<String, String>>> refError = new HashMap<>();
	
	public ApplicationGOTRefException(Map<EntityType, Map<String, Map<String, String>>> refError) {
		super("GOT关联错误");
		this.refError = refError;
	}

	public Map<EntityType, Map<String, Map<String, String>>> getRefError() {
		return refError;
	}

}
