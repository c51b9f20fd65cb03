package com.beltevik.fyuse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A multipart/form-data POST to one URL: connect, add the file parts, finish, then read the
 * server's reply.
 */
public class CustomHttpClient {

    private static final String LINE_END = "\r\n";
    private static final String TWO_HYPHENS = "--";

    private final String url;
    private final String boundary = "*****" + System.currentTimeMillis() + "*****";
    private HttpURLConnection connection;
    private OutputStream out;

    public CustomHttpClient(String url) {
        this.url = url;
    }

    public void connectForMultipart() throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.connect();
        out = connection.getOutputStream();
    }

    public void addFilePart(String paramName, String fileName, byte[] data) throws IOException {
        out.write((TWO_HYPHENS + boundary + LINE_END).getBytes("UTF-8"));
        out.write(("Content-Disposition: form-data; name=\"" + paramName + "\"; filename=\"" + fileName + "\""
                + LINE_END).getBytes("UTF-8"));
        out.write(("Content-Type: application/octet-stream" + LINE_END).getBytes("UTF-8"));
        out.write(("Content-Transfer-Encoding: binary" + LINE_END + LINE_END).getBytes("UTF-8"));
        out.write(data);
        out.write(LINE_END.getBytes("UTF-8"));
    }

    public void finishMultipart() throws IOException {
        out.write((TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END).getBytes("UTF-8"));
        out.flush();
        out.close();
    }

    /**
     * The reply body; a status other than 2xx throws.
     */
    public String getResponse() throws IOException {
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
