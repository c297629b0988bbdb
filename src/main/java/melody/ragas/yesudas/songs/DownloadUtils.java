/*
 * Opens HTTP connections for downloads, checks a response's content type against a list, and
 * copies a response body into a file while reporting progress to a listener that can stop the
 * copy. openConnection comes first. Its connection is then passed to the other two, and copyToFile
 * disconnects it when done.
 */
package melody.ragas.yesudas.songs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP helpers for FileDownloader.
 */
public class DownloadUtils {
    /**
     * getChunkSize sets how many bytes pass between reports. setTotalBytes gets the response
     * length, which is -1 when unknown.
     */
    public interface DownloadProgressListener {
        /**
         * Returns true to stop the copy.
         */
        boolean reportProgress(long bytesCopied);

        void setTotalBytes(long bytes);

        int getChunkSize();
    }

    /**
     * Connects to uri. Throws FileNotFoundException for an HTTP error status.
     */
    public static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent,
            int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        connection.connect();
        int status = connection.getResponseCode();
        // Any 4xx or 5xx status throws, with a message ending in "HTTP " and the status, such as
        // "HTTP 404".
        if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
            connection.disconnect();
            throw new FileNotFoundException(uri + ": HTTP " + status);
        }
        return connection;
    }

    /**
     * Whether the response's content type, without its parameters, is one of types.
     */
    public static boolean isContentTypeUnacceptable(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        // A response without a content type is never unacceptable.
        if (contentType == null) {
            return false;
        }
        // Parameters are cut off, so "audio/mpeg; charset=utf-8" is compared as "audio/mpeg",
        // ignoring case.
        contentType = contentType.split(";")[0].trim();
        for (String type : types) {
            if (type.equalsIgnoreCase(contentType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to file, reporting every chunk and at the end. When the listener
     * asks to stop, the partial file is removed.
     */
    public static void copyToFile(HttpURLConnection connection, File file, DownloadProgressListener listener)
            throws IOException {
        listener.setTotalBytes(connection.getContentLengthLong());
        boolean stopped = false;
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            long copied = 0;
            // A report falls on the first read that reaches the threshold, and the next threshold
            // is counted from that point. With a chunk size of 100000 and full 8192-byte reads,
            // the first report comes at 106496 bytes and the next is due at 206496.
            long nextReport = listener.getChunkSize();
            int count;
            while (!stopped && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                copied += count;
                if (copied >= nextReport) {
                    stopped = listener.reportProgress(copied);
                    nextReport = copied + listener.getChunkSize();
                }
            }
            // The closing report gives the final count, unless the copy was already stopped.
            if (!stopped) {
                stopped = listener.reportProgress(copied);
            }
        } finally {
            connection.disconnect();
        }
        // Only a stopped copy removes the file. When an IOException ends the copy, the partial
        // file stays.
        if (stopped) {
            file.delete();
        }
    }
}
