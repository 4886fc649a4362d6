/*
 * Small driver that prints how MD5-like strings map to one of 101 CHUNK_DETAIL_ collection names,
 * and what the shortened Base64 form of an MD5 digest looks like. Both helpers are static and keep
 * no state; main only calls them and prints the results.
 */
package Utility.com.zallavia;

import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

public class test_2 {
	/**
	 * Hashes the string's bytes with Arrays.hashCode and takes the remainder modulo 101. Math.abs
	 * turns a negative remainder positive, so a hash of -205 gives -3, then 3, and the name
	 * CHUNK_DETAIL_3. Results run from CHUNK_DETAIL_0 to CHUNK_DETAIL_100.
	 */
	private static String getChunkNewCollectionName(String md5) {
		int mod = Arrays.hashCode(md5.getBytes());
		int chunkDetailDest = Math.abs(mod % 101);
		return "CHUNK_DETAIL_" + chunkDetailDest;
	}

	private static String convertStringTOBase64(String name) {
		String base64EncodeString = null;
		if (name != null) {
			// An MD5 digest is 16 bytes, which Base64 encodes as 24 characters ending in "==".
			// Dropping the last two leaves 22 characters, and "/" becomes "_". A null name returns
			// null.
			byte[] bytes = DigestUtils.md5(name);
			byte[] bytesEncoded = Base64.encodeBase64(bytes);
			base64EncodeString = new String(bytesEncoded);
			base64EncodeString = base64EncodeString.substring(0, base64EncodeString.length() - 2);
			base64EncodeString = base64EncodeString.replaceAll("/", "_");
		}
		return base64EncodeString;
	}

	public static void main(String[] args) {
		String md5="6fc234ad3752e1267b34fb12bcd6718b";
		// Same computation as getChunkNewCollectionName, but only the number is printed.
		int mod = Arrays.hashCode(md5.getBytes());
		int chunkDetailDest = Math.abs(mod % 101);
		System.out.println(chunkDetailDest);
		
		
		System.out.println("...."+getChunkNewCollectionName("7894c3f556893cefc55014fd0df879c4"));
		System.out.println("...."+convertStringTOBase64("e6e1ca2cb323c35ed29c37e9831359ba.59ad1f49e4b0a48286d37f13"));
	}

}
