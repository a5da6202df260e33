/*
 * Sets the server up when the object is built: a servlet filter is mapped to every request path
 * and a listener that pushes system messages on record inserts is registered. The start and stop
 * callbacks do nothing.
 */
package dravedor;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServerListener;
import dravedor.erp.framework.core.ServletContextManager;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.osclass.SendMessage;
import dravedor.web.service.HttpBootFilter;

public class ServerListenerImpl implements ServerListener {
	public ServerListenerImpl() {
		ServletContextManager servletContextManager=ObjectContainer.getInstance(ServletContextManager.class);
		servletContextManager.addFilter("HttpBootFilter", HttpBootFilter.class, new String[]{"/*"});
		//注册系统消息
		try{
			// A failure here is only printed, so the filter stays registered and construction
			// still succeeds.
			SendMessage sendMessage=new SendMessage();
			ApplicationEventHelper.addApplicationListener(sendMessage);
		}catch (Exception e) {
			System.out.println("注册消息失败");
		}
	}
	
	@Override
	public void serverStarted() {
	}
	
	@Override
	public void serverStopping() {
		
	}

	
	
}
