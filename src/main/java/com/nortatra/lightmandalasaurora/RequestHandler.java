package com.nortatra.lightmandalasaurora;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class RequestHandler {

    /**
     * Posts the JSON body to the url and returns the reply text. When the system property
     * "server.url" is set (for example http://127.0.0.1:8080), the request goes to that base with
     * the url's own path instead of the url's host.
     */
    public static String sendPost(String url, JSONObject body) throws Exception {
        String base = System.getProperty("server.url");
        URL target = new URL(url);
        if (base != null && !base.isEmpty()) {
            target = new URL(base + target.getPath());
        }
        HttpURLConnection conn = (HttpURLConnection) target.openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        conn.setDoOutput(true);
        try {
            OutputStream os = conn.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                reply.write(buffer, 0, n);
            }
            in.close();
            return reply.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
