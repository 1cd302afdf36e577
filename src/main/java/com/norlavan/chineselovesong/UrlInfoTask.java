/*
 * Fetches a stream server's statistics page and hands the parsed result to one of two listeners.
 * load builds the page address from the stream address, reads the whole body and passes it to
 * parse. A page that does not parse does not throw: it sets badUrl and yields an empty record.
 * onPostExecute then picks the route: with a Listener, it reports the bad address before the
 * record; otherwise the inherited handling runs.
 */
package com.norlavan.chineselovesong;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's listener statistics and song title from its server's SHOUTcast-style
 * 7.html page: "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song
 * title". A page in another form marks the stream address as bad. A Listener hears of such an
 * address with code -1, then gets what was found: null when the lookup failed.
 */
class UrlInfoTask extends MetadataLoader<String> {
	interface Listener {
		void onUrlInfo(TrackMetadata trackMetadata);

		void onUrlError(String errUrl, int responseCode);
	}

	private final Listener urlListener;

	UrlInfoTask(Listener listener) {
		// The cast decides which parent constructor receives the null, since the parent has more
		// than one constructor that takes a listener.
		super((MetadataListener) null);
		urlListener = listener;
	}

	UrlInfoTask(AsyncTaskListener listener) {
		super(listener);
		urlListener = null;
	}

	/**
	 * The statistics in a 7.html page, or null when the page holds none.
	 */
	static TrackMetadata parse(String page) {
		// Tags are stripped before splitting, and the limit of 7 keeps any commas inside the song
		// title in the last field: "<body>5,1,9,100,7,128,A, B</body>" gives "5" through "128" and
		// then "A, B".
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Fewer than seven fields means the page is not a statistics line, for example an HTML
		// page without enough commas.
		if (fields.length < 7) {
			return null;
		}
		TrackMetadata metadata = new TrackMetadata();
		try {
			// If any of the first six fields is not a plain integer after trimming, the whole page
			// counts as unparsable.
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.online = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.totalListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		metadata.songTitle = fields[6].trim();
		return metadata;
	}

	@Override
	TrackMetadata load(String streamUrl) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
		// SHOUTcast servers give the statistics only to browsers.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		try {
			// A non-200 status is thrown as an IOException, which is not the bad-address path:
			// badUrl stays unset.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(streamUrl + " answered " + connection.getResponseCode());
			}
			StringBuilder page = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			// Lines are joined without separators; the statistics answer is a single line, so no
			// field boundary is lost.
			for (String line; (line = reader.readLine()) != null; ) {
				page.append(line);
			}
			TrackMetadata metadata = parse(page.toString());
			if (metadata == null) {
				badUrl = streamUrl;
				return TrackMetadata.empty();
			}
			return metadata;
		} finally {
			connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		if (urlListener == null) {
			super.onPostExecute(metadata);
			return;
		}
		// The address error comes first, so a listener can mark the address before it handles the
		// record that follows.
		if (badUrl != null) {
			urlListener.onUrlError(badUrl, -1);
		}
		urlListener.onUrlInfo(metadata);
	}
}
