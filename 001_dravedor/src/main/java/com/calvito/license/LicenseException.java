/*
 * Unchecked license failure that carries a LicenseExceptionStatus, so callers can tell a missing
 * license (NotFound) from an invalid one (Error). The two-argument constructor passes a null
 * cause.
 */
package com.calvito.license;

/**
 * 应用授权异常
 */
public class LicenseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public enum LicenseExceptionStatus {
		/** 缺少授权 */
		NotFound,
		/** 授权无效 */
		Error
	}

	private final LicenseExceptionStatus status;

	public LicenseException(LicenseExceptionStatus status, String message) {
		this(status, message, null);
	}

	public LicenseException(LicenseExceptionStatus status, String message, Throwable cause) {
		super(message, cause);
		this.status = status;
	}

	public LicenseExceptionStatus getStatus() {
		return status;
	}
}
