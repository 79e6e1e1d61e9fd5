package garvorio;

/**
 * Progress and cancel callback of a data package download.
 */
public interface EngineCallback {
    void onProgress(int progress);

    void onCanceled();

    class EngineCallbackStub implements EngineCallback {
        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onCanceled() {
        }
    }
}
