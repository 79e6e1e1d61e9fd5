/*
 * Builds a Video from one server JSON entry. It returns null unless the decoded show name and the
 * file name are non-empty, the status is exactly "valid" and the length is positive.
 */
package com.evreria.cathaymarket.service.smb;

import android.text.TextUtils;

import com.evreria.cathaymarket.util.MktConst;

import org.json.JSONObject;

public final class Video extends AbsMedia {

	public static Video createFromJson(final JSONObject json) {
		Video result = null;
		if (json != null) {

			// The show name passes through MktConst.getNameFB64 before the emptiness check, so it
			// is the converted value that must be non-empty.
			String showname = MktConst.instance().getNameFB64(json.optString("videoShowName"));
			// optInt gives 0 for a missing id, and the id is not part of the validity check.
			int id = json.optInt("videoId");
			String filename = json.optString("videoName");
			String status = json.optString("videoStatus");
			int size = json.optInt("videoLength");

			if (!TextUtils.isEmpty(showname) && !TextUtils.isEmpty(filename) && "valid".equals(status) && size > 0) {
				result = new Video();
				result.mId = id;
				result.mSize = size;
				result.mShowname = showname;
				result.setLocalFileName(filename);
			}
		}
		return result;
	}

	@Override
	protected String getFileType() {
		// Reported to AbsMedia as a wildcard video MIME type.
		return "video/*";
	}
}
