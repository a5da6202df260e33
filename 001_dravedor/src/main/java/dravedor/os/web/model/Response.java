/*
 * Front-end reply envelope whose factories use HTTP-like codes: success gives 200 with no message,
 * and error gives 500 with the given text. A plain new Response keeps errcode 0, which matches
 * neither factory.
 */
package dravedor.os.web.model;

/**
 * 返回给前端响应数据模型
 */
public class Response {
    private int errcode;

    private String errmsg;

    public static Response success() {
        Response response = new Response();
        response.setErrcode(200);
        return response;
    }

    public static Response error(String errmsg) {
        Response response = new Response();
        response.setErrcode(500);
        response.setErrmsg(errmsg);
        return response;
    }

    public int getErrcode() {
        return errcode;
    }

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }
}
