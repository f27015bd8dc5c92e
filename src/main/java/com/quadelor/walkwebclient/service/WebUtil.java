/*
 * Holds the extension lists that decide which page links are attachments, and two static helpers
 * for the server. postQuery sends a JSON body over HttpURLConnection and reads the whole answer as
 * text. Encrypt turns a text into the keyed digest that is sent in its place. Neither keeps any
 * state.
 */
package com.quadelor.walkwebclient.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Talks to the platform's server and holds the attachment types that pages may offer.
 */
public class WebUtil {

	// Extensions keep their leading dot, as WebPageActivity.tryOpenUri compares them (".pdf").
	public static final String[] IMAGE_EXTS = {".jpg", ".jpeg", ".png", ".gif", ".bmp"};
	/**
	 * Each group list is a subset of EXTENSIONS, so a new type must also be added there to be
	 * downloaded.
	 */
	public static final String[] OFFICE_EXTS = {".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx", ".wps"};
	public static final String[] PACKAGE_EXTS = {".rar", ".zip"};
	// Every type that a page link downloads as an attachment instead of loading it.
	public static final String[] EXTENSIONS = {".jpg", ".jpeg", ".png", ".gif", ".bmp",
		".pdf", ".cebx", ".ceb", ".tif", ".tiff", ".rar", ".zip",
		".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx", ".wps"};

	/**
	 * The hex digits in order of value, 0 to 15.
	 */
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * POSTs the JSON text (UTF-8) to the url and returns the body of the answer.
	 * An unreachable server or an error status throws IOException.
	 */
	public static String postQuery(String url, String parameter) throws IOException {
		// Blocks on the network, so on Android it must not run on the UI thread.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			// The whole body is written before getInputStream, which is where the request is
			// completed and the answer awaited.
			OutputStream out = conn.getOutputStream();
			out.write(parameter.getBytes("UTF-8"));
			out.close();

			// getInputStream throws IOException for an error status, so only a successful answer's
			// body is read; finally disconnects in every case.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * The digest sent and saved in place of a password: HMAC-SHA256 of the text with the key, as
	 * lowercase hex. The same text and key always give the same digest.
	 */
	public static String Encrypt(String text, String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
			byte[] digest = mac.doFinal(text.getBytes("UTF-8"));
			char[] hex = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				// Each byte gives two hex digits, high nibble first; masking after the shift drops
				// the sign bits, so the byte 0xA5 gives "a5" and the 32-byte digest gives 64
				// characters.
				hex[i * 2] = HEX[(digest[i] >> 4) & 0x0f];
				hex[i * 2 + 1] = HEX[digest[i] & 0x0f];
			}
			return new String(hex);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when the HMAC or the UTF-8 encoding is not available.
		return null;
	}
}
