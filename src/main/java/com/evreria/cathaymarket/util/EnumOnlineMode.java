/*
 * Two modes, each tied to a display string resource and each overriding the about-us URL
 * accessors. NORMAL reads and writes the URL through PreferenceSetting with the app instance,
 * while SPEED keeps it in a field of its single constant, null until set and held only in memory.
 */
package com.evreria.cathaymarket.util;

import com.evreria.cathaymarket.MktApp;
import com.evreria.cathaymarket.R;

public enum EnumOnlineMode {
	
	NORMAL(R.string.normal_mode)
	{
		public String getAboutusUrl() {
			return PreferenceSetting.instance().getAboutusUrl(MktApp.instance());
		}
		
		public void setAboutusUrl(String aboutusUrl) {
			PreferenceSetting.instance().setAboutusUrl(MktApp.instance(), aboutusUrl);
		}
		
	}
	,SPEED(R.string.speed_mode)
	{
		private String mAboutusUrl = null;
		public String getAboutusUrl() {
			return mAboutusUrl;
		}
		
		public void setAboutusUrl(String aboutusUrl) {
			mAboutusUrl = aboutusUrl;
		}
	}
	
	;

	private int mStringId = 0;
	
	private EnumOnlineMode(int src) {
		this.mStringId = src;
	}
	
	public int resource() {
		return mStringId;
	}
	
	public String getAboutusUrl() {
		throw new AbstractMethodError();
	}

	public void setAboutusUrl(String aboutusUrl) {
		throw new AbstractMethodError();
	}
}
