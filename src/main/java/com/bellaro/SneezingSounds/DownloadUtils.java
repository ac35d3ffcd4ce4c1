/*
 * Streams a URL's body into a temporary .part file beside the target, then renames it over the
 * target. An error status or a rejected content type raises IOException before any body is read.
 * The ProgressListener gets the declared length, then a report every interval bytes and one at the
 * end, and a true answer ends the call quietly. The finally block deletes any leftover temporary
 * file and disconnects, whether the call succeeds, fails or is cancelled.
 */
package com.bellaro.SneezingSounds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Downloads a URL into a file, reporting its progress to a {@link ProgressListener} that can stop
 * it.
 */
final class DownloadUtils {

    /**
     * Told the download's size and progress; onProgress returns true once the download is
     * cancelled.
     */
    interface ProgressListener {
        void setTotalBytes(long size);

        int getProgressInterval();

        boolean onProgress(long bytesRead);
    }

    /**
     * Copies fromPath into toFile, making its folder. Throws on an HTTP error status or on a
     * content type listed in unacceptableMimeTypes. The body goes to a temporary file beside
     * toFile that replaces toFile only when complete, so a failed or stopped download leaves no
     * partial file at toFile.
     */
    static void downloadFile(String fromPath, File toFile, String acceptHeader,
                             Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        URLConnection connection = new URL(fromPath).openConnection();
        File tempFile = null;
        try {
            // Request headers must be set before getResponseCode below, which opens the
            // connection; setting one afterwards throws IllegalStateException.
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection httpConnection = (HttpURLConnection) connection;
                int status = httpConnection.getResponseCode();
                // Statuses below 400, including any 3xx that was not followed, pass on to the
                // copy.
                if (status >= 400) {
                    throw new IOException("HTTP error " + status + " " + httpConnection.getResponseMessage()
                            + " for " + fromPath);
                }
            }

            // The type's parameters are dropped: "text/html; charset=utf-8" is text/html.
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Matching is exact and case-sensitive, so "Audio/WAV" does not match a listed
                // "audio/wav".
                String mimeType = contentType.split(";", 2)[0].trim();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromPath);
                }
            }

            // getContentLength gives -1 when the length is unknown or above Integer.MAX_VALUE, and
            // the listener receives that -1 as is.
            listener.setTotalBytes(connection.getContentLength());
            int interval = listener.getProgressInterval();

            // getAbsoluteFile gives a bare name such as "a.wav" a parent folder. The result of
            // mkdirs is not checked, so a folder that could not be made surfaces as an IOException
            // from createTempFile.
            File folder = toFile.getAbsoluteFile().getParentFile();
            folder.mkdirs();
            // createTempFile needs a prefix of at least three characters, so a shorter target name
            // throws IllegalArgumentException.
            tempFile = File.createTempFile(toFile.getName(), ".part", folder);

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[8192];
                long bytesRead = 0;
                long reportedBytes = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytesRead += count;
                    // A report is due once interval bytes have arrived since the last one: with
                    // interval 65536 and full 8192-byte reads, every eighth read reports.
                    if (bytesRead - reportedBytes >= interval) {
                        reportedBytes = bytesRead;
                        if (listener.onProgress(bytesRead)) {
                            // Returning leaves tempFile set, so the outer finally deletes the
                            // partial file and toFile is untouched.
                            return;
                        }
                    }
                }
                // The last report always carries the final total, even when it is below interval;
                // a cancel here still discards the complete body.
                if (listener.onProgress(bytesRead)) {
                    return;
                }
            } finally {
                out.close();
                in.close();
            }

            if (!tempFile.renameTo(toFile)) {
                throw new IOException("Unable to save " + toFile);
            }
            // Clearing tempFile marks success so the finally block skips the delete.
            tempFile = null;
        } finally {
            // Still set when the download failed or was stopped.
            if (tempFile != null) {
                tempFile.delete();
            }
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
