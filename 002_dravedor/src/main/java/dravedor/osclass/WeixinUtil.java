/*
 * Holds string keys for application modules and offers a login check against the current user
 * session.
 */
package dravedor.osclass;

import dravedor.erp.framework.security.UserSession;

public final class WeixinUtil {
	/**
	 * Several values differ from their constant names: KEY_APPLICATION_VOTE is summary,
	 * KEY_APPLICATION_CONTACTS is organization and KEY_APPLICATION_KNOWLEDGE is zhishi. Match on
	 * the value, not the name.
	 */
	public static final String KEY_APPLICATION_Message="messagenotice";
	public static final String KEY_APPLICATION_HOMEPAGE="homepage";
	public static final String KEY_APPLICATION_CONTACTS="organization";
	public static final String KEY_APPLICATION_NOTICE="notice";
	public static final String KEY_APPLICATION_NEWSPOLICY="news";
	public static final String KEY_APPLICATION_MINUTES="minutes";
	public static final String KEY_APPLICATION_VOTE="summary";
	public static final String KEY_APPLICATION_SENDPICTURE="sendPicture";
	public static final String KEY_APPLICATION_MEET="meet";
	public static final String KEY_APPLICATION_COURSE="course";
	public static final String KEY_APPLICATION_KNOWLEDGE= "zhishi";
	public static final String KEY_APPLICATION_BOARDROOM="boardroom";
	public static final String KEY_APPLICATION_QUESTIONNAIRE= "questionnaire";
	public static final String KEY_APPLICATION_VISITOR="visitor";
	public static final String KEY_APPLICATION_TEST="test";
	public static final String KEY_APPLICATION_LEVEL="level";
	public static final String KEY_APPLICATION_SIGN="sign";
	
	
    public static boolean checkLogin(){
    	// Returns false when there is no session or its user id is the empty string. Any other id,
    	// including null, counts as logged in.
    	if(UserSession.current()==null||"".equals(UserSession.current().getUserId())){
			return false;
		}
		return true;
    }
}
