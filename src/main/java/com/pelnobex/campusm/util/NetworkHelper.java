/*
 * Small static helpers for checking connectivity, building dom4j request elements and reading a
 * response stream into a string.
 */
package com.pelnobex.campusm.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.dom4j.Element;
import org.dom4j.QName;

public class NetworkHelper {

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// False when no network is active, as the manager then returns null.
		return info != null && info.isConnected();
	}

	/**
	 * Adds a child element in the parent's namespace holding the text content (empty for null).
	 */
	public static void createdom4jElementWithContent(Element parent, String name, String content) {
		Element element = parent.addElement(new QName(name, parent.getNamespace()));
		if (content != null) {
			element.setText(content);
		}
	}

	public static String convertStreamToString(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Copies in 4096-byte chunks until read returns -1 at the end of the stream.
		for (int n = is.read(buffer); n != -1; n = is.read(buffer)) {
			out.write(buffer, 0, n);
		}
		// The stream is closed here, so callers must not read it again; the whole body is held in
		// memory before it is decoded as UTF-8.
		is.close();
		return out.toString("UTF-8");
	}
}
