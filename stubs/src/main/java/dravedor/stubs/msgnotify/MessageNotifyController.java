// Stand-in for the OS message-notify app (dravedor.os.msgnotify) that the DravedorOS instance serves: keeps each
// message sent to it (WeChat Work, DingTalk, mail, SMS, voice and chat are the OS's business), to be read back.
package dravedor.stubs.msgnotify;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

@RestController
@RequestMapping("apps/dravedor.os.msgnotify")
public class MessageNotifyController {
	private static final List<JSONObject> messages = new CopyOnWriteArrayList<>();

	/** A JSON message, kept with the path it came to. */
	@PostMapping(value = "{channel}/{method}", consumes = MediaType.APPLICATION_JSON_VALUE)
	public String send(@PathVariable String channel, @PathVariable String method, @RequestBody String message) {
		messages.add(JSONObject.parseObject(message).fluentPut("path", channel + "/" + method));
		return new JSONObject().fluentPut("success", true).toJSONString();
	}

	/** A multipart message: its fields (the user lists as JSON) and its files (name to Base64 content). */
	@PostMapping(value = "{channel}/{method}", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
	public String sendParts(@PathVariable String channel, @PathVariable String method, HttpServletRequest request)
			throws FileUploadException, java.io.UnsupportedEncodingException {
		JSONObject message = new JSONObject().fluentPut("path", channel + "/" + method);
		JSONObject files = new JSONObject();
		for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request)) {
			if (!item.isFormField())
				files.put(item.getName(), Base64.getEncoder().encodeToString(item.get()));
			else if (item.getFieldName().endsWith("List"))
				message.put(item.getFieldName(), JSON.parse(item.getString("UTF-8")));
			else
				message.put(item.getFieldName(), item.getString("UTF-8"));
		}
		messages.add(message.fluentPut("files", files));
		return new JSONObject().fluentPut("success", true).toJSONString();
	}

	public static List<JSONObject> getMessages() {
		return new ArrayList<>(messages);
	}
}
