/*
 * Serialises fixed-shape JSON replies with fastjson. Success replies carry errcode 0 and an empty
 * errmsg; error replies carry errcode 1 and a fixed failure errmsg. The content field holds the
 * caller's text or a default.
 */
package dravedor.osclass;

import com.alibaba.fastjson.JSONObject;

public class ResultUtil {
	public static String successResult() {
		JSONObject result=new JSONObject();
		result.put("errcode",0);
		result.put("errmsg","");
		result.put("content","操作成功");
		return result.toJSONString();
	}
	
	public static String successResult(String content) {
		JSONObject result=new JSONObject();
		result.put("errcode",0);
		result.put("errmsg","");
		result.put("content",content);
		return result.toJSONString();
	}

	public static String errorResult() {
		JSONObject result=new JSONObject();
		result.put("errcode",1);
		result.put("errmsg","操作失败");
		result.put("content","操作失败");
		return result.toJSONString();
	}
	
	/**
	 * The argument goes into content, not errmsg, so errmsg always keeps its fixed failure text.
	 */
	public static String errorResult(String errmsg) {
		JSONObject result=new JSONObject();
		result.put("errcode",1);
		result.put("errmsg","操作失败");
		result.put("content",errmsg);
		return result.toJSONString();
	}
}
