/*
 * Returns the lowercase hex MD5 digest of the string's UTF-8 bytes.
 */
package Utility.com.zallavia;

import org.apache.commons.codec.digest.DigestUtils;

public class MD5Generator {

	public static String generateMD5OfString(String value) {
		return DigestUtils.md5Hex(value);
	}
}
