/*
 * Callback receiving one message as its topic, tag and body strings.
 */
package com.calvito.tools.message;

/**
 * 消息监听器：处理OS消息队列推送到数字域的消息
 *
 */
public interface MessageListener {

	void onMessage(String topic, String tag, String body);

}
