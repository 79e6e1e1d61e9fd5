/*
 * Forwards engine callback events to an IEngineUpdateListener: progress goes to onUpdateProgress
 * and cancellation to onDownloadCanceled, while other callbacks keep the stub's behavior; the
 * listener is called without a null check.
 */
package garvorio;

import com.daldato.optimizer.engine.IEngineUpdateListener;

public class UpdateListenerAdapter extends EngineCallback.EngineCallbackStub {
    private IEngineUpdateListener listener;

    public UpdateListenerAdapter(IEngineUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onProgress(int progress) {
        this.listener.onUpdateProgress(progress);
    }

    @Override
    public void onCanceled() {
        this.listener.onDownloadCanceled();
    }
}
