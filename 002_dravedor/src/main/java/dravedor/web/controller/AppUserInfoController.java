/*
 * Spring REST endpoints under art/userinfo create, update, delete, deactivate, reactivate,
 * bulk-sync and list SysUser records through DAOHelper and DravedorRecord. Each method that writes
 * wraps its changes in DravedorSession.ttsbegin and ttscommit, finds the user by UserId with a
 * one-parameter HQL query, and then either inserts a record made by LoadClass.NewInstance or
 * changes the one it found. Success replies are fastjson strings with content, errmsg and errcode
 * 0, and failures are raised as ERPException. Membersynchronize takes users in as a JSON array,
 * and pullMember returns them as one.
 */
package dravedor.web.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.osclass.LoadClass;
import dravedor.osclass.ResultUtil;

import java.text.ParseException;
import java.util.List;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description 系统用户维护接口
 *
 */
@RequestMapping("art/userinfo")
@RestController
public class AppUserInfoController {

	/**
	 * 创建系统用户系统
	 * @param userId
	 * @param userName
	 * @param passWord
	 * @return
	 * @throws ParseException
	 */
	@RequestMapping("/adduser")
	public String adduser(String userId, String userName, String sex, String birthDate, String email, String position, String idCard, String weixinCode,
			String dingCode, String departmentId, String phone, String passWord) throws ParseException {
		JSONObject result = new JSONObject();
		// Both userId and userName must be present: null or empty fails before any lookup or
		// transaction, but a value made only of spaces passes.
		if (userId == null || "".equals(userId)) {
			throw new ERPException("员工编号不能为空");
		} else if (userName == null || "".equals(userName)) {
			throw new ERPException("员工姓名不能为空");
		}
		String hql = "from SysUser s where s.UserId = ?";
		// The positional ? is bound to userId. This lookup passes false, while deleteuser and
		// stopuser pass true and change the returned record directly.
		DravedorRecord user = DAOHelper.getUniqueRecord(LoadClass.SysUser(), hql, new Object[] { userId }, false);
		// An existing userId throws instead of overwriting, so adduser never changes a stored
		// user.
		if (user == null) {
			// The transaction opens only after the duplicate check, so a rejected request never
			// starts one.
			DravedorSession.ttsbegin();

			DravedorRecord sysuser = LoadClass.NewInstance(LoadClass.SysUser());
			// init runs before any field is set on the new record.
			sysuser.init();
			sysuser.setFieldValue("UserId", userId);
			sysuser.setFieldValue("UserName", userName);
			sysuser.setFieldValue("Weixin", weixinCode);
			sysuser.setFieldValue("Email", email);
			sysuser.setFieldValue("Password", passWord);
			// New users always start active.
			sysuser.setFieldValue("SysActive", true);
			sysuser.setFieldValue("Phone", phone);
			sysuser.doInsert();

			DravedorSession.ttscommit();
		} else {
			throw new ERPException(String.format("员工编号%s已存在", userId));
		}
		// errcode 0 marks success, and content and errmsg carry the same text.
		result.put("content", "新增成功");
		result.put("errcode", 0);
		result.put("errmsg", "新增成功");
		return result.toJSONString();
	}

	/**
	 * 修改用户信息
	 * @param userId
	 * @param userName
	 * @param passWord
	 * @param orgPassword
	 * @param sysActive
	 * @return
	 * @throws ParseException
	 */
	@RequestMapping("/updateuser")
	public String updateuser(String userId, String userName, String sex, String birthDate, String email, String position, String idCard, String weixinCode,
			String dingCode, String departmentId, String phone, String passWord, String orgPassword, Boolean sysActive) throws ParseException {
		JSONObject result = new JSONObject();
		// Unlike adduser, the transaction opens before the lookup, and userId is not checked for
		// empty.
		DravedorSession.ttsbegin();

		String hql = "from SysUser su where su.UserId = ?";
		DravedorRecord sysUser = DAOHelper.getUniqueRecord(LoadClass.SysUser(), hql, new Object[] { userId }, false);
		// The user is upserted: a found user is updated, and an unknown userId is inserted instead
		// of rejected.
		if (sysUser != null) {
			// The record found by the query is fetched again by RecId with the flag true, and it
			// is this second copy that gets changed and updated.
			sysUser = DAOHelper.findByRecId(LoadClass.SysUser(), sysUser.getRecId(), true);
			// Name, Weixin, Phone and Email are written from the parameters as given, even when
			// the request leaves them out.
			sysUser.setFieldValue("UserName", userName);
			sysUser.setFieldValue("Weixin", weixinCode);
			sysUser.setFieldValue("Phone", phone);
			sysUser.setFieldValue("Email", email);

			// A blank password keeps the stored one; for example passWord "" leaves Password as it
			// was.
			if (StringHelper.isNotBlank(passWord)) {
				sysUser.setFieldValue("Password", passWord);
			}

			// sysActive is a boxed Boolean, so a missing parameter arrives as null and leaves the
			// active flag as it was.
			if (sysActive != null) {
				sysUser.setFieldValue("SysActive", sysActive);
			}

			sysUser.update();
		} else {
			// On this insert path SysActive is set only when given; otherwise the record keeps
			// whatever init left.
			sysUser = LoadClass.NewInstance(LoadClass.SysUser());
			sysUser.init();

			sysUser.setFieldValue("UserId", userId);
			sysUser.setFieldValue("UserName", userName);
			sysUser.setFieldValue("Weixin", weixinCode);
			sysUser.setFieldValue("Phone", phone);
			sysUser.setFieldValue("Email", email);
			sysUser.setFieldValue("Password", passWord);

			if (sysActive != null) {
				sysUser.setFieldValue("SysActive", sysActive);
			}

			sysUser.insert();
		}

		// A single commit covers both the update branch and the insert branch.
		DravedorSession.ttscommit();

		result.put("content", "修改成功");
		result.put("errmsg", "修改成功");
		result.put("errcode", 0);
		return result.toJSONString();
	}

	/**
	 * 更新用户密码
	 * @param userId
	 * @param passWord
	 * @return
	 */
	@RequestMapping("/updPassword")
	public String updPassword(String userId, String passWord) {
		JSONObject result = new JSONObject();
		// The transaction starts before the lookup, so an unknown userId throws after ttsbegin and
		// never reaches ttscommit.
		DravedorSession.ttsbegin();

		String hql = "from SysUser su where su.UserId = ?";
		DravedorRecord sysUser = DAOHelper.getUniqueRecord(LoadClass.SysUser(), hql, new Object[] { userId }, false);
		if (sysUser != null) {
			sysUser = DAOHelper.findByRecId(LoadClass.SysUser(), sysUser.getRecId(), true);
			// Any value is stored, including blank, unlike updateuser, which skips blank
			// passwords.
			sysUser.setFieldValue("Password", passWord);
			sysUser.update();
		} else {
			throw new ERPException(String.format("员工编号%s不存在", userId));
		}

		DravedorSession.ttscommit();

		result.put("content", "修改成功");
		result.put("errmsg", "修改成功");
		result.put("errcode", 0);
		return result.toJSONString();
	}

	/**
	 * @param userId
	 * @return
	 */
	@RequestMapping("/deleteuser")
	public String deleteuser(String[] userId) {
		// Only a null array is rejected; an empty array deletes nothing and still reports success.
		if (userId == null) {
			throw new ERPException("员工编号不能为空");
		}
		DravedorSession.ttsbegin();

		for (String id : userId) {
			String hql = "from SysUser su where su.UserId = ?";
			DravedorRecord user = DAOHelper.getUniqueRecord(LoadClass.SysUser(), hql, new Object[] { id }, true);
			// The id admin is always skipped; for example ["u1","admin"] deletes only u1. Ids with
			// no match are passed over silently.
			if ("admin".equals(id)) {
				continue;
			}
			if (user != null) {
				user.doDelete();
			}
		}

		DravedorSession.ttscommit();

		JSONObject result = new JSONObject();
		// The reply reuses the same success text as the update endpoints.
		result.put("content", "修改成功");
		result.put("errmsg", "修改成功");
		result.put("errcode", 0);
		return result.toJSONString();
	}

	/**
	 * 禁用系统用户
	 * @param userId
	 * @return
	 */
	@RequestMapping("/stopuser")
	public String stopuser(String userId) {
		JSONObject result = new JSONObject();
		DravedorSession.ttsbegin();

		String hql = "from SysUser su where su.UserId = ?";
		DravedorRecord user = DAOHelper.getUniqueRecord(LoadClass.SysUser(), hql, new Object[] { userId }, true);
		// An unknown userId changes nothing, yet the call still reports success.
		if (user != null) {
			user.setFieldValue("SysActive", false);
			user.update();
		}

		DravedorSession.ttscommit();

		result.put("content", "修改成功");
		result.put("errmsg", "修改成功");
		result.put("errcode", 0);
		return result.toJSONString();
	}

	/**
	 * 激活系统用户
	 * @param userId
	 * @return
	 */
	@RequestMapping("/activeuser")
	public String activeuser(String userId) {
		JSONObject result = new JSONObject();
		DravedorSession.ttsbegin();

		String hql = "from SysUser su where su.UserId = ?";
		DravedorRecord user = DAOHelper.getUniqueRecord(LoadClass.SysUser(), hql, new Object[] { userId }, true);
		// As in stopuser, a missing user is a silent no-op.
		if (user != null) {
			user.setFieldValue("SysActive", true);
			user.update();
		}

		DravedorSession.ttscommit();
		result.put("content", "修改成功");
		result.put("errmsg", "修改成功");
		result.put("errcode", 0);
		return result.toJSONString();
	}

	/**
	 * @param data
	 * @return
	 */
	@PostMapping("/Membersynchronize")
	public String Membersynchronize(String data) {
        DravedorSession.ttsbegin();
        // data must be a JSON array of objects with keys userId, userName, email, passWord and
        // weixinCode; an element that is not an object fails the cast. The whole batch runs in the
        // one transaction begun above.
        JSONArray array = JSONArray.parseArray(data);
        for (Object object : array) {
            JSONObject jsonobject = (JSONObject) object;
            String userId = jsonobject.getString("userId");
            String userName = jsonobject.getString("userName");
            String email = jsonobject.getString("email");
            String passWord = jsonobject.getString("passWord");
            String weixinCode = jsonobject.getString("weixinCode");
            String hql = "from SysUser su where su.UserId=?";
            DravedorRecord usr = DAOHelper.getUniqueRecord(LoadClass.SysUser(), hql, new Object[] { userId }, true);
            // An unknown userId is inserted as an active user.
            if (usr == null) {
                DravedorRecord user = LoadClass.NewInstance(LoadClass.SysUser());
                user.init();
                user.setFieldValue("UserId", userId);
                user.setFieldValue("UserName", userName);
                user.setFieldValue("SysActive", true);
                user.setFieldValue("Email", email);
                user.setFieldValue("Weixin", weixinCode);
                user.setFieldValue("Password", passWord);
                user.insert();
            } else {
                // An existing user is reactivated and has Email and Weixin overwritten, while
                // Password changes only when the incoming one is not blank.
                usr.setFieldValue("UserId", userId);
                usr.setFieldValue("UserName", userName);
                if (StringHelper.isNotBlank(passWord)) {
                    usr.setFieldValue("Password", passWord);
                }

                usr.setFieldValue("SysActive", true);
                usr.setFieldValue("Email", email);
                usr.setFieldValue("Weixin", weixinCode);
                usr.update();
            }
        }

        DravedorSession.ttscommit();
        return ResultUtil.successResult("同步成功");
	}

	/**
	 * @return
	 */
	@PostMapping("/pullMember")
	public String pullMember() {
		// Passing null as the second argument here loads every SysUser. No transaction is opened,
		// because nothing is written.
		List<DravedorRecord> findList = DAOHelper.findList(LoadClass.SysUser(), null);
		JSONArray array = new JSONArray();
		for (DravedorRecord one : findList) {
			String userId = (String) one.getFieldValue("UserId");
			// SysActive must be non-null on every record, because it is unboxed into a primitive
			// boolean.
			boolean sysActive = (Boolean) one.getFieldValue("SysActive");
			String weixin = (String) one.getFieldValue("Weixin");
			String phone = (String) one.getFieldValue("Phone");
			String userName = (String) one.getFieldValue("UserName");
			// The output keys differ from Membersynchronize's input: weixin, not weixinCode, adds
			// phone and sysActive, and leaves out email and password.
			JSONObject obj = new JSONObject();
			obj.put("userId", userId);
			obj.put("sysActive", sysActive);
			obj.put("weixin", weixin);
			obj.put("phone", phone);
			obj.put("userName", userName);
			array.add(obj);
		}
		return array.toJSONString();
	}

}
