/*
 * Queues each POST on the single HttpThread worker so the caller returns at once; the worker opens
 * an HTTPS connection, writes the body, reads the reply and then calls one callback method. Since
 * all requests share one queue they run one after another, so a slow request delays every later
 * one until it ends or times out. Callbacks therefore run on the worker thread.
 */
package com.talviria.socket;

import com.talviria.thread.Handler;
import com.talviria.thread.HttpThread;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * HTTPS POST on HttpThread: status 200 goes to onSuccess with the body, any other status to
 * onFailed with the error body, and an exception to onThrow with its message.
 */
public class WarriorHttpTools {

    public static void doHttpPost(final String url, final String body, final Map<String, String> headers, final WarriorHttpCallback callback) {
        HttpThread.getInstance().addHandler(new Handler() {
            @Override
            public void action() {
                post(url, body, headers, callback);
            }
        });
    }

    private static void post(String url, String body, Map<String, String> headers, WarriorHttpCallback callback) {
        int code;
        String result;
        try {
            // The cast means a plain http URL throws ClassCastException, which lands in onThrow.
            HttpsURLConnection con = (HttpsURLConnection) new URL(url).openConnection();
            con.setRequestMethod("POST");
            // A server that stalls while connecting or while sending the reply ends in onThrow
            // after 10 s of waiting at that stage.
            con.setConnectTimeout(10 * 1000);
            con.setReadTimeout(10 * 1000);
            // Required for getOutputStream to accept the request body.
            con.setDoOutput(true);
            // headers must not be null; otherwise the loop throws and the caller gets onThrow.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                con.setRequestProperty(header.getKey(), header.getValue());
            }
            OutputStream os = con.getOutputStream();
            // The body goes out as UTF-8; no Content-Type is set here, so one must come in headers
            // if the server needs it.
            os.write(body.getBytes("UTF-8"));
            os.close();
            code = con.getResponseCode();
            // Only 200 is success: a 201, for example, reads the error stream, which can be null
            // and then gives an empty body to onFailed.
            result = read(code == 200 ? con.getInputStream() : con.getErrorStream());
        } catch (Exception e) {
            // onSuccess and onFailed are called outside the try, so an exception they throw is not
            // turned into onThrow; it reaches HttpThread, which logs it and goes on with the next
            // request.
            callback.onThrow(e.getMessage());
            return;
        }
        if (code == 200) {
            callback.onSuccess(result);
        } else {
            callback.onFailed(code, result);
        }
    }

    /**
     * Joins the lines without separators, so a body "a\nb" comes back as "ab"; a null stream gives
     * an empty string.
     */
    private static String read(InputStream in) throws java.io.IOException {
        if (in == null) {
            return "";
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder str = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            str.append(line);
        }
        return str.toString();
    }
}
