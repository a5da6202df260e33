/*
 * Publishes a Message to an MQ queue and reports success as a boolean.
 */
package dravedor.os.mq;

/**
 * 消息队列接口，操作MQ队列发布消息
 *
 */
public interface OSMQ {

	public boolean send(Message msg);

}
