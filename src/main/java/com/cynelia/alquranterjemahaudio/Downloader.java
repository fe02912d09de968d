package com.cynelia.alquranterjemahaudio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file, reporting progress to a listener.
 */
public class Downloader {

    public interface DownloadListener {
        // number of bytes between progress reports
        int getProgressInterval();

        // returns true to stop the download
        boolean onProgress(long currentBytes);

        // called with the content length, or -1 when unknown
        void setTotalBytes(long totalBytes);
    }

    /**
     * Downloads fromUri into file. The data goes to a ".part" file beside it, which replaces
     * the file only once complete; a failed or stopped download leaves nothing behind.
     */
    public static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadListener l) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        File tempFile = new File(file.getPath() + ".part");
        boolean complete = false;
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + " for " + fromUri);
            }

            // compare the media type only, without parameters such as charset
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";", 2)[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                    }
                }
            }

            // getContentLengthLong needs API 24; minSdk is 19
            l.setTotalBytes(connection.getContentLength());
            int interval = l.getProgressInterval();
            long currentBytes = 0;
            long nextReport = interval;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(tempFile);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        currentBytes += n;
                        if (currentBytes >= nextReport) {
                            nextReport = currentBytes + interval;
                            // stopped by the listener
                            if (l.onProgress(currentBytes)) return;
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            // final report
            if (l.onProgress(currentBytes)) return;
            if (!tempFile.renameTo(file)) {
                throw new IOException("Unable to rename " + tempFile + " to " + file);
            }
            complete = true;
        } finally {
            if (!complete) tempFile.delete();
            connection.disconnect();
        }
    }
}
