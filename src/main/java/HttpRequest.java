/*
 * Opens the URL and writes the body if there is one. It accepts only an HTTP 200 answer and reads
 * the whole reply into memory. It then reports to the callback: send when data arrived, onResponse
 * when the exchange failed.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One HTTP exchange, run by HttpQueue's worker; the answer or the error goes back to the callback.
 */
public final class HttpRequest {
    // The server address is a setting (-Dportal.url=http://host:port/), ending in "/".
    public static String baseUrl = System.getProperty("portal.url");
    /**
     * This is copied from baseUrl when the class loads. If the property is unset, both are null.
     */
    public static String alternateBaseUrl = baseUrl;

    private String url;
    private byte[] body;
    private RequestCallback callback;
    /**
     * The method defaults to GET. setMethod has an effect only if it is called before run.
     */
    private String method = HttpConnection.GET;
    byte[] responseData;
    private String error;

    public HttpRequest(String url, byte[] body, RequestCallback callback) {
        this.url = url;
        this.body = body;
        this.callback = callback;
    }

    public final void setMethod(String method) {
        this.method = method;
    }

    public final byte[] getResponseData() {
        return responseData;
    }

    public final String getError() {
        return error;
    }

    final void run() {
        HttpConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
            connection.setRequestMethod(method);
            // The content headers and the output stream are used only when a body exists, so a GET
            // with no body sends nothing.
            if (body != null) {
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                connection.setRequestProperty("Content-Length", String.valueOf(body.length));
                OutputStream out = connection.openOutputStream();
                out.write(body);
                out.close();
            }
            // Any status other than 200 is turned into an exception, so it ends up in error and
            // responseData stays null.
            int code = connection.getResponseCode();
            if (code != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            in = connection.openInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Chunks of up to 1024 bytes are read until the stream reports no more data.
            while ((n = in.read(buffer)) > 0) {
                data.write(buffer, 0, n);
            }
            responseData = data.toByteArray();
        } catch (Exception e) {
            error = e.toString();
        } finally {
            // The stream and the connection are closed whether the exchange succeeded or failed.
            try {
                if (in != null) {
                    in.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
            }
        }
        // The callback is chosen only by whether responseData is null. An empty body with status
        // 200 gives a zero-length array, which is not null, so it still goes to send.
        if (responseData != null) {
            callback.send(this);
        } else {
            callback.onResponse(this);
        }
    }
}
