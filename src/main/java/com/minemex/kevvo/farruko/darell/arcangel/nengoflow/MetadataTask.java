package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast status page, http://host:port/7.html (execute with the stream
 * address). Result codes: 0 page read; -1 could not connect or read it (bad address); -2 timed
 * out (not marked bad, may work later); -3 not a 7.html page (no body, under 7 fields, a count
 * that is not a number).
 */
final class MetadataTask extends BaseInfoTask<String, ShoutcastInfo> {

    /**
     * Audio585904's listener: gets the result code, then the info (null when not read).
     */
    interface TrackLoadListener {
        void onMetadata(ShoutcastInfo info);

        void onResult(String source, int result);
    }

    private static final int TIMEOUT_MILLIS = 10000;

    // Shoutcast servers give the HTML page only to browsers.
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    private final TrackLoadListener listener;
    // Both set in doInBackground, read in onPostExecute.
    private String source;
    private int result;

    MetadataTask(Audio585900.TrackInfoReceiver receiver) {
        // Without a listener, onPostExecute hands the info to the receiver, which gets null when
        // the page was not read.
        super(receiver, null);
        this.listener = null;
    }

    MetadataTask(TrackLoadListener listener) {
        super(null, null);
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... sources) {
        source = sources[0];
        HttpURLConnection connection = null;
        try {
            // The page is at the server's root, whatever path the stream has.
            URL stream = new URL(source);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection)page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", USER_AGENT);

            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();

            ShoutcastInfo info = parse(body.toString("UTF-8"));
            // Timeouts and other I/O errors set result in the catches below; only a body that
            // parse rejects gives -3.
            result = (info != null) ? 0 : -3;
            return info;
        } catch (SocketTimeoutException exception) {
            result = -2;
        } catch (IOException exception) {
            result = -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // onResult comes first, so the listener knows the code before the info (null unless the
        // code is 0) arrives.
        if (listener != null) {
            listener.onResult(source, result);
            listener.onMetadata(info);
        }
        else {
            receiver.setTrackInfo(info);
        }
    }

    /**
     * Parses a 7.html page: inside <body>...</body>, "current listeners, stream status, peak
     * listeners, max listeners, unique listeners, bitrate, song title" (the title may hold
     * commas). Null when the page is not one.
     */
    static ShoutcastInfo parse(String page) {
        int start = page.indexOf("<body>");
        // When <body> is missing, start is -1, which indexOf treats as 0; the check below then
        // returns null.
        int end = page.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        // The limit of 7 keeps commas in the title: "1,1,5,32,3,128,A, B" gives the title "A, B",
        // untrimmed.
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new ShoutcastInfo(
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6]);
        } catch (NumberFormatException exception) {
            // One count that is not a number rejects the whole page, which doDoInBackground
            // reports as -3.
            return null;
        }
    }
}
