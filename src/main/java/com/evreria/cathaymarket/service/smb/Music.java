/*
 * Builds an audio media item from a JSON catalogue entry. It returns null unless the decoded show
 * name and the file name are non-empty, the status is valid and the length is positive.
 */
package com.evreria.cathaymarket.service.smb;

import android.text.TextUtils;

import com.evreria.cathaymarket.util.MktConst;

import org.json.JSONObject;

public final class Music extends AbsMedia {

	public static Music createFromJson(JSONObject json) {
		Music music = null;
		if (json != null) {
			String show = MktConst.instance().getNameFB64(json.optString("musicShowName"));
			int id = json.optInt("musicId");
			String filename = json.optString("musicName");
			String status = json.optString("musicStatus");
			int size = json.optInt("musicLength");
			if (!TextUtils.isEmpty(show) && !TextUtils.isEmpty(filename) && "valid".equals(status) && size > 0) {
				music = new Music();
				music.mId = id;
				// The show name must be set before setLocalFileName, which derives the local file
				// name from it.
				music.mShowname = show;
				music.mSize = size;
				music.setLocalFileName(filename);
			}
		}
		return music;
	}

	@Override
	protected String getFileType() {
		return "audio/*";
	}

}
