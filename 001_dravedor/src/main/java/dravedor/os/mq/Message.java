/*
 * Mutable message bean with getters and setters for every field. The six-argument constructor
 * fills all fields except domain, which stays null until setDomain is called. The no-argument
 * constructor leaves every field at its default, with timestamp at 0.
 */
package dravedor.os.mq;

/**
 * 消息：由数字域发布到OS消息队列
 *
 */
public class Message {

	private String domain;
	private String id;
	private String topic;
	private String tag;
	private String body;
	private String source;
	private long timestamp;

	public Message() {
	}

	public Message(String id, String topic, String tag, String body, String source, long timestamp) {
		this.id = id;
		this.topic = topic;
		this.tag = tag;
		this.body = body;
		this.source = source;
		this.timestamp = timestamp;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
