package it.cup2000.utils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Stand-in for the maker's it.cup2000 utility library, which is not served: only what the updater calls.
 * Cipher: AES/ECB/PKCS5Padding, key = SHA-256 of the key text, cipher text in Base64.
 */
public class Encrypter {

	private final SecretKeySpec key;

	public Encrypter(String key) throws GeneralSecurityException, IOException {
		this.key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")), "AES");
	}

	/**
	 * Decifra il testo in Base64.
	 */
	public String decrypt(String text) throws GeneralSecurityException, IOException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return new String(cipher.doFinal(Base64.decodeBase64(text)), "UTF-8");
	}

}
