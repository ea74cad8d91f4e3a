/*
 * Receives the base task's codes on its looper and calls one overridable hook per code, so
 * subclasses override only the hooks they need.
 */
package app.http;

import android.os.Handler;
import android.os.Message;

public class ResultHandler extends Handler {
    protected void onCancel(Message message){}
    protected void onStart(Message message){}
    protected void onFailure(Message message){}
    protected void onSuccess(Message message){}
    protected void onForbidden(Message message){}
    protected void onUnauthorized(Message message){}

    @Override
    public void handleMessage(Message message) {
        // codes as sent by BaseHttpTask
        switch (message.what) {
            // Code 2 (finished) and any unknown code have no case and are ignored.
            case 6:
                onCancel(message);
                break;
            case 1:
                onStart(message);
                break;
            case 5:
                onUnauthorized(message);
                break;
            case 7:
                onForbidden(message);
                break;
            case 3:
                onSuccess(message);
                break;
            case 4:
                onFailure(message);
                break;
        }
    }
}
