/*
 * Preference that inflates its own row view with a background read from its attributes, using a
 * default layout when none is set and filling the version label when the about layout is used.
 */
package com.main.apps.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.apple.gl.knifetower.R;
import com.main.apps.App;
import com.main.apps.util.Util;

public class MPreference extends Preference {

	private TextView versionText;
	private int mBackground;

	public MPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Reads index 0 of the MCheckBoxPreference styleable as the background, falling back to
		// R.color.none; the one-argument constructor leaves mBackground 0, so the row background
		// is cleared.
		mBackground = context.obtainStyledAttributes(attrs,
				R.styleable.MCheckBoxPreference).getResourceId(0, R.color.none);
	}

	public MPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBackground = context.obtainStyledAttributes(attrs,
				R.styleable.MCheckBoxPreference).getResourceId(0, R.color.none);
	}

	public MPreference(Context context) {
		super(context);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {

		View layout;

		int id = getLayoutResource();

		// A layout resource of 0 means none was set, so the normal preference layout is used.
		if (id == 0)
			id = R.layout.layout_preference_normalpref;

		LayoutInflater layoutInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = layoutInflater.inflate(id, parent, false);
		layout.setBackgroundResource(mBackground);

		// Only the about layout gets its version label filled, formatting Util.getAppVersion()
		// into the app_version string.
		if (id == R.layout.layout_preference_about) {
			versionText = (TextView) layout.findViewById(R.id.app_version_info);
			versionText.setText(App.getInstance().getResources()
					.getString(R.string.app_version, Util.getAppVersion()));
		}
		return layout;
	}

}
