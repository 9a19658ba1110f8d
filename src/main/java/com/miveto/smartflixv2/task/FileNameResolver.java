/*
 * Runs one HEAD request off the UI thread, taking the URL from the first argument; the answer is
 * delivered to onPostExecute on the UI thread.
 */
package com.miveto.smartflixv2.task;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks the server for a URL's headers and answers the file name that its Content-Disposition
 * gives, or null when it names none or the request fails.
 */
@SuppressWarnings("deprecation")
public class FileNameResolver extends AsyncTask<String, Void, String> {

    /**
     * Takes the value after filename=, skipping an opening quote, up to the next quote or
     * semicolon: 'attachment; filename="relatorio final.pdf"' gives relatorio final.pdf and
     * 'attachment; filename=dados.csv' gives dados.csv. The star form filename*= never matches,
     * because only whitespace may stand before the equals sign.
     */
    private static final Pattern FILE_NAME = Pattern.compile("filename\\s*=\\s*\"?([^\";]+)", Pattern.CASE_INSENSITIVE);

    @Override
    protected String doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setRequestMethod("HEAD");
            // Reading the header sends the request; because it is a HEAD request, only headers
            // come back, never a body.
            String disposition = connection.getHeaderField("Content-Disposition");
            connection.disconnect();
            Matcher matcher = FILE_NAME.matcher(disposition == null ? "" : disposition);
            return matcher.find() ? matcher.group(1).trim() : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
