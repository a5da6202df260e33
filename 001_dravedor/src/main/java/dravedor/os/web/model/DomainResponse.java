/*
 * Generic envelope for domain API replies. ok leaves code at 0 and stores data; error sets code to
 * -1 with a message and no data.
 */
package dravedor.os.web.model;

/**
 * 数字域接口响应数据模型，code为0表示成功
 */
public class DomainResponse<T> {
    /**
     * Defaults to 0, so a new instance counts as OK until setCode changes it. isOK treats every
     * nonzero value as failure, not only -1.
     */
    private int code;

    private String message;

    private T data;

    public static <T> DomainResponse<T> ok(T data) {
        DomainResponse<T> response = new DomainResponse<>();
        response.setData(data);
        return response;
    }

    public static <T> DomainResponse<T> error(String message) {
        DomainResponse<T> response = new DomainResponse<>();
        response.setCode(-1);
        response.setMessage(message);
        return response;
    }

    public boolean isOK() {
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
