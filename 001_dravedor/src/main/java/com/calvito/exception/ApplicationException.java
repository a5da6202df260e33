/*
 * Unchecked exception for application management failures, carrying a message and, optionally, the
 * underlying cause.
 */
package com.calvito.exception;

/**
 * 应用管理异常
 */
public class ApplicationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ApplicationException(String message) {
		super(message);
	}

	public ApplicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
