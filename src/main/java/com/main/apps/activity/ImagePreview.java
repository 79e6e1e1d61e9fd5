package com.main.apps.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.main.apps.entity.ScreenShot;
import com.main.apps.entity.SettingInfo;
import com.main.apps.util.ImageLoader;

import java.util.ArrayList;

/**
 * 截图大图浏览，左右滑动切换
 */
public class ImagePreview extends Activity {
	private ArrayList<ScreenShot> mScreenShots;

	public static void actionImagePreview(Context context, long appId, ArrayList<ScreenShot> screenShots,
			int position) {
		Intent sIntent = new Intent(context, ImagePreview.class);
		sIntent.putExtra("appId", appId);
		sIntent.putParcelableArrayListExtra("screenShots", screenShots);
		sIntent.putExtra("position", position);
		context.startActivity(sIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mScreenShots = getIntent().getParcelableArrayListExtra("screenShots");
		ViewPager pager = new ViewPager(this);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return mScreenShots == null ? 0 : mScreenShots.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView image = new ImageView(ImagePreview.this);
				image.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
				container.addView(image);
				ImageLoader.getInstance().displayImage(mScreenShots.get(position).bigImage, image,
						SettingInfo.getInstance().provinceTraffic);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.setCurrentItem(getIntent().getIntExtra("position", 0));
		setContentView(pager);
	}
}
