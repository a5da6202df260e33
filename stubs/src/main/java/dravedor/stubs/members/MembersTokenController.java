// Stand-in for the OS members app (dravedor.os.members) that the DravedorOS instance serves: only the token calls
// this project makes. Tokens are really issued and kept as sessions of the current data area.
package dravedor.stubs.members;

import java.util.UUID;

import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;

@RestController
@RequestMapping("apps/dravedor.os.members/token")
public class MembersTokenController {

	private static UserSessionManager sessions() {
		return ObjectContainer.getInstance(UserSessionManager.class, DataAreaHelper.getCurrentDataArea());
	}

	/** Issues a token for the user: {code:0, result:token}. */
	@RequestMapping("createToken")
	public String createToken(String userId, String token) {
		String issued = UUID.randomUUID().toString().replace("-", "");
		sessions().addSession(issued, new UserSession(userId, DataAreaHelper.getCurrentDataArea()));
		return new JSONObject().fluentPut("code", 0).fluentPut("result", issued).toJSONString();
	}

	/** The user of the token in the header: {success:true, result:{UserId}}, else success false and a message. */
	@RequestMapping("getUser")
	public String getUser(@RequestHeader(value = "token", required = false) String token) {
		UserSession session = sessions().getSession(token);
		if (session == null)
			return new JSONObject().fluentPut("success", false).fluentPut("message", "token无效或已过期").toJSONString();
		return new JSONObject().fluentPut("success", true)
				.fluentPut("result", new JSONObject().fluentPut("UserId", session.getUserId())).toJSONString();
	}
}
