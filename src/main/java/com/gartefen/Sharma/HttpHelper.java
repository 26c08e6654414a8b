package com.gartefen.Sharma;

import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Plain HTTP downloads for FileDownloader.
 */
final class HttpHelper {
	/** Least time between two progress reports, in milliseconds. */
	private static final long PROGRESS_INTERVAL = 250L;

	private HttpHelper() {
	}

	/**
	 * Opens a connection that follows redirects.
	 * @param url the address
	 * @param acceptHeader the Accept header, or null for none
	 * @param userAgent the User-Agent header, or null for the default
	 * @param connectTimeout connect time-out in milliseconds
	 * @param readTimeout read time-out in milliseconds
	 * @return the connection, not yet connected
	 * @throws IOException when the address is not an HTTP one or cannot be opened
	 */
	static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		if (!(connection instanceof HttpURLConnection)) {
			throw new IOException("Not an HTTP address: " + url);
		}
		HttpURLConnection http = (HttpURLConnection) connection;
		http.setConnectTimeout(connectTimeout);
		http.setReadTimeout(readTimeout);
		http.setInstanceFollowRedirects(true);
		if (acceptHeader != null) {
			http.setRequestProperty("Accept", acceptHeader);
		}
		if (userAgent != null) {
			http.setRequestProperty("User-Agent", userAgent);
		}
		return http;
	}

	/**
	 * Connects and compares the answer's content type, without its parameters, with the given ones.
	 * @param connection the connection
	 * @param mimeTypes the refused types, such as "text/html"
	 * @return true when the answer has one of them
	 */
	static boolean hasUnacceptableMimeType(HttpURLConnection connection, Collection mimeTypes) {
		String type = connection.getContentType();
		if (type == null) {
			return false;
		}
		type = type.split(";")[0].trim().toLowerCase(Locale.US);
		for (Object mimeType : mimeTypes) {
			if (mimeType != null && type.equals(mimeType.toString().toLowerCase(Locale.US))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the answer's body to the file, reporting progress, until it ends or the listener is
	 * cancelled. A file left incomplete, by a cancel or an error, is deleted.
	 * @param connection the connection
	 * @param file the file to write
	 * @param listener told of the progress; its cancelled flag stops the transfer
	 * @throws IOException when the answer is not a 2xx one or the transfer fails
	 */
	static void saveToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
		try {
			int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			long total = Math.max(connection.getContentLength(), 0);
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			boolean complete = false;
			try {
				byte[] buffer = new byte[8192];
				long progress = 0;
				long reported = 0;
				int count;
				while (!listener.cancelled && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					progress += count;
					long now = SystemClock.uptimeMillis();
					if (now - reported >= PROGRESS_INTERVAL) {
						reported = now;
						listener.onProgress(progress, total);
					}
				}
				if (!listener.cancelled) {
					listener.onProgress(progress, total);
					complete = true;
				}
			} finally {
				out.close();
				in.close();
				if (!complete) {
					file.delete();
				}
			}
		} finally {
			connection.disconnect();
		}
	}
}
