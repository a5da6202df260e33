/*
 * A REST endpoint under art/market returns the license stored under the key framework as a flat
 * JSON string. It copies each license field into a named key: customer, doc, id, status, type,
 * items, peoject and signature. Clients read the reply by those keys.
 */
package dravedor.web.controller;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.license.DravedorLicense;
import dravedor.erp.framework.license.LicenseManager;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 应用市场
 *
 */
@RequestMapping("art/market")
@RestController
public class ApplicationMarketController {
    
	/**
	 * 获取相应版本license信息
	 * @param appId
	 * @return
	 */
    @RequestMapping("/licenseInfo")
    public String licenseInfo(String appId) {
    	// The license is always read under the fixed key framework.
    	DravedorLicense dravedorLicense = LicenseManager.getLicense("framework");
    	JSONObject license = new JSONObject();
    	//客户方码
    	license.put("customer", dravedorLicense.getCustomer());
    	//许可doc
    	license.put("doc", dravedorLicense.getDoc());
    	//许可id
    	license.put("id", dravedorLicense.getId());
    	//许可当前状态
    	license.put("status", dravedorLicense.getLicenseStatus());
    	//许可类型
    	license.put("type", dravedorLicense.getLicenseType());
    	//规格
    	license.put("items", dravedorLicense.getLicensingItems());
    	//所属项目
    	license.put("peoject", dravedorLicense.getProject());
    	//签名
    	license.put("signature", dravedorLicense.getSignature());
    	return license.toJSONString();
    }
    
}
