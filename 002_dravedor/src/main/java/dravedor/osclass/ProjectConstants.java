/*
 * Holds project-wide constants and builds service URLs from a host and a port prefix. Both are
 * read once, when the class loads, from the framework's conf/environment.cfg XML file. Every URL
 * getter goes through the same host and the same prefix-plus-08 port, so a change to the file
 * reaches all of them after a restart.
 */
package dravedor.osclass;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.tools.io.FileIOXML;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 项目常量
 *
 */
public final class ProjectConstants {
	/**
	 * 每页显示记录数
	 */
	public static final int PAGE_SIZE = 12;
	
	public static final int TEMPORARY_DATE = 3;
	//服务器地址
	private static final String HOST;
	//端口号
	private static final int PORT_PREFIX ;
	
	static {
		// This runs on first use of the class. A missing file, a missing Property element or a
		// non-numeric PortPrefix fails class initialisation, and every later use of the class then
		// throws.
		File environment = new File(FrameworkEnvironment.getDravedorDir()
				+ "/conf/environment.cfg");
		Document document = FileIOXML
				.loadDocument(environment.getAbsolutePath());
		Element configuration = document.getRootElement();
		Element remoteHost = (Element) configuration
				.selectSingleNode("Property[@name='RemoteHost']");
		HOST = remoteHost.getTextTrim();
		Element portPrefix = (Element) configuration
				.selectSingleNode("Property[@name='PortPrefix']");
		PORT_PREFIX = Integer.parseInt(portPrefix.getTextTrim());
	}
		
	public static String getBaseURL(){
		return "http://" + HOST + ":" + PORT_PREFIX + "08";
	}
	
	public static String getHOSTURL(){
		return HOST + ":" + PORT_PREFIX + "08";
	}
	
	public static String getResourceURL(){
		// The current data area is added as the last path segment, so this URL changes with the
		// data area while getStandardResourceURL does not.
		return getBaseURL() + "/DravedorERP/resource" + "/"
		+ DataAreaHelper.getCurrentDataArea();
	}
	
	public static String getStandardResourceURL(){
		return getBaseURL() + "/DravedorERP/resource";
	}
	
	public static String getAttachmentURL(){
		return getResourceURL() + "/attachments";
	}
	
	public static String getCoryId(){
		return "YOUR_CORP_ID";
	}

	public static String getAppStore() {
		return "https://www.vendor.example";
	}

	public static String getApps() {
		return "http://www.vendor.example:55208";
	}

}
