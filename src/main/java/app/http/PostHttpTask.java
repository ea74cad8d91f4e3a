/*
 * Sends a POST whose body a subclass supplies through buildBody; the body is written in the base
 * task's prepareConnection hook, before the status is read.
 */
package app.http;

import android.os.Handler;

import java.io.IOException;
import java.io.OutputStream;

abstract public class PostHttpTask extends BaseHttpTask {

    abstract protected String buildBody();

    protected PostHttpTask(String url, Handler handler) {
        super(url, handler);
    }

    @Override
    protected void prepareConnection() throws IOException {
        // setDoOutput must come before getOutputStream.
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");

        String requestBody = buildBody();

        OutputStream os = connection.getOutputStream();
        os.write(requestBody.getBytes());
    }
}
