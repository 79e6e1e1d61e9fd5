/*
 * Shows a short on-screen notice when debug logging is on, or otherwise when non-release (test
 * server) mode is active; in release mode with debug off it does nothing.
 */
package garvorio;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class DebugToast {
    public static void showDebugToast(final Context context) {
        if (EngineConfig.debugEnabled) {
            // Posting to the context's main looper lets this be called from any thread, since a
            // Toast must be shown from a thread with a Looper, such as the UI thread.
            Handler handler = new Handler(context.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "Engine SDK debug log enabled", Toast.LENGTH_SHORT)
                            .show();
                }
            });
        } else if (!EngineConfig.releaseMode) {
            Handler handler = new Handler(context.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "Engine SDK test server used", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
