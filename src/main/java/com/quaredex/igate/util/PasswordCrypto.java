/*
 * Marks encrypted passwords with a "{IGT}" prefix, so isCrypted can tell them from plain text and
 * decrypt passes plain values through unchanged; the cipher work is left to Crypto. After Spring
 * builds the bean, initialize registers it through Password.setPasswordCrypto.
 */
package com.quaredex.igate.util;

import com.quaredex.imanager.message.MessageLog;
import com.quaredex.imanager.password.IPasswordCrypto;
import com.quaredex.imanager.password.Password;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component
public class PasswordCrypto implements IPasswordCrypto {

	protected final Log logger = LogFactory.getLog(getClass());

	@Override
	public boolean isCrypted(String password) {
		return StringUtils.startsWith(password, "{IGT}");
	}

	@Override
	public String encrypt(String password) {
		return "{IGT}" + Crypto.encrypto(password);
	}

	@Override
	public String decrypt(String password) {
		if (isCrypted(password)) {
			// Five is the length of "{IGT}", so only the text after the prefix reaches
			// Crypto.decrypto.
			return Crypto.decrypto(password.substring(5));
		}

		return password;
	}

	@PostConstruct
	public void initialize() {
		Password.setPasswordCrypto(this);

		if (logger.isInfoEnabled()) {
			MessageLog.info(logger, "IGCM0030", "[IGCM0030] Initialized");
		}
	}
}
