/*
 * Opens the connection, rejects non-2xx responses and listed MIME types, then streams the body
 * into a ".part" file beside the target while the listener may stop it. Only a finished, unstopped
 * download is renamed onto the target. In every other case, including thrown exceptions, the
 * finally block disconnects and deletes the part file.
 */
package com.elnomex.snoring.sounds.effects;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HTTP. The body goes to a ".part" file first, so a failed or
 * stopped download leaves no file behind.
 */
public final class HttpDownloader {
    private HttpDownloader() {
    }

    public interface ProgressListener {
        /**
         * Bytes between two onProgress calls.
         */
        int getProgressInterval();

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    public static void download(String fromUri, File file, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        // Kept in the target's own folder, so renameTo only moves it within one directory.
        File part = new File(file.getPath() + ".part");
        boolean complete = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters and case are dropped before the lookup, e.g. "Text/HTML;
                // charset=UTF-8" becomes "text/html".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            if (listener != null) {
                // getContentLength gives -1 when the server sends no length.
                listener.setTotalBytes(connection.getContentLength());
            }
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                long reported = 0;
                // stopped is tested before each read, so no more bytes are read once onProgress
                // returns true.
                for (int count; !stopped && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    total += count;
                    // With an interval of 65536 and full 8192-byte reads, the first report comes
                    // at 65536 bytes and the next at 131072.
                    if (listener != null && total - reported >= listener.getProgressInterval()) {
                        reported = total;
                        stopped = listener.onProgress(total);
                    }
                }
                // Asked once more at the end, so a body shorter than the interval can be stopped too.
                if (listener != null && !stopped) {
                    stopped = listener.onProgress(total);
                }
            }
            if (!stopped) {
                // && binds tighter than ||, so a target that exists but cannot be deleted throws,
                // and so does a failed rename.
                if (file.exists() && !file.delete() || !part.renameTo(file)) {
                    throw new IOException("Unable to write " + file);
                }
                complete = true;
            }
        } finally {
            connection.disconnect();
            // Also reached on a stop: the part file is removed and any earlier target file is left
            // as it was.
            if (!complete) {
                part.delete();
            }
        }
    }
}
