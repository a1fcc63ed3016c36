/*
 * Streams a file through an MD5 MessageDigest in 8 KB chunks and formats the 16-byte digest as 32
 * lowercase hex characters.
 */
package com.fc.tjlib.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import lib.image.loader.util.IoUtils;

public class Md5Util {

	/**
	 * Lower-case hex MD5 of the file's bytes.
	 */
	public static String fileMd5(File file) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream is = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int len;
			// Stops at the -1 end-of-stream mark, and the finally block closes the stream even
			// when a read throws.
			while ((len = is.read(buffer)) > 0) {
				digest.update(buffer, 0, len);
			}
		} finally {
			IoUtils.closeSilently(is);
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : digest.digest()) {
			// %02x keeps the leading zero, so byte 0x0a becomes "0a".
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
