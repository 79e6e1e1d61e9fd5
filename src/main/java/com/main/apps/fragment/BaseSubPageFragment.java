/*
 * Sub-page base whose page-index and default-page hooks do nothing here.
 */
package com.main.apps.fragment;

public class BaseSubPageFragment extends BaseFragment {
	
	public int getCurrentItem() {
		return 0;
	}

	public void openDefaultPage() {
	}

}
