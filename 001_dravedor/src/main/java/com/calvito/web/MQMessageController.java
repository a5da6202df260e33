/*
 * Exposes two HTTP endpoints under /os/mq. One forwards a posted Message to the OSMQ instance held
 * in the object container. The other loads a named listener class and passes it a topic, tag and
 * body. Both check an access_token header first and return a JSON-serialized Response rather than
 * throwing, so callers must read the payload to tell success from error.
 */
package com.calvito.web;

import com.alibaba.fastjson.JSONObject;
import com.calvito.tools.message.MessageListener;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.spring.Authorize;
import dravedor.erp.framework.spring.AuthorizePolicy;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.os.domain.DomainInfo;
import dravedor.os.mq.Message;
import dravedor.os.mq.OSMQ;
import dravedor.os.utils.DomainUtils;
import dravedor.os.utils.OSNamingUtils;
import dravedor.os.web.model.Response;

import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 中间件客户端消息接收接口：消息发布、消息监听器执行
 */
@RestController
@RequestMapping("/os/mq")
public class MQMessageController {

	private static Logger log = LoggerFactory.getLogger(MQMessageController.class);
	
	/**
	 * Framework authorization is turned off for this route. The comparison of the access_token
	 * header with the OS service token is the only check, and it runs only when the environment
	 * configuration has an os-configuration section.
	 */
	@RequestMapping("/publish")
	@Authorize(policy=AuthorizePolicy.None)
	public String publish(@RequestHeader("access_token") String access_token, @RequestBody Message message){ 
		DravedorEnvironment osEnv = ObjectContainer.getInstance(DravedorEnvironment.class);
		Object config = osEnv.getConfiguration().getSection("os-configuration");
		if (config == null) {
			return JSONObject.toJSONString(Response.error("当前环境非OS实例，不支持此操作"));
		}

		Map<String,String> osService = OSNamingUtils.getOSService().get();
		String serviceToken = osService.get("access_token");
		if (!serviceToken.equals(access_token)) {
			return JSONObject.toJSONString(Response.error("访问令牌错误"));
		}
		
		try {
			OSMQ mq = ObjectContainer.getInstance(OSMQ.class);
			Boolean success = false;
			if(mq != null){
				// The admin wrapping applies only when the current thread has no session; an
				// existing session is kept as is.
				if (UserSession.current() == null ){
					//无当前会话时以系统超级管理员身份发送
					success = ServiceDispatcher.supplyService("admin",() -> {return mq.send(message);});
					return JSONObject.toJSONString(success ? Response.success() : Response.error("消息发送失败"));
				} else {
					success = mq.send(message);
					return JSONObject.toJSONString(success ? Response.success() : Response.error("消息发送失败"));
				}
			}
			// Reached only when the container returns no OSMQ instance.
			return JSONObject.toJSONString(Response.error("消息发送失败"));
		} catch (Throwable e) {
			// Any throwable from sending, including Errors, is logged together with the message
			// and returned as an error carrying only the exception message.
			log.error("消息发布失败："+message , e);
			return JSONObject.toJSONString(Response.error(e.getMessage()));
		}
	}

	@PostMapping("/execute")
	public String executeMQListener(@RequestHeader("access_token") String accessToken, String listenerClass, String topic, String tag, String body) {
		DomainInfo domain = DomainUtils.getCurrentDomain();
		if (domain == null) {
			return JSONObject.toJSONString(Response.error("获取域信息为空，无法执行操作！"));
		}
		if (!domain.getAccessToken().equals(accessToken)) {
			return JSONObject.toJSONString(Response.error("访问令牌错误"));
		}
		try {
			// The overload below runs through ServiceDispatcher as admin. A failure may come back
			// wrapped in an ExecutionException, which is unwrapped one level so that both the log
			// and the returned stack trace show the listener's own cause.
			ServiceDispatcher.runService("admin",() -> {executeMQListener(listenerClass, topic, tag, body);});
		} catch (Throwable e) {
			Throwable cause = e;
			if (cause instanceof ExecutionException && cause.getCause() != null) {
				cause = cause.getCause();
			}
			log.error(String.format("消息监听器执行错误：%s", listenerClass), cause);
			return JSONObject.toJSONString(Response.error(ExceptionUtils.getStackTrace(cause)));
		}
		return JSONObject.toJSONString(Response.success());
	}

	/**
	 * Loads the class by its full name, creates it with its no-argument constructor and calls
	 * onMessage on the same thread. A class that does not implement MessageListener is only
	 * logged, so the endpoint still reports success. Missing-class, instantiation and access
	 * failures become ERPException, and exceptions thrown by onMessage propagate unchanged.
	 */
	public void executeMQListener(String classFullName, String topic, String tag, String body) {
		try {
			Class<?> listenerClass = ClassUtils.loadClass(classFullName);
			if (MessageListener.class.isAssignableFrom(listenerClass)) {
				MessageListener listener = (MessageListener) listenerClass.newInstance();
				listener.onMessage(topic, tag, body);
			}else {
				log.warn(String.format("无效的消息处理程序%s，未实现%s接口", listenerClass.getName(), MessageListener.class.getName()));
			}
		} catch (ClassNotFoundException e) {
			throw new ERPException(String.format("处理程序【%s】类不存在", classFullName), e);
		} catch (InstantiationException | IllegalAccessException e) {
			throw new ERPException(String.format("处理程序【%s】执行异常：", classFullName), e);
		}
	}
}
