/*
 * Abstract source of the scan page: implementations say whether it is enabled, build its fragment
 * for a style and supply a fragment transaction, and Callback signals that the page has finished.
 */
package garvorio;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

public abstract class ScanPageFactory {
	public abstract boolean isEnabled();

	/**
	 * 创建广告检测frament
	 */
	public abstract Fragment createFragment(String style);

	public abstract FragmentTransaction getScanTask();


	public interface Callback {

		/**
		 * 广告环节回调
		 */
		void onFinished();
	}
}
