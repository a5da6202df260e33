/*
 * Sends notifications by posting to a remote message service whose address is looked up once, when
 * the class loads, through OSNamingUtils. The nested classes Wechart, DingTalk, Email, ShortMsg,
 * VoiceMsg and ChatTools each check that the account is not blank, append a channel path to
 * baseUrl, and pass the payload to one of four private sendHttpPost overloads. Those overloads
 * send a JSON body for text, template and server-path messages, or a multipart body for one file,
 * a map of files, or an email. All of them share the single static httpClient and add a token
 * built from the current UserSession user id. Any status other than 200, or any IOException,
 * reaches the caller as an ERPException.
 */
package dravedor.os.techapp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.security.UserSession;
import dravedor.os.utils.DravedorOSUtils;
import dravedor.os.utils.OSNamingUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Holds only static members, so every caller shares the same client and base address.
 */
public class MessageNotifyAPP {
    private static final Logger log = Logger.getLogger(MessageNotifyAPP.class);
    /**
     * Built once in the static block below and reused by all four sendHttpPost overloads, so
     * connection settings apply to every channel alike.
     */
    private static CloseableHttpClient httpClient;
    /**
     * Left unset when the service lookup returns an empty Optional; in that case only a warning is
     * logged and class loading still succeeds.
     */
    private static String baseUrl;

    static {
        // Both timeouts are 5000 ms; a service slower than that to connect or to send data raises
        // an IOException, which the send methods turn into an ERPException.
        RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(5000).setConnectTimeout(5000).build();
        httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();
        Optional<Map<String, String>> optional = OSNamingUtils.getOSService();
        if (!optional.isPresent()) {
            log.warn("获取通讯配置器地址错误，无法获取到OS地址");
        } else {
            baseUrl = String.format("http://%s:%s/DravedorERP/web/apps/dravedor.os.msgnotify", optional.get().get("ip"), optional.get().get("port"));
        }
    }

    /**
     * 微信消息发送
     */
    public static class Wechart {
        /**
         * Posts a JSON body with the keys account, content and userList; fastjson writes the users
         * list as a JSON array.
         */
        public static void sendTextMsg(String account, String content, List<String> users) {
            // isBlank rejects null, empty and whitespace-only accounts before any network work
            // happens.
            if (StringUtils.isBlank(account)) throw new ERPException("消息账户不能为空");
            String url = baseUrl + "/WorkWeChat/sendTextMessage";
            JSONObject requestBody = new JSONObject();
            requestBody.put("account", account);
            requestBody.put("content", content);
            requestBody.put("userList", users);
            sendHttpPost(url, requestBody);
        }

        /**
         * The params map is nested as a JSON object under "params", next to the modelId that picks
         * the template on the service side.
         */
        public static void sendTemplateMsg(String account, String modelId, Map<String, Object> params, List<String> users) {
            if (StringUtils.isBlank(account)) throw new ERPException("消息账户不能为空");
            String url = baseUrl + "/WorkWeChat/sendModelMessage";
            JSONObject requestBody = new JSONObject();
            requestBody.put("account", account);
            requestBody.put("modelId", modelId);
            requestBody.put("params", params);
            requestBody.put("userList", users);
            sendHttpPost(url, requestBody);
        }

        /**
         * Sends only the path strings under "filePaths"; no file bytes leave this process, unlike
         * sendImageMsg.
         */
        public static void sendOSImageMsg(String account, List<String> filePaths, List<String> users) {
            if (StringUtils.isBlank(account)) throw new ERPException("消息账户不能为空");
            String url = baseUrl + "/WorkWeChat/sendImagesMessage";
            JSONObject requestBody = new JSONObject();
            requestBody.put("account", account);
            requestBody.put("filePaths", filePaths);
            requestBody.put("userList", users);
            sendHttpPost(url, requestBody);
        }
        /**
         * The argument order here is (fileName, file), while DingTalk.sendImageMsg takes (file,
         * fileName); both end in the single-file multipart overload.
         */
        public static void sendImageMsg(String account, String fileName, byte[] file, List<String> users){
            if (StringUtils.isBlank(account)) throw new ERPException("消息账户不能为空");
            String url = baseUrl + "/WorkWeChat/sendImage";
            // The users are round-tripped through a JSON string because the multipart overloads
            // take a JSONArray, which they write out as the userList part.
            JSONArray userList = JSONArray.parseArray(JSON.toJSONString(users));
            sendHttpPost(url, file, fileName, account, userList);
        }
        /**
         * Same shape as sendOSImageMsg but sent to the files endpoint, so only paths are posted.
         */
        public static void sendOSFileMsg(String account, List<String> filePaths, List<String> users) {
            if (StringUtils.isBlank(account)) throw new ERPException("消息账户不能为空");
            String url = baseUrl + "/WorkWeChat/sendFilesMessage";
            JSONObject requestBody = new JSONObject();
            requestBody.put("account", account);
            requestBody.put("filePaths", filePaths);
            requestBody.put("userList", users);
            sendHttpPost(url, requestBody);
        }

        /**
         * Wraps the single file in a one-entry map keyed by its name and delegates, so the
         * blank-account and empty-map checks run in the map overload.
         */
        public static void sendFileMsg(String account, byte[] file, String fileName, List<String> users){
            Map<String, byte[]> files = new HashMap<>();
            files.put(fileName, file);
            sendFileMsg(account, files, users);
        }

        /**
         * Files are keyed by name, so two files with the same name cannot both be sent; the later
         * put replaces the earlier one.
         */
        public static void sendFileMsg(String account, Map<String, byte[]> files, List<String> users) {
            if (StringUtils.isBlank(account)) throw new ERPException("消息账户不能为空");
            // An empty map is rejected here, before a multipart body with no file parts could be
            // posted.
            if (files.isEmpty()) throw new ERPException("发送内容不允许为空");
            String url = baseUrl + "/WorkWeChat/sendFiles";
            JSONArray userList = JSONArray.parseArray(JSON.toJSONString(users));
            sendHttpPost(url, files, account, userList);
        }
    }

    /**
     * 钉钉消息发送
     */
    public static class DingTalk{
        /**
         * Mirrors Wechart.sendTextMsg exactly except for the "/DingTalk" path prefix.
         */
        public static void sendTextMsg(String account, String content, List<String> users) {
            if (StringUtils.isBlank(account)) throw new ERPException("消息账户不能为空");
            String url = baseUrl + "/DingTalk/sendTextMessage";
            JSONObject requestBody = new JSONObject();
            requestBody.put("account", account);
            requestBody.put("content", content);
            requestBody.put("userList", users);
            sendHttpPost(url, requestBody);
        }

        /**
         * Same JSON shape as the Wechart template call: account, modelId, params and userList.
         */
        public static void sendTemplateMsg(String account, String modelId, Map<String, Object> params, List<String> users) {
            if (StringUtils.isBlank(account)) throw new ERPException("消息账户不能为空");
            String url = baseUrl + "/DingTalk/sendModelMessage";
            JSONObject requestBody = new JSONObject();
            requestBody.put("account", account);
            requestBody.put("modelId", modelId);
            requestBody.put("params", params);
            requestBody.put("userList", users);
            sendHttpPost(url, requestBody);
        }

        /**
         * Posts server-side paths only, as in Wechart.sendOSImageMsg.
         */
        public static void sendOSImageMsg(String account, List<String> filePaths, List<String> users) {
            if (StringUtils.isBlank(account)) throw new ERPException("消息账户不能为空");
            String url = baseUrl + "/DingTalk/sendImagesMessage";
            JSONObject requestBody = new JSONObject();
            requestBody.put("account", account);
            requestBody.put("filePaths", filePaths);
            requestBody.put("userList", users);
            sendHttpPost(url, requestBody);
        }
        /**
         * Takes (file, fileName), the reverse of Wechart.sendImageMsg, yet builds the same
         * multipart body with a single "file" part.
         */
        public static void sendImageMsg(String account, byte[] file, String fileName, List<String> users){
            if (StringUtils.isBlank(account)) throw new ERPException("消息账户不能为空");
            String url = baseUrl + "/DingTalk/sendImage";
            JSONArray userList = JSONArray.parseArray(JSON.toJSONString(users));
            sendHttpPost(url, file, fileName, account, userList);
        }
        public static void sendOSFileMsg(String account, List<String> filePaths, List<String> users) {
            if (StringUtils.isBlank(account)) throw new ERPException("消息账户不能为空");
            String url = baseUrl + "/DingTalk/sendFilesMessage";
            JSONObject requestBody = new JSONObject();
            requestBody.put("account", account);
            requestBody.put("filePaths", filePaths);
            requestBody.put("userList", users);
            sendHttpPost(url, requestBody);
        }
        /**
         * Parameter order (fileName, data) is the reverse of Wechart.sendFileMsg (file, fileName);
         * swapping them by mistake fails to compile only because the types differ.
         */
        public static void sendFileMsg(String account, String fileName, byte[] data, List<String> users){
            Map<String, byte[]> files = new HashMap<>();
            files.put(fileName, data);
            sendFileMsg(account, files, users);
        }
        /**
         * Rejects a blank account and an empty map, then posts every entry as a "files" part.
         */
        public static void sendFileMsg(String account, Map<String, byte[]> files, List<String> users){
            if (StringUtils.isBlank(account)) throw new ERPException("消息账户不能为空");
            if (files.isEmpty()) throw new ERPException("发送文件不能为空");
            String url = baseUrl + "/DingTalk/sendFiles";
            JSONArray userList = JSONArray.parseArray(JSON.toJSONString(users));
            sendHttpPost(url, files, account, userList);
        }

    }

    /**
     * 邮箱信息发送
     */
    public static class Email{
        /**
         * Unlike sendFileMsg there is no empty-map check, so an email with no attachments is
         * posted with no file parts at all.
         */
        public static void sendEmail(String account, String title, String content, Map<String, byte[]> files, List<String> users, List<String> ccUsers){
            if (StringUtils.isBlank(account)) throw new ERPException("消息账户不能为空");
            String url = baseUrl + "/Mail/sendFileMessage";
            JSONArray userList = JSONArray.parseArray(JSON.toJSONString(users));
            // A null cc list becomes an empty JSONArray, so the ccUserList part is always present
            // and is "[]" when there are no cc recipients.
            JSONArray ccUserList = ccUsers == null ? new JSONArray() : JSONArray.parseArray(JSON.toJSONString(ccUsers));
            sendHttpPost(url, files, title, content, account, userList, ccUserList);
        }
    }

    /**
     * 短信信息发送
     */
    public static class ShortMsg {
        /**
         * The body carries only account, templateParams and userList; no template id is sent from
         * here.
         */
        public static void sendAliyunShortMsg(String account, Map<String, Object> templateParams, List<String> users) {
            if (StringUtils.isBlank(account)) throw new ERPException("消息账户不能为空");
            String url = baseUrl + "/AliMessage/sendTextMessage";
            JSONObject requestBody = new JSONObject();
            requestBody.put("account", account);
            requestBody.put("templateParams", templateParams);
            requestBody.put("userList", users);
            sendHttpPost(url, requestBody);
        }
    }

    /**
     * Same request shape as ShortMsg.sendAliyunShortMsg, sent to the "/AliVMS" path instead.
     */
    public static class VoiceMsg{
        public static void sendAliyunVoiceMsg(String account, Map<String, Object> templateParams, List<String> users) {
            if (StringUtils.isBlank(account)) throw new ERPException("消息账户不能为空");
            String url = baseUrl + "/AliVMS/sendTextMessage";
            JSONObject requestBody = new JSONObject();
            requestBody.put("account", account);
            requestBody.put("templateParams", templateParams);
            requestBody.put("userList", users);
            sendHttpPost(url, requestBody);
        }
    }

    /**
     * 聊天工具信息发送
     */
    public static class ChatTools{
        /**
         * Adds a title beside the content; the body keys are account, title, content and userList.
         */
        public static void sendMsg(String account, String title, String content, List<String> users) {
            if (StringUtils.isBlank(account)) throw new ERPException("消息账户不能为空");
            String url = baseUrl + "/SysMessage/sendMessage";
            JSONObject requestBody = new JSONObject();
            requestBody.put("account", account);
            requestBody.put("title", title);
            requestBody.put("content", content);
            requestBody.put("userList", users);
            sendHttpPost(url, requestBody);
        }
    }

    /**
     * 文本消息发送
     */
    private static void sendHttpPost(String url, JSONObject requestBody) {
        // Declared outside the try so the finally block can close it whether the call succeeds,
        // throws an IOException or throws on a bad status.
        CloseableHttpResponse response = null;
        try {
            HttpPost request = new HttpPost(url);
            request.addHeader("content-type", "application/json");
            // A fresh token is generated for each request from the current user id, so every call
            // depends on UserSession.current() returning a session.
            request.addHeader("token", DravedorOSUtils.generateToken(UserSession.current().getUserId()));
            // The explicit utf-8 charset makes non-ASCII content go out as UTF-8 bytes rather than
            // in the entity's default charset.
            request.setEntity(new StringEntity(requestBody.toJSONString(), "utf-8"));
            response = httpClient.execute(request);
            HttpEntity entity = response.getEntity();
            // Only exactly 200 counts as success; 201 or 204 also throw. On success the response
            // body is never read, and it is discarded when the response closes.
            if (response.getStatusLine().getStatusCode() != 200) {
                if (entity != null) {
                    // Reading the error body can itself throw an IOException, which the catch
                    // below then replaces with the generic network error for this url.
                    throw new ERPException(String.format("消息服务网络请求错误：url=%s，code=%s，message=%s", url, response.getStatusLine().getStatusCode(), EntityUtils.toString(entity)));
                } else {
                    throw new ERPException(String.format("消息服务网络请求错误：url=%s， code=%s", url, response.getStatusLine().getStatusCode()));
                }
            }
        } catch (IOException e) {
            // Only IOException is caught here, so the ERPException thrown for a bad status passes
            // through unchanged.
            throw new ERPException("消息发送网络通信错误："+url, e);
        }finally {
            if (response != null) {
                try {
                    // Closing the response releases its connection back to the shared client; an
                    // error while closing is dropped so that it cannot replace the real result.
                    response.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * 图片或文件
     */
    private static void sendHttpPost(String url, byte[] file, String fileName, String account, JSONArray userList){
        CloseableHttpResponse response = null;
        try {
            HttpPost request = new HttpPost(url);
            // No content-type header is set by hand, because the multipart entity supplies its own
            // content type together with its boundary.
            request.addHeader("token", DravedorOSUtils.generateToken(UserSession.current().getUserId()));
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // Text parts are sent as text/plain in UTF-8 so that non-ASCII account and file names
            // survive.
            ContentType contentType = ContentType.create("text/plain", Charset.forName("UTF-8"));
            builder.addTextBody("account", account, contentType);
            builder.addTextBody("fileName", fileName, contentType);
            // userList goes as a separate application/json part, so the service receives a JSON
            // array, for example ["u1","u2"], rather than plain text.
            builder.addPart("userList", new StringBody(userList.toJSONString(), ContentType.APPLICATION_JSON));
            // The bytes are sent under the part name "file", with fileName as the part's filename
            // and application/octet-stream as its type.
            builder.addBinaryBody("file", file, ContentType.DEFAULT_BINARY, fileName);
            request.setEntity(builder.build());
            response = httpClient.execute(request);
            HttpEntity entity = response.getEntity();
            if (response.getStatusLine().getStatusCode() != 200) {
                if (entity != null) {
                    throw new ERPException(String.format("消息服务网络请求错误：url=%s，code=%s，message=%s", url, response.getStatusLine().getStatusCode(), EntityUtils.toString(entity)));
                } else {
                    throw new ERPException(String.format("消息服务网络请求错误：url=%s， code=%s", url, response.getStatusLine().getStatusCode()));
                }
            }
        } catch (IOException e) {
            throw new ERPException("消息发送网络通信错误："+url, e);
        }finally {
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * 多个文件发送
     */
    private static void sendHttpPost(String url, Map<String, byte[]> fileMap, String account, JSONArray userList){
        CloseableHttpResponse response = null;
        try {
            HttpPost request = new HttpPost(url);
            // Same token and entity setup as the single-file overload, but with no fileName text
            // part; each file's name travels only as its part's filename.
            request.addHeader("token", DravedorOSUtils.generateToken(UserSession.current().getUserId()));
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            ContentType contentType = ContentType.create("text/plain", Charset.forName("UTF-8"));
            builder.addTextBody("account", account, contentType);
            builder.addPart("userList", new StringBody(userList.toJSONString(), ContentType.APPLICATION_JSON));
            // Every entry adds one more part named "files"; the order follows the map's iteration,
            // which for the HashMaps built in this class is not insertion order.
            for(Map.Entry<String, byte[]> entry : fileMap.entrySet()){
                String fileName = entry.getKey();
                byte[] fileBytes = entry.getValue();
                builder.addBinaryBody("files", fileBytes, ContentType.DEFAULT_BINARY, fileName);
            }
            request.setEntity(builder.build());
            response = httpClient.execute(request);
            HttpEntity entity = response.getEntity();
            // The status handling is the same as in the other overloads: anything other than 200
            // throws, with the body text included when an entity is present.
            if (response.getStatusLine().getStatusCode() != 200) {
                if (entity != null) {
                    throw new ERPException(String.format("消息服务网络请求错误：url=%s，code=%s，message=%s", url, response.getStatusLine().getStatusCode(), EntityUtils.toString(entity)));
                } else {
                    throw new ERPException(String.format("消息服务网络请求错误：url=%s， code=%s", url, response.getStatusLine().getStatusCode()));
                }
            }
        } catch (IOException e) {
            throw new ERPException("消息发送网络通信错误："+url, e);
        }finally {
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * 邮件发送
     */
    private static void sendHttpPost(String url, Map<String, byte[]> fileMap, String title, String content, String account, JSONArray userList, JSONArray ccUserList){
        CloseableHttpResponse response = null;
        try {
            HttpPost request = new HttpPost(url);
            // Email needs title and content as text parts, so this overload builds its own
            // multipart body instead of reusing the file-map one.
            request.addHeader("token", DravedorOSUtils.generateToken(UserSession.current().getUserId()));
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            ContentType contentType = ContentType.create("text/plain", Charset.forName("UTF-8"));
            builder.addTextBody("title", title, contentType);
            builder.addTextBody("content", content, contentType);
            builder.addTextBody("account", account, contentType);
            builder.addPart("userList", new StringBody(userList.toJSONString(), ContentType.APPLICATION_JSON));
            // Because Email.sendEmail always passes a non-null cc array, this part is present even
            // when it only holds "[]".
            builder.addPart("ccUserList", new StringBody(ccUserList.toJSONString(), ContentType.APPLICATION_JSON));
            // With an empty map this loop adds nothing, and the mail is posted with no attachment
            // parts.
            for(Map.Entry<String, byte[]> entry : fileMap.entrySet()){
                String fileName = entry.getKey();
                byte[] fileBytes = entry.getValue();
                builder.addBinaryBody("files", fileBytes, ContentType.DEFAULT_BINARY, fileName);
            }
            request.setEntity(builder.build());
            response = httpClient.execute(request);
            HttpEntity entity = response.getEntity();
            // A rejected mail surfaces as an ERPException, so the caller gets the same errors here
            // as from the other channels.
            if (response.getStatusLine().getStatusCode() != 200) {
                if (entity != null) {
                    throw new ERPException(String.format("消息服务网络请求错误：url=%s，code=%s，message=%s", url, response.getStatusLine().getStatusCode(), EntityUtils.toString(entity)));
                } else {
                    throw new ERPException(String.format("消息服务网络请求错误：url=%s， code=%s", url, response.getStatusLine().getStatusCode()));
                }
            }
        } catch (IOException e) {
            throw new ERPException("消息发送网络通信错误："+url, e);
        }finally {
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
