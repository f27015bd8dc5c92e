package com.quadelor.walkwebclient.service;

import java.io.IOException;

/** SKELETON: to be written (issue 3). */
public class WebUtil {
	public static final String[] IMAGE_EXTS = {};
	public static final String[] OFFICE_EXTS = {};
	public static final String[] PACKAGE_EXTS = {};
	public static final String[] EXTENSIONS = {};

	public static String postQuery(String url, String parameter) throws IOException {
		throw new IOException("not written");
	}

	public static String Encrypt(String text, String key) {
		return null;
	}
}
