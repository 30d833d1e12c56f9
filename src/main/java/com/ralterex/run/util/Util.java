/*
 * Static helpers: one returns the MD5 hex digest of a string's UTF-8 bytes, and one asks the
 * PackageManager whether a package name is installed.
 */
package com.ralterex.run.util;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 杂项工具
 */
public class Util {

	/** 字符串的 MD5(32 位小写十六进制),用作缓存文件名 */
	public static String md5(String str) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(str.getBytes("UTF-8"));
			byte[] encryption = md5.digest();
			StringBuilder strBuf = new StringBuilder();
			for (byte b : encryption) {
				// Masking with 0xff treats each byte as unsigned, and single digits are
				// zero-padded, e.g. byte 0x0a becomes 0a, so the 16-byte digest always gives 32
				// characters.
				String hex = Integer.toHexString(0xff & b);
				if (hex.length() == 1) {
					strBuf.append('0');
				}
				strBuf.append(hex);
			}
			return strBuf.toString();
		} catch (NoSuchAlgorithmException e) {
			// Both checked exceptions are rethrown unchecked, since Java platforms are required to
			// provide MD5 and UTF-8.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 本机是否已安装该包名的应用 */
	public static boolean checkLocalAppExistOrNot(Context context, String packageName) {
		if (packageName == null || packageName.length() == 0) {
			return false;
		}
		try {
			// Flags 0 asks only for basic info; a missing package throws NameNotFoundException,
			// which maps to false.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
