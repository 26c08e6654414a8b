package com.gartefen.Sharma;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status from its server's /7.html page, whose body is the SHOUTcast status
 * line CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * Returns null when the page can't be had or read.
 */
class LoadTrackTask extends MetadataTask<String> {

	private static final int TIMEOUT_MILLIS = 15000;

	LoadTrackTask(LoadTrackCallback callback) {
		super(callback);
	}

	@Override
	protected StreamInfo doInBackground(String... uris) {
		try {
			final URL streamUrl = new URL(uris[0]);
			final URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
			// SHOUTcast servers give the status page only to a browser
			final HttpURLConnection connection = HttpHelper.openConnection(pageUrl.toString(), null, "Mozilla/5.0",
					TIMEOUT_MILLIS, TIMEOUT_MILLIS);
			try {
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					return parse(read(connection.getInputStream()));
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/** The status line inside the page's body; the song title may hold commas and HTML entities. */
	private static StreamInfo parse(String page) {
		final String lowerPage = page.toLowerCase(Locale.US);
		final int bodyStart = lowerPage.indexOf("<body>");
		final int bodyEnd = lowerPage.indexOf("</body>", bodyStart);
		if (bodyStart < 0 || bodyEnd < 0) {
			return null;
		}
		final String[] fields = page.substring(bodyStart + "<body>".length(), bodyEnd).trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		try {
			return new StreamInfo(Html.fromHtml(fields[6]).toString().trim(),
					Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[4].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
