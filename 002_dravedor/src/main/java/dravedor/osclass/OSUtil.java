/*
 * Builds base HTTP URLs for the OS service. The business URL comes from the service's socket
 * address and is kept in a static field once it is built. The token-check URL comes from the ip
 * and port map returned by the naming service.
 */
package dravedor.osclass;

import dravedor.erp.framework.tools.StringHelper;
import dravedor.os.utils.DravedorOSUtils;
import dravedor.os.utils.OSNamingUtils;

import java.net.InetSocketAddress;
import java.util.Map;

public class OSUtil {
	private static String busurl = "";
	private static String tokenurl = "";
	//业务请求
	public static String getbusurl() {
		if (StringHelper.isBlank(busurl)) {
			InetSocketAddress busServiceAddress = DravedorOSUtils.getOSServiceAddress();
			String host = busServiceAddress.getHostName();
			int port = busServiceAddress.getPort();
			busurl = "http://"+host+":"+port;
		}
		return busurl;
	}
	//token校验
	public static String gettokenurl() {
		if (StringHelper.isBlank(tokenurl)) {
			String url="";
			Map<String, String> dataMap = OSNamingUtils.getOSService().get();
			String ip = dataMap.get("ip");
			String port = dataMap.get("port");
			// A missing ip or port key becomes the text null inside the URL, because string
			// concatenation turns a null value into that text.
			url = "http://" + ip + ":" + port+"/DravedorERP/web/apps/dravedor.os.members";
			return url;
		}
		return tokenurl;
	}
}
