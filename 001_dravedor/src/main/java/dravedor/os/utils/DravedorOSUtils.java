/*
 * Generates a user token by hashing the user id with a salt. It then asks the OS members service,
 * located through OSNamingUtils, to create that token, and returns the "result" field of the JSON
 * reply.
 */
package dravedor.os.utils;

import com.alibaba.fastjson.JSONObject;
import com.calvito.util.HttpUtils;

import dravedor.erp.framework.tools.MD5Helper;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * 获取GongqiOS内部服务信息
 */
@Deprecated
public class DravedorOSUtils {

    @Deprecated
    public static String generateToken(String userId) {
        // The token sent to the service is the salted MD5 hex of the userId, so the same userId
        // always yields the same token value.
        String token = MD5Helper.md5Hex(userId, "<TOKEN_SALT>");
        // OSNamingUtils.getOSServiceAddress returns null when no healthy OS instance is
        // registered.
        InetSocketAddress address = OSNamingUtils.getOSServiceAddress(); //OS服务地址
        String url = String.format("http://%s:%s/DravedorERP/web/apps/dravedor.os.members/token/createToken?token=%s&userId=%s", address.getHostName(), address.getPort(), token, userId);
        String httpGet;
        try {
            httpGet = HttpUtils.sendGet(url);
        } catch (IOException e) {
            // I/O failures while calling the service are wrapped in an unchecked RuntimeException.
            throw new RuntimeException("获取Token错误", e);
        }
        JSONObject response = JSONObject.parseObject(httpGet);
        return response.getString("result");
    }

    /**
     * Bus服务地址（内部服务）
     */
    @Deprecated
    public static InetSocketAddress getOSServiceAddress() {return OSNamingUtils.getBUSAddress();}
}
