// Stand-in for the OS's message middleware (a server that can't be had here): accepts each message and keeps
// them in order, to be read back.
package dravedor.stubs.mq;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import dravedor.os.mq.Message;
import dravedor.os.mq.OSMQ;

public class MemoryOSMQ implements OSMQ {
	private final List<Message> messages = new CopyOnWriteArrayList<>();

	@Override
	public boolean send(Message msg) {
		return messages.add(msg);
	}

	public List<Message> getMessages() {
		return new ArrayList<>(messages);
	}
}
