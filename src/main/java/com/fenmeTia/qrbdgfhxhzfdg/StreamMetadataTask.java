/*
 * Fetches the status page with 15-second timeouts, pulls the body with BODY, unescapes its HTML
 * entities and splits it into seven fields, parsing the first six as integers. Each failure
 * returns fail with the url and a code: -3 for a response other than OK, -2 for an I/O error, and
 * -1 for a body without seven parseable fields.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's server status over HTTP: the Shoutcast status page /7.html at the root of
 * the stream's server, whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * Failures are reported with the stream's url (see TrackInfoListener.onError).
 */
public class StreamMetadataTask extends TrackInfoTask {
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public StreamMetadataTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected TrackMetadata doInBackground(Object... urls) {
		String url = (String) urls[0];
		StringBuilder page = new StringBuilder();
		try {
			URL stream = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// The server sends the status page to browsers and the stream to other clients.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return fail(url, -3);
				}
				Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
				char[] buffer = new char[1024];
				for (int n; (n = in.read(buffer)) > 0; ) {
					page.append(buffer, 0, n);
				}
			}
			finally {
				connection.disconnect();
			}
		}
		catch (IOException e) {
			return fail(url, -2);
		}
		Matcher body = BODY.matcher(page);
		// The limit of 7 keeps commas in the song title inside the last field: "5,1,9,100,4,128,A,
		// B" gives the title "A, B". No body match gives an empty array and code -1.
		String[] values = body.find() ? Html.fromHtml(body.group(1)).toString().trim().split(",", 7) : new String[0];
		if (values.length < 7) {
			return fail(url, -1);
		}
		TrackMetadata status = new TrackMetadata();
		try {
			status.currentListeners = Integer.parseInt(values[0].trim());
			// STREAMSTATUS is stored as an int in online.
			status.online = Integer.parseInt(values[1].trim());
			status.peakListeners = Integer.parseInt(values[2].trim());
			status.maxListeners = Integer.parseInt(values[3].trim());
			status.uniqueListeners = Integer.parseInt(values[4].trim());
			status.bitrate = Integer.parseInt(values[5].trim());
		}
		catch (NumberFormatException e) {
			return fail(url, -1);
		}
		status.songTitle = values[6].trim();
		return status;
	}
}
