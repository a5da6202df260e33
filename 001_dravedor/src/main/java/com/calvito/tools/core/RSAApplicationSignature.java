/*
 * Supplies the RSA hooks for ApplicationSignatureImpl. generateSignature signs the given bytes
 * with RSAUtils and wraps any failure in ERPException. verifySignature looks up the configured
 * public key and turns every failure into false rather than an exception.
 */
package com.calvito.tools.core;

import com.calvito.tools.util.RSAUtils;

import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;

/**
 * RSA应用程序包签名：以私钥加签，以本实例配置（os-configuration或domain-configuration的
 * application.signature.publicKey）中的公钥验签；未配置公钥时验签不通过
 */
public class RSAApplicationSignature extends ApplicationSignatureImpl {

	@Override
	protected String generateSignature(byte[] signatureData, String privateKey) {
		try {
			return RSAUtils.sign(signatureData, privateKey);
		} catch (Exception e) {
			throw new ERPException("应用签名生成失败", e);
		}
	}

	@Override
	protected boolean verifySignature(byte[] signatureData, String signature) {
		DravedorEnvironment environment = ObjectContainer.getInstance(DravedorEnvironment.class);
		// domain-configuration is consulted only when the os-configuration section is absent
		// entirely, not when that section merely lacks the key.
		ConfigurationSection section = environment.getConfiguration().getSection("os-configuration");
		if (section == null) {
			section = environment.getConfiguration().getSection("domain-configuration");
		}
		String publicKey = section == null ? null : section.getProperty("application.signature.publicKey");
		try {
			// Short-circuit order keeps RSAUtils.verify from running with a null key or signature.
			// Any exception it throws also counts as not verified.
			return publicKey != null && signature != null && RSAUtils.verify(signatureData, publicKey, signature);
		} catch (Exception e) {
			return false;
		}
	}
}
