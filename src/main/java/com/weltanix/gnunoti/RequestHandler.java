package com.weltanix.gnunoti;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Talks to the board: posts each key of params as a form field, as a PHP page reads $_POST, and
 * returns the reply's body.
 */
public class RequestHandler {

    public static String sendPost(String url, JSONObject params) throws Exception {
        StringBuilder form = new StringBuilder();
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(params.get(key).toString(), "UTF-8"));
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (Writer writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8")) {
            writer.write(form.toString());
        }

        // Line breaks are dropped, so a reply of "[]\n" stays two bytes.
        StringBuilder reply = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                reply.append(line);
            }
        }
        return reply.toString();
    }
}
