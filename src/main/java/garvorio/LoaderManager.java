/*
 * Declares the callback contract for creating a loader, receiving its finished data and handling
 * its reset, on an abstract manager whose only concrete method reports that loaders are not
 * retained.
 */
package garvorio;

import android.content.Loader;
import android.os.Bundle;

public abstract class LoaderManager {
    
    public interface LoaderCallbacks<D> {
        
        
        public Loader<D> onCreateLoader(int id, Bundle args);

        
        public void onLoadFinished(Loader<D> loader, D data);

        
        public void onLoaderReset(Loader<D> loader);
    }

    
    /**
     * Returns false here; subclasses may override it.
     */
    public boolean isRetaining() {
        return false;
    }

}
