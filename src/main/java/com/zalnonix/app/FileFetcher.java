package com.zalnonix.app;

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
 * Fetches a URL over HTTP into a file, block by block, telling a listener of its progress.
 */
final class FileFetcher {

    interface ProgressListener {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /**
         * @return true to stop the download
         */
        boolean onProgress(long progressBytes);
    }

    private FileFetcher() {
    }

    /**
     * The reply is written to a part file beside toFile, which takes its place only once the
     * whole reply has arrived, so that a failed or stopped download leaves no file at toFile.
     */
    static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressListener listener) throws IOException {
        File partFile = new File(toFile.getPath() + ".part");
        boolean complete = false;
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setInstanceFollowRedirects(true);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            if (responseCode >= 400) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            byte[] buffer = new byte[listener.getBufferSize()];
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                long progressBytes = 0;
                int count;
                while (!stopped && (count = readBlock(in, buffer)) > 0) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    stopped = listener.onProgress(progressBytes);
                }
            }
            if (!stopped) {
                if (!partFile.renameTo(toFile)) {
                    throw new IOException("Unable to write " + toFile);
                }
                complete = true;
            }
        } finally {
            connection.disconnect();
            if (!complete) {
                partFile.delete();
            }
        }
    }

    /**
     * @return the bytes read into buffer: all of it, unless the stream ends first
     */
    private static int readBlock(InputStream in, byte[] buffer) throws IOException {
        int filled = 0;
        int count;
        while (filled < buffer.length && (count = in.read(buffer, filled, buffer.length - filled)) > 0) {
            filled += count;
        }
        return filled;
    }
}
