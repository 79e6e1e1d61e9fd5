/*
 * Fills in icons and display names for file list rows on a five-thread pool, using a cache keyed
 * by file path that holds soft references. LoadFileInfo either copies a cached entry into the
 * FileInfo or builds a new one from a video thumbnail or APK metadata. It then calls the callback
 * on the pool thread. Only video and APK files get cached entries; other types get no icon here.
 */
package com.main.apps.fileexplorer;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.main.apps.App;
import com.main.apps.util.BitmapUtil;
import com.main.apps.util.PackageUtil;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoadFileInfoTask {

	class FileInfoCache {
		Drawable icon;
		String name;
	}
	
	public static LoadFileInfoTask mInstance;
	private ExecutorService executorService;
	/**
	 * Soft references let the garbage collector drop entries under memory pressure. A cleared
	 * entry is rebuilt on the next request.
	 */
	public Map<String,SoftReference<FileInfoCache>> listCache=new HashMap<String, SoftReference<FileInfoCache>>();
	
	public static LoadFileInfoTask getInstance() {
		if(mInstance==null)
			mInstance=new LoadFileInfoTask();
		return mInstance;
	}
	
	public LoadFileInfoTask() {
		executorService = Executors.newFixedThreadPool(5);
	}
	
	public void LoadFileInfo(final FileInfo fileInfo,final int positon ,final LoadFileInfoCallBack callBack) {
		final String key=fileInfo.filepath;
		executorService.submit(new Runnable() {
			
			@Override
			public void run() {
				FileInfoCache mFileInfoCache=null;
				if(listCache.containsKey(key)){
					SoftReference<FileInfoCache> cache = listCache.get(key);
					// get() returns null once the entry has been collected, which sends control to
					// the rebuild below.
					mFileInfoCache=cache.get();
					if(mFileInfoCache!=null){
						fileInfo.fileIcon=mFileInfoCache.icon;
						fileInfo.shortName=mFileInfoCache.name;
					}
						
				}
					
				if(mFileInfoCache==null){
					mFileInfoCache=initFileIcon(fileInfo);
					if(mFileInfoCache!=null){
						listCache.put(key, new SoftReference<FileInfoCache>(mFileInfoCache));
					}
				}
				// Runs on a worker thread for every request, cached or not, so any UI work in the
				// callback has to be posted to the main thread.
				callBack.fileInfoCallBack();
			}
		});
	}

	private FileInfoCache initFileIcon(FileInfo fileInfo) {
		FileInfoCache fileInfoCache=new FileInfoCache();
		switch (fileInfo.filetype) {
		case FileUtil.FILE_TYPE_VIDEO:
			Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(fileInfo.filepath,
					MediaStore.Video.Thumbnails.MINI_KIND);
			Drawable drawable= BitmapUtil.convertBitmap2Drawable(bitmap);
			// Scaled to 60 by 60 before the source bitmap is recycled.
			Drawable videoIcon=BitmapUtil.zoomDrawable(drawable, 60, 60);
			fileInfo.fileIcon=videoIcon;
			if(bitmap!=null){
				bitmap.recycle();
			}
			fileInfoCache.icon=fileInfo.fileIcon;
			break;
			
		case FileUtil.FILE_TYPE_APK:
			PackageUtil.AppSnippet as = PackageUtil
			.getAppSnippet(App.getInstance().getApplicationContext(), Uri.parse(fileInfo.filepath));
			fileInfo.fileIcon =as.icon;
			// The name reads label, a dash, then versionName, followed by an installed or
			// not-installed marker.
			fileInfo.shortName = as.label + " - "+ as.versionName+(PackageUtil.isInstalledApk(as.packageName,as.versionCode)?"（已安装）":"（未安装）");
			
			fileInfoCache.icon=fileInfo.fileIcon;
			fileInfoCache.name=fileInfo.shortName;
			break;
			
		default:
			// Other types return null, so nothing is cached and the callback still fires.
			fileInfoCache=null;
			break;
		}
		return fileInfoCache;
	}
	
	public interface LoadFileInfoCallBack{
		public void fileInfoCallBack();
	}
}
