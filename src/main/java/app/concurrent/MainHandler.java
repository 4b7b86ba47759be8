/*
 * Handler bound to the main looper, so its messages and posted work run on the main thread
 * whichever thread builds it.
 */
package app.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class MainHandler extends Handler {

    public MainHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        obtainMessage();
        super.handleMessage(msg);
    }
}
