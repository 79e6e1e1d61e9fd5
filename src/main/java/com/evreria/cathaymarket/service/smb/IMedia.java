/*
 * Minimal media contract: a display name plus binding to a progress bar.
 */
package com.evreria.cathaymarket.service.smb;

import com.evreria.cathaymarket.ui.component.MyProgressBar;

public interface IMedia {

	public String getName();

	public void setProgressBar(MyProgressBar v);
}
