/*
 * Fetches a stream's Shoutcast status page off the main thread and gives the parsed counts and
 * song title to a listener. doInBackground builds the page address from the stream URI, reads the
 * whole body, strips markup and splits it into seven fields. onPostExecute then passes the result
 * to the listener on the main thread, or the shared empty instance if any step failed.
 */
package com.elnomex.snoring.sounds.effects;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a Shoutcast server's status page, /7.html on the stream's host and port. Its body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 * Any failure gives StreamMetadata.empty().
 */
public class StreamMetadataTask extends TrackInfoTask<String, StreamMetadata> {
    private final Listener listener;

    public interface Listener {
        void onMetadataLoaded(StreamMetadata metadata);
    }

    public StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... streamUris) {
        try {
            Uri stream = Uri.parse(streamUris[0]);
            // Uri.getPort gives -1 when the URI names no port, so the request falls back to 80.
            // The scheme is always http, whatever the stream's own scheme is.
            int port = stream.getPort() != -1 ? stream.getPort() : 80;
            HttpURLConnection connection = (HttpURLConnection) new URL("http", stream.getHost(), port, "/7.html").openConnection();
            // Shoutcast answers the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The body is read in 4 KB chunks until read returns -1, and the connection is
            // disconnected in finally even when reading throws.
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                connection.disconnect();
            }
            // Tags are removed before splitting, and the limit of 7 keeps commas inside the title:
            // "<body>12,1,40,500,30,128,Song, Live</body>" gives "Song, Live" as field 6.
            String[] fields = bytes.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (fields.length < 7) {
                return StreamMetadata.empty();
            }
            StreamMetadata metadata = new StreamMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.setSongTitle(fields[6].trim());
            return metadata;
        } catch (Exception e) {
            return StreamMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
