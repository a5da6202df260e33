/*
 * Message listener that writes the topic, tag and body of each message it receives as one
 * info-level log line.
 */
package dravedor.os.mq;

import com.calvito.tools.message.MessageListener;

import org.apache.log4j.Logger;

/**
 * 消费者，将接收到的消息写入日志
 *
 */
public final class LogMessageConsumer implements MessageListener {
	
	private Logger log = Logger.getLogger(LogMessageConsumer.class);

	@Override
	public void onMessage(String topic, String tag, String body) {
		log.info(String.format("topic：%s，tag：%s，body：%s", topic, tag, body));
	}

}
