// Stand-in for the OS Chat app (dravedor.os.Chat) that the DravedorOS instance serves: keeps each message pushed
// to it, to be read back.
package dravedor.stubs.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import com.alibaba.fastjson.JSONObject;

@RestController
@RequestMapping("apps/dravedor.os.Chat/OS")
public class ChatController {
	private static final List<JSONObject> messages = new CopyOnWriteArrayList<>();

	@PostMapping("sendMessage")
	public String sendMessage(@RequestHeader(value = "token", required = false) String token, @RequestBody String message) {
		messages.add(JSONObject.parseObject(message).fluentPut("token", token));
		return new JSONObject().fluentPut("success", true).toJSONString();
	}

	public static List<JSONObject> getMessages() {
		return new ArrayList<>(messages);
	}
}
