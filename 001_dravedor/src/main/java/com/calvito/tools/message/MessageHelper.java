/*
 * Publishes a message with a topic, an optional tag and a body to a message-queue service. When a
 * current domain exists, it is sent over HTTP to the publish endpoint of the service that
 * OSNamingUtils locates. Otherwise, if the configuration has an "os-configuration" section, it is
 * handed to MQMessageController.publish in-process. Both public multicast methods check the topic
 * and pass to processMessage, and they drop its boolean result. One static RestTemplate, with a
 * FastJson converter added, is shared by every call.
 */
package com.calvito.tools.message;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.support.spring.FastJsonHttpMessageConverter;
import com.calvito.web.MQMessageController;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServerStat;
import dravedor.os.domain.DomainInfo;
import dravedor.os.mq.Message;
import dravedor.os.utils.DomainUtils;
import dravedor.os.utils.OSNamingUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * 消息处理器
 *
 */
public class MessageHelper {

    private static Logger log = Logger.getLogger(MessageHelper.class);
    /**
     * Built once in the static block and then reused by all threads and calls, so it must not be
     * changed per request.
     */
    private static RestTemplate restTemplate = null;

    static {
        restTemplate = new RestTemplate();
        // The FastJson converter is appended after the template's default converters, so it lets
        // the publish response be read as a JSONObject.
        restTemplate.getMessageConverters()
                .add(new FastJsonHttpMessageConverter());
    }

    /**
     * 广播消息
     *
     * @param messageTopic 消息主题
     * @param messageBody  消息体
     */
    public static void multicastMessage(String messageTopic, String messageBody) {
        // The tag is passed as null, so the HTTP request body carries "tag" with a null value.
        multicastMessage(messageTopic, null, messageBody);
    }

    /**
     * 广播消息
     *
     * @param messageTopic 消息主题
     * @param messageTag   消息标签
     * @param messageBody  消息体
     */
    public static void multicastMessage(String messageTopic, String messageTag,
                                        String messageBody) {
        // A null topic throws NullPointerException here, before any send is tried.
        Objects.requireNonNull(messageTopic, "消息主题不允许为空");
        processMessage(messageTopic, messageTag, messageBody);
    }

    /**
     * Returns false when the server is not started, no OS service is found, errcode is not 200, or
     * a RestClientException occurs. Returns true on errcode 200, after the in-process publish, or
     * when neither branch applies.
     */
    private static boolean processMessage(String topic, String tag, String body) {
        Objects.requireNonNull(topic, "消息主题不允许为空");

        // Messages sent before startup are dropped, and only the false return reports it.
        if (!ServerStat.getStat().isStarted()) {
            return false;// 系统没有启动不允许发送消息
        }

        DomainInfo currentDomain = DomainUtils.getCurrentDomain();
        if (currentDomain != null) {
            // The service map is read for "ip", "port" and "access_token".
            Optional<Map<String, String>> serviceOptional = OSNamingUtils.getOSService();
            if (!serviceOptional.isPresent()) {
                log.debug("消息发送错误，获取OS地址错误：topic=" + topic);
                return false;
            }

            String url = String.format("http://%s:%s/DravedorERP/web/os/mq/publish",
                    serviceOptional.get().get("ip"),
                    serviceOptional.get().get("port"));

            HttpHeaders requestHeaders = new HttpHeaders();
            requestHeaders.add("access_token", serviceOptional.get().get("access_token"));
            requestHeaders.setContentType(MediaType.APPLICATION_JSON_UTF8);

            Map<String, Object> requestBody = new HashMap<>();
            requestBody.put("domain", currentDomain.getName());
            // A fresh UUID is made on each call, so sending the same body twice yields two
            // distinct message ids.
            requestBody.put("id", UUID.randomUUID().toString());
            requestBody.put("topic", topic);
            requestBody.put("tag", tag);
            requestBody.put("body", body);
            requestBody.put("source", currentDomain.getName());
            requestBody.put("timestamp", System.currentTimeMillis());

            try {
                JSONObject response = restTemplate.postForObject(url,
                        new HttpEntity<Object>(requestBody, requestHeaders),
                        JSONObject.class);
                // Only errcode exactly 200 counts as success. fastjson's getIntValue reads a
                // missing errcode as 0, which is treated as a failure.
                if (response.getIntValue("errcode") == 200) {
                    return true;
                } else {
                    log.error(String.format("消息发送错误：errmsg=%s, message=%s",
                            response.getString("errmsg"),
                            requestBody));
                    return false;
                }
            } catch (RestClientException e) {
                // Only RestClientException is caught here, so any other runtime exception reaches
                // the caller.
                log.error(String.format("消息发送错误：%s", requestBody), e);
                return false;
            }
        }

        // Reached only when there is no current domain, because the domain branch above always
        // returns.
        if (ObjectContainer.getInstance(DravedorEnvironment.class)
                .getConfiguration()
                .getSection("os-configuration") != null) {
            Optional<Map<String, String>> osService = OSNamingUtils.getOSService();
            if (!osService.isPresent()) {
                log.debug("消息发送错误，获取OS地址错误：topic=" + topic);
                return false;
            }

            Message message = new Message(UUID.randomUUID().toString(),
                    topic,
                    tag,
                    body,
                    "",
                    System.currentTimeMillis());
            message.setDomain("");

            // The result of the in-process publish is not inspected, and the method then returns
            // true.
            new MQMessageController().publish(
                    osService.get().get("access_token"),
                    message);
        }

        return true;
    }
}
