package util;

import app.Application;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decrypts the passwords that the console hands to the connector. The encrypted form is the
 * Base64 of a 16-byte IV followed by the AES/CBC/PKCS5 cipher text; the AES key is the hex text
 * of the key file under the data directory.
 */
public class HMCAdapterUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(HMCAdapterUtil.class);

	public static final String KEY_FILE = Application.DATA_DIRECTORY + "/proxy.key";

	private static final int IV_LENGTH = 16;

	private HMCAdapterUtil() {}

	/**
	 * @return the plain text, or null when it cannot be decrypted
	 */
	public static String decrypt(String encrypted) {
		try {
			byte[] key = Hex.decodeHex(new String(Files.readAllBytes(Paths.get(KEY_FILE)), StandardCharsets.US_ASCII).trim());
			byte[] data = Base64.decodeBase64(encrypted);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(data, IV_LENGTH)));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (Exception e) {
			LOGGER.error("Could not decrypt the password: {}", e.getMessage());
			return null;
		}
	}
}
