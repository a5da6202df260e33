// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.exception;

public class ERPException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final ERPExceptionType type;

	public ERPException(ERPExceptionType type, String message, Throwable cause) {
		super(message, cause);
		this.type = type;
	}

	public ERPException(ERPExceptionType type, String message) {
		this(type, message, null);
	}

	public ERPException(String message, Throwable cause) {
		this(ERPExceptionType.ERROR, message, cause);
	}

	public ERPException(String message) {
		this(ERPExceptionType.ERROR, message, null);
	}

	public ERPException(Throwable cause) {
		this(ERPExceptionType.ERROR, cause.getMessage(), cause);
	}

	public ERPExceptionType getType() {
		return type;
	}
}
