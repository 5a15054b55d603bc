package com.zaltavan.clay.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;

/**
 * Just a few text utilities
 */
public class TextHelper {

    /**
     * Gets the text content of an inputstream
     * @param content
     * @return plain text
     */
    public static String getText(final InputStream content) {
        // Returned unchanged if reading fails, so callers cannot tell an error from an empty
        // stream.
        String text = "";
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(content), 1024);
        StringBuilder input = new StringBuilder();

        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line, including the last, ends with "\n", whatever line ending the source
                // used.
                input.append(line + "\n");
            }

            text = input.toString();
        } catch(Exception e) {
            // Ignore
        } finally {
            try {
                // The stream is closed here even on failure, so the caller must not reuse it.
                content.close();
            } catch(Exception e){
                // Ignore
            }
        }

        return text;
    }

    /**
     * Gets the text content of an HttpResponse
     * @param response
     * @return plain text
     */
    public static String getText(final HttpResponse response) {
        String text = "";

        try {
            // A missing entity or any I/O failure is swallowed and yields an empty string.
            text = getText(response.getEntity().getContent());
        } catch(Exception e) {
            // Ignore
        }

        return text;
    }
}
