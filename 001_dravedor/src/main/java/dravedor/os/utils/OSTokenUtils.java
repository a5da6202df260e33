/*
 * Validates a token against the OS members service and returns the user id it belongs to. The
 * service address comes from OSNamingUtils.getOSService, and the token is sent in a "token"
 * header. Any failure to reach the service, or a reply without success, becomes an ERPException.
 */
package dravedor.os.utils;

import com.alibaba.fastjson.JSONObject;
import com.calvito.util.HttpUtils;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class OSTokenUtils {
    public static String validateToken(String token) {
        // With no reachable OS instance, this throws at once instead of building a URL from null
        // values.
        Map<String, String> dataMap = OSNamingUtils.getOSService()
                .orElseThrow(() -> new ERPException(ERPExceptionType.ERROR, "token校验错误，无法获取到OS地址")); //OS服务地址
        String validateUrl = String.format("http://%s:%s/DravedorERP/web/apps/dravedor.os.members/token/getUser", dataMap.get("ip"), dataMap.get("port"));
        Map<String, String> headers = new HashMap<>();
        // The token travels in a header, not the query string.
        headers.put("token", token);
        String responseText;
        try {
            responseText = HttpUtils.sendGet(validateUrl, headers);
        } catch (IOException e) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("token校验错误：validateUrl=%s， token=%s", validateUrl, token), e);
        }
        JSONObject response = JSONObject.parseObject(responseText);
        // getBooleanValue returns false when "success" is missing, so such a reply is treated as
        // an invalid token.
        if (response.getBooleanValue("success")) {
            JSONObject responseBody = response.getJSONObject("result");
            // The user id is read from the "UserId" key inside the "result" object.
            return responseBody.getString("UserId");
        }
        // The message includes both the token and the server's reason.
        throw new ERPException(String.format("Token无效或已过期：%s, %s", token, response.getString("message")));
    }

}
