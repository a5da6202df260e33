/*
 * Listens for record inserts and, only for the table whose id is 30000017, forwards the matching
 * system message to the OS chat service. It reads the recipient and message id from the inserted
 * row, derives a domain label from the current domain, asks the members service for a token, and
 * loads the message row through LoadClass.SysMessage. It then posts the JSON body on a new thread,
 * so the inserting code does not wait for the push. Failures inside the send path are printed
 * rather than thrown.
 */
package dravedor.osclass;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.tools.MD5Helper;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterInsertEvent;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.os.domain.DomainInfo;
import dravedor.os.utils.DomainUtils;
import dravedor.os.utils.OSNamingUtils;
import dravedor.web.service.HttpBootUtil;

import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;

public class SendMessage implements
		ApplicationListener<DravedorRecordAfterInsertEvent> {

	public void onApplicationEvent(DravedorRecordAfterInsertEvent event) {
		DravedorRecord messagetable = event.getDravedorRecord();
		Class<? extends DravedorRecord> cls = messagetable.getClass();
		GOT_Table table = GOTHelper.getTableEntity(cls);
		String id = table.getId();
		String name="DravedorOS";
		// Inserts into any other table do no work beyond the table lookup above.
		if("30000017".equals(id)) {
				try {
					String ToUserId=(String)messagetable.getFieldValue("ToUserId");
					// The cast unboxes the value, so a null Readed field throws
					// NullPointerException, which is caught at the end of the method.
					boolean Readed=(boolean) messagetable.getFieldValue("Readed");
					String sysMessageId=(String)messagetable.getFieldValue("SysMessageId");
					DomainInfo currentDomain = DomainUtils.getCurrentDomain();
					String domainIp = "";
					int domainPort=0;
					// With no current domain, domain stays DravedorOS, the ip stays empty and the
					// port stays 0.
					String domain = name ;
					if (currentDomain != null) {
						name = currentDomain.getName();
						domainIp = currentDomain.getIp();
						domainPort=currentDomain.getPort();
						domain = name;
						// A hyphenated name keeps its fourth part, so a-b-c-d-e gives d. A name
						// with fewer than four parts throws ArrayIndexOutOfBoundsException, which
						// is caught below.
						if (name.contains("-")) {
							String[] split = name.split("-");
							domain = split[3];
						}
					}
					String osService = getOSService();
					
					//获取token
					String userId = "admin";
					// The token request is signed with an MD5 digest of the user id and a fixed
					// second argument, and that digest is sent as the token query parameter.
					String md5Hex = MD5Helper.md5Hex(userId, "YOUR_SECRET_KEY");//md5加密 userId 和 secretkey
					String requrltoken=osService+"/web/apps/dravedor.os.members/token/createToken?userId="+userId+"&token="+md5Hex;
					String httpGet = HttpBootUtil.httpGet(requrltoken, null);
					//解析token返回值
					JSONObject obj = JSONObject.parseObject(httpGet);
					Integer code=obj.getInteger("code");
					String token=obj.getString("result");
					
					if(!StringHelper.isBlank(osService)){
						
						String requrl=osService+"/web/apps/dravedor.os.Chat/OS/sendMessage";
						JSONObject data=new JSONObject();
						// 单引号转义，避免拼接HQL时被注入
						final String hql="from SysMessageTable smr where smr.SysMessageId = '"
				        		+String.valueOf(sysMessageId).replace("'", "''")+"'";
						// A null result takes the else branch: the missing id is printed and
						// nothing is sent.
						DravedorRecord message=DAOHelper.getUniqueRecord(LoadClass.SysMessage(), hql);
						 if (message != null) {				     		
				     		String fromUserId=(String) message.getFieldValue("FromUserId");
				     		String fromUserName=(String) message.getFieldValue("FromUserName");
				     		String content=(String)message.getFieldValue("Content");
				     		data.put("fromUserId",fromUserId);
				     		data.put("fromUserName", fromUserName);
				     		data.put("content", content);
				     		data.put("toUserId", ToUserId);
				     		data.put("domainPort",domainPort);
				     		data.put("domainIp",domainIp);
				     		data.put("messageId", sysMessageId);
				     		data.put("domain", domain);
				     		
				     	} else {
				     		System.out.println("找不到id为" + sysMessageId + "的记录");
				     		return;
				     	}
						if (StringHelper.isNotBlank(osService)) {
								// requrl, token and data are effectively final, which lets the
								// anonymous Runnable capture them. The listener returns right
								// after start without waiting, and errors on that thread are only
								// printed.
								Thread t=new Thread(new Runnable() {
									
									@Override
									public void run() {
										try{
										    HttpBootUtil.sendPostBody1(requrl, token, data.toJSONString());
										}catch (Exception e) {
											System.out.println("系统消息推送OS失败"+":"+ExceptionUtils.getMessage(e));
										}
										
									}
								});
								t.start();
						} 
					}else{
						System.out.println("消息推送失败,OSService域未在线");
					}
					
				} catch (Exception e) {
					System.out.println("系统消息推送OS失败"+":"+name+"-"+ExceptionUtils.getMessage(e));
				}
		}
		
	}
		public static String getOSService() {
			String url="";
			Map<String, String> dataMap = OSNamingUtils.getOSService().get();
			String ip = dataMap.get("ip");
			String port = dataMap.get("port");
			url = "http://" + ip + ":" + port+"/DravedorERP";
			return url;
		}
}
