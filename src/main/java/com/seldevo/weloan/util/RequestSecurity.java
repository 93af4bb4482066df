/*
 * Singleton the screens use to sign requests and encode files. md532Request builds the string to
 * hash, md532String turns it into 32 lowercase hex digits, and base64Img reads a whole file into
 * one Base64 line.
 */
package com.seldevo.weloan.util;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 请求签名: 按顺序的 key=value 参数, 时间戳和与服务器共享的密钥做MD5
 */
public class RequestSecurity {

	private static final String KEY = "weloan-sign-key";

	private static RequestSecurity instance = new RequestSecurity();

	public static RequestSecurity getInstance() {
		return instance;
	}

	public String md532Request(String[] params, String timestamp) {
		StringBuilder builder = new StringBuilder();
		for (String param : params) {
			builder.append(param).append("&");
		}
		// For example, the params userId=7 and content=hi with timestamp 1000 give
		// userId=7&content=hi&timestamp=1000&key= followed by KEY; reordering the params changes
		// the hash.
		builder.append("timestamp=").append(timestamp).append("&key=").append(KEY);
		return md532String(builder.toString());
	}

	public String md532String(String content) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes("UTF-8"));
			StringBuilder builder = new StringBuilder();
			for (byte b : digest) {
				// Masking stops negative bytes from sign-extending, and %02x keeps leading zeros,
				// so each byte adds exactly two digits.
				builder.append(String.format("%02x", b & 0xff));
			}
			return builder.toString();
		} catch (NoSuchAlgorithmException | IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 图片文件的Base64编码
	 */
	public String base64Img(String path) {
		File file = new File(path);
		// For a missing file the length is 0 and opening the stream throws, so the method returns
		// an empty result.
		byte[] bytes = new byte[(int) file.length()];
		try {
			FileInputStream in = new FileInputStream(file);
			int read = 0;
			while (read < bytes.length) {
				read += in.read(bytes, read, bytes.length - read);
			}
			in.close();
		} catch (IOException e) {
			return "";
		}
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}
}
