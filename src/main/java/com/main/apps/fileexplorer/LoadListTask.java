/*
 * Runs file-explorer work on a pool of five threads: it deletes, copies or moves the files
 * selected in FileListFragment.selectedList, then loads either one directory's listing or a
 * recursive list of files matching given suffixes. LoadFileList is the single entry point. It
 * applies the requested changes, invalidates the affected cache entries and checks a
 * soft-reference cache; on a miss it reads the disk, and either way it hands the result to
 * LoadListCallBack.loadCallBack on the pool thread. Listing loads also set
 * FileListFragment.mBackPath, which a later delete request reloads. Copy conflicts block the
 * worker on the MyRunnable monitor until another thread answers through overlay or overlayAll and
 * notifies it.
 */
package com.main.apps.fileexplorer;

import android.content.Context;
import android.util.Log;

import com.apple.gl.knifetower.R;
import com.main.apps.App;
import com.main.apps.entity.SettingInfo;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

/**
 * Lazily created singleton; the caches and handler below are shared by every task it submits.
 */
public class LoadListTask {

	// 列表数据缓存
	public Map<String, SoftReference<ArrayList<FileInfo>>> listCache = new HashMap<String, SoftReference<ArrayList<FileInfo>>>();
	
	// 分类数据缓存
	public Map<String, SoftReference<ArrayList<FileInfo>>> classifyCache = new HashMap<String, SoftReference<ArrayList<FileInfo>>>();
	
	// 线程池
	private ExecutorService executorService = Executors.newFixedThreadPool(5);
	
	/**
	 * Handler from the most recent LoadFileList call; deleteFiles and doCopy post progress text to
	 * it and skip that step when it is null.
	 */
	private FileListFragment.MyHandler mHandler;

	public static LoadListTask mInstance;

	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static LoadListTask getInstance() {
		if (mInstance == null) {
			mInstance = new LoadListTask();
		}
		return mInstance;
	}

	// 加载数据
	public void LoadFileList(final String path, final String rootPath,
			final String[] suffix, final boolean isLoadlist,
			final boolean isDelfile, final boolean isMkdir, final boolean isCopy,
			final boolean isCut, final LoadListCallBack callBack,
			FileListFragment.MyHandler handler) {
		
		// Stored in the shared field, so a task that is still running reports progress to the
		// handler of whichever call came last.
		mHandler = handler;
		// 提交异步任务
		executorService.submit(new MyRunnable() {
			@Override
			public void run() {
				// Steps run in this order (folder-creation invalidation, deletion, copy or move,
				// then the load) so that the load sees the changed disk and cache.
				if (isMkdir) {
					listCache.remove(path);
				}
				
				// 处理删除文件
				if (isDelfile) {
					// The selection is read from the fragment's static map and cleared afterwards,
					// so it must be filled before submitting, and this task consumes it.
					Map<String, File> delMap = FileListFragment.selectedList;
					Iterator<String> keys = delMap.keySet().iterator();
					while (keys.hasNext()) {
						File file = delMap.get(keys.next());
						deleteFiles(file);
						// Both the deleted path's own listing and its parent's listing are dropped
						// from the cache, so neither is served stale.
						listCache.remove(file.getPath());
						listCache.remove(file.getParent());
					}
					delMap.clear();
				}
				
				// 处理copy cut请求
				if (isCopy) {
					Map<String, File> copyMap = FileListFragment.selectedList;
					Iterator<String> keys = copyMap.keySet().iterator();
					while (keys.hasNext()) {
						File file = copyMap.get(keys.next());
						String oldPath = file.getPath();
						// Example: path /sdcard/a and the selected file /sdcard/b/x.txt give the
						// target /sdcard/a/x.txt.
						String newPath = path + File.separator + file.getName();
						// Passing this task lets copyFiles block on its monitor for overwrite
						// prompts.
						copyFiles(this, oldPath, newPath, callBack, isCut);
						// A move also changes the source and its parent, so their listings are
						// invalidated; the destination listing is dropped in either case.
						if (isCut) {
							listCache.remove(oldPath);
							listCache.remove(file.getParent());
						}
						listCache.remove(path);
					}
					copyMap.clear();
				}
				
				// After a delete the selected folder may be gone, so the folder last listed
				// (mBackPath) is loaded and reported instead of path.
				if (isLoadlist) {
					ArrayList<FileInfo> list = null;
					
					// 非特定条件下从缓存中获取数据
					if (!isDelfile && !isMkdir && !isCopy) {
						// The cache is consulted only when this request changed nothing on disk. A
						// hit is returned, but refreshCacheList with null then removes its entry,
						// so the next request for the same path reads the disk again.
						list = getListFromCache(path, rootPath, true);
						// 维护缓存列表
						refreshCacheList(null, true, path);
					}
					
					// 缓存列表为空才真实加载
					if (list == null) {
						// 加载文件列表，回退删除文件
						list = loadFileList(
								isDelfile ? FileListFragment.mBackPath : path,
								rootPath);
						// 维护缓存列表
						refreshCacheList(list, true, isDelfile ? FileListFragment.mBackPath : path);
					}
					
					// 回调刷新视图
					callBack.loadCallBack(list, true, isDelfile ? FileListFragment.mBackPath : path);
				} else if (!isLoadlist) {
					ArrayList<FileInfo> list = null;
					
					// Classification results are cached per file type: if getFileType returns 4,
					// the key is FileType4.
					String key = "FileType"
							+ String.valueOf(FileUtil.getFileType(suffix));
					// Only a delete bypasses this cache; copies and new folders do not.
					if (!isDelfile) {
						list = getListFromCache(key, rootPath, false);
						refreshCacheList(null, false, key);
					}
					
					if (list == null) {
						list = loadClassifyList(
								rootPath, new ArrayList<FileInfo>(), suffix);
						refreshCacheList(list, false, key);
					}
						
					// Classification results have no current folder, so null is passed as the
					// path.
					callBack.loadCallBack(list, false, null);
				}
			}
		});
	}
	
	
	// 维护列表缓存
	private void refreshCacheList(ArrayList<FileInfo> list,
			boolean isList, String key) {
		
		// The key is always removed first; a non-null list then replaces it, while null only
		// invalidates it.
		Map<String, SoftReference<ArrayList<FileInfo>>> listCache = 
				isList ? this.listCache : this.classifyCache;
				
		// 更新列表缓存
		listCache.remove(key);
		if (list != null) {
			listCache.put(key, new SoftReference<ArrayList<FileInfo>>(list));
		}
	}

	// 从缓存列表中获取数据
	private ArrayList<FileInfo> getListFromCache(String key, String rootPath,
			boolean isList) {
		
		ArrayList<FileInfo> cacheList = null;

		Map<String, SoftReference<ArrayList<FileInfo>>> listCache = 
				isList ? this.listCache : this.classifyCache;

		// An entry whose soft reference the garbage collector has cleared yields null and is
		// treated as a miss.
		if (listCache.containsKey(key)) {
			SoftReference<ArrayList<FileInfo>> cache = listCache.get(key);
			cacheList = cache.get();
			if (cacheList != null && isList) {
				// Only a listing hit updates mBackPath, matching what loadFileList does on a real
				// load.
				setBackPath(key, rootPath);
			}
		}
		return cacheList;
	}

	// 设置文件路径
	private void setBackPath(String path, String rootPath) {
		// Falls back to rootPath when the cached directory no longer exists on disk.
		File file = new File(path);
		FileListFragment.mBackPath = (file.exists() ? file : new File(rootPath)).getPath();
	}
	

	/**
	 * 加载文件列表
	 */
	private ArrayList<FileInfo> loadFileList(final String filePath, String mRootPath) {

		// Records whether index 0 holds the go-back row, so that pinned entries are inserted after
		// it.
		boolean hasGoBack = false;
		File file = new File(filePath);

		// 目录不存在时回到根目录
		if (!file.exists()) {
			file = new File(mRootPath);
		}
		FileListFragment.mBackPath = file.getPath();

		ArrayList<FileInfo> mFileList = null;
		List<File> fileList = null;
		try {
			// listFiles returns null when file is not a readable directory; Arrays.asList then
			// throws NullPointerException, which is caught below, so the method returns null and
			// the callback receives null.
			fileList = Arrays.asList(file.listFiles(new FileFilter() {
				@Override
				public boolean accept(File candidate) {
					return candidate.exists();
				}
			}));
		} catch (Exception e) {
			return mFileList;
		}
		// Folders sort before files, and names within each group compare ignoring case; for
		// example, folder b comes before A.txt, which comes before c.txt.
		Collections.sort(fileList, new Comparator<File>() {
			public int compare(File first, File second) {
				// 两个对比都是文件夹
				if (first.isDirectory() && second.isDirectory()) {
					// 比较名字
					return first.getName().compareToIgnoreCase(second.getName());
				}
				// 第一个是文件夹
				else if (first.isDirectory() && !second.isDirectory()) {
					// 第一个小
					return -1;
				}
				// 第二个是文件夹
				else if (second.isDirectory() && !first.isDirectory()) {
					// 第一个大
					return 1;
				}
				// 两个都是文件
				else {
					// 比较名字
					return first.getName().compareToIgnoreCase(second.getName());
				}
			}
		});

		mFileList = new ArrayList<FileInfo>();

		// 如果当前文件夹不是根目录
		if (!FileListFragment.mBackPath.equals(mRootPath)) {
			FileInfo fileInfo = new FileInfo();
			fileInfo.filename = App.getInstance().getApplicationContext()
					.getString(R.string.fileexplorer_goback);
			// The go-back row stores the current folder's path, not the parent's.
			fileInfo.filepath = file.getPath();
			// 返回上级
			fileInfo.viewtype = 2;

			mFileList.add(0, fileInfo);
			hasGoBack = true;
		}

		for (File ifile : fileList) {
			FileInfo fileInfo = new FileInfo();
			fileInfo.filename = ifile.getName();
			fileInfo.filepath = ifile.getPath();
			// 1 文件夹，0 文件
			fileInfo.viewtype = ifile.isDirectory() ? 1 : 0;
			fileInfo.from = 8;
			
			if (fileInfo.viewtype == 0) {
				// The first suffix in FileUtil.FILE_SUFFIX that the name ends with wins. Example:
				// a match at index 7 gives filetype 4, index 20 gives 6, and no match (index stays
				// -1) or any index above 20 gives 7.
				int index = -1;
				for (int i = 0; i < FileUtil.FILE_SUFFIX.length; i++) {
					if (fileInfo.filename.endsWith(FileUtil.FILE_SUFFIX[i])) {
						index = i;
						break;
					}
				}
				// 按后缀下标划分文件类型
				if (index >= 0 && index <= 5) {
					fileInfo.filetype = 3;
				} else if (index >= 6 && index <= 11) {
					fileInfo.filetype = 4;
				} else if (index >= 12 && index <= 19) {
					fileInfo.filetype = 5;
				} else if (index == 20) {
					fileInfo.filetype = 6;
				} else {
					fileInfo.filetype = 7;
				}
			}
			
			// Entries whose path apkcachedir contains are flagged and placed at the top, just
			// below the go-back row; each later one is inserted ahead of the earlier ones.
			if (SettingInfo.getInstance().apkcachedir
					.contains(ifile.getPath())) {
				fileInfo.isDefault = 1;
				mFileList.add(hasGoBack ? 1 : 0, fileInfo);
			} else {
				mFileList.add(fileInfo);
			}
		}
		return mFileList;
	}

	/**
	 * 多选删除文件
	 */
	private void deleteFiles(File file) {
		Context mContext = App.getInstance().getApplicationContext();

		// Missing files are skipped without a progress message.
		if (file.exists()) {
			if (mHandler != null) {
				mHandler.showProgress(mContext.getResources().getString(
						R.string.fileexplorer_progress_delete, file.getPath()));
			}
			if (file.isDirectory()) {
				// FileUtils.deleteQuietly removes the whole tree and suppresses errors instead of
				// throwing.
				FileUtils.deleteQuietly(file);
			} else {
				file.delete();
			}

		}
	}

	/**
	 * 加载分类文件列表
	 * 
	 * @param path
	 */
	private ArrayList<FileInfo> loadClassifyList(final String path,
			ArrayList<FileInfo> list, final String[] target) {

		// Callers pass a new empty list, which classifyFiles fills in place.
		ArrayList<FileInfo> sList = classifyFiles(path, list, target);
		return sList;
	}

	/**
	 * 将指定类型的文件添加到集合中
	 * 
	 * @param path
	 */
	private ArrayList<FileInfo> classifyFiles(String path,
			ArrayList<FileInfo> list, final String[] target) {

		ArrayList<FileInfo> mList = list;
		File file = new File(path);
		// A directory is walked recursively into the same list; a plain file is tested directly
		// against the suffixes.
		if (file.isDirectory()) {
			
			File[] listed = file.listFiles(new FileFilter() {
				@Override
				public boolean accept(File candidate) {
					return candidate.exists();
				}
			});
			// listFiles returns null for an unreadable directory, and such a directory is then
			// skipped.
			List<File> files = listed == null ? null : Arrays.asList(listed);
			if (files != null && files.size() > 0) {
				for (File sfile : files) {
					if (sfile.isDirectory()) {
						classifyFiles(sfile.getPath(), mList, target);
					} else {
						addTargetIntoList(mList, sfile, target);
					}
				}
			}
		} else {
			addTargetIntoList(mList, file, target);
		}
		// Every recursive level sorts the shared list, and the outermost call returns the final
		// sorted list.
		return compareFileInfo(mList);
	}

	/**
	 * 添加指定类型文件到集合中
	 * 
	 * @param fileList
	 * @param file
	 * @param target
	 */
	private void addTargetIntoList(ArrayList<FileInfo> fileList, File file,
			final String[] target) {

		// A file is added once for each suffix its name ends with.
		for (String name : target) {
			if (file.getName().endsWith(name)) {
				FileInfo fileInfo = new FileInfo();
				fileInfo.filename = file.getName();
				fileInfo.filepath = file.getPath();
				fileInfo.viewtype = 0;
				fileInfo.from = 9;
				// filetype comes from the whole suffix set, so every entry from one load shares
				// it.
				fileInfo.filetype = FileUtil.getFileType(target);
				fileList.add(fileInfo);
			}
		}
	}

	/**
	 * Entries from one classify load share one filetype, so the folder branches never separate
	 * them and the result is ordered by name, ignoring case.
	 */
	private ArrayList<FileInfo> compareFileInfo(ArrayList<FileInfo> list) {
		ArrayList<FileInfo> mList = list;
		Collections.sort(mList, new Comparator<FileInfo>() {

			public int compare(FileInfo first, FileInfo second) {
				// 两个对比都是文件夹
				if (first.filetype == 1
						&& second.filetype == 1) {
					// 比较名字
					return first.filename.compareToIgnoreCase(second.filename);
				}
				// 第一个是文件夹 升序
				else if (first.filetype == 1
						&& second.filetype != 1) {
					// 第一个小
					return -1;
				}
				// 第二个是文件夹
				else if (second.filetype == 1 && first.filetype != 1) {
					// 第一个大
					return 1;
				}
				// 两个都是文件
				else {
					// 比较名字
					return first.filename.compareToIgnoreCase(second.filename);
				}
			}
		});
		return mList;
	}

	/**
	 * 复制文件
	 */
	private void copyFiles(MyRunnable task, String oldPath, String newPath,
			LoadListCallBack callBack, boolean isCut) {

		try {
			File oldFile = new File(oldPath);
			// An existing destination folder is merged child by child; a missing one is created,
			// and the whole tree is copied or moved in a single doCopy call.
			if (oldFile.isDirectory()) {
				File newFolder = new File(newPath);
				if (newFolder.exists()) {
					String[] file = oldFile.list();
					Log.e("old file name and it's list length is ",
							oldFile.getName() + "||" + String.valueOf(file.length));
					if (file == null || file.length == 0) {
						if (isCut) {
							deleteFiles(oldFile);
						}
						return;
					} else if (file != null && file.length > 0) {
						for (int i = 0; i < file.length; i++) {
							File temp = null;
							// Avoids a doubled separator when oldPath already ends with one.
							if (oldPath.endsWith(File.separator)) {
								temp = new File(oldPath + file[i]);
							} else {
								temp = new File(oldPath + File.separator
										+ file[i]);
							}
							if (temp.isFile()) {
								File output = new File(newPath
										+ File.separator + file[i]);
								if (output.exists()) {
									// overlayAll answers every later conflict in this task without
									// asking.
									if (task.overlayAll) {
										output.delete();
										doCopy(temp, output, isCut, false);
									} else {
										// confirmCover is called while holding the task's monitor,
										// and wait releases it, so the answering thread must set
										// overlay or overlayAll and call notify on the same task;
										// the boolean returned by confirmCover is not used.
										synchronized (task) { // 等待覆盖确认
											callBack.confirmCover(task,
													temp.getPath());
											task.wait();
											// When overlay is false, the existing file is kept and
											// this source file is skipped.
											if (task.overlay) {
												output.delete();
												doCopy(temp, output, isCut,
														false);
											}
										}
									}
								} else {
									doCopy(temp, output, isCut, false);
								}
							} else if (temp.isDirectory()) {
								// Subfolders recurse with the same task, so an overlayAll answer
								// carries into them.
								copyFiles(task, oldPath + File.separator
										+ file[i], newPath + File.separator
										+ file[i], callBack, isCut);
							}
						}
					}
					// After a move, the source folder is deleted only if every child was moved
					// out; any skipped file keeps it in place.
					if (isCut) {
						String[] list = oldFile.list();
						if (list == null || list.length == 0) {
							deleteFiles(oldFile);
						}
					}
				} else {
					newFolder.mkdir();
					doCopy(oldFile, newFolder, isCut, true);
				}
			} else if (oldFile.isFile()) {
				File newFile = new File(newPath);
				if (newFile.exists()) {
					if (task.overlayAll) {
						newFile.delete();
						doCopy(oldFile, newFile, isCut, false);
					} else {
						synchronized (task) {
							callBack.confirmCover(task, oldFile.getPath());
							task.wait();
							if (task.overlay) {
								newFile.delete();
								doCopy(oldFile, newFile, isCut, false);
							}
						}
					}
				} else {
					doCopy(oldFile, newFile, isCut, false);
				}
			}
		} catch (InterruptedException e) {
			// Any failure, including an interrupted wait, is logged and ends this item; the
			// caller's loop then continues with the next selected file.
			Log.e("task waite exception ", e.getMessage());
		} catch (IOException e) {
			Log.e("file copy exception ", e.getMessage());
		} catch (Exception e) {
			Log.e("exception ", e.getMessage());
		}
	}

	private void doCopy(File srcFile, File destFile, boolean isCut,
			boolean isFolder) throws Exception {
		Context mContext = App.getInstance().getApplicationContext();
		// A move renames the source onto the destination rather than copying bytes.
		if (isCut) { // 剪切
			if (mHandler != null) {
				mHandler.showProgress(mContext.getResources().getString(
						R.string.fileexplorer_progress_cut, srcFile.getPath()));
			}
			srcFile.renameTo(destFile);
		} else { // 复制
			if (mHandler != null) {
				mHandler.showProgress(mContext.getResources().getString(
						R.string.fileexplorer_progress_copy, srcFile.getPath()));
			}
			if (isFolder) {
				// The FileUtils copy methods throw IOException on failure, and copyFiles catches
				// it.
				FileUtils.copyDirectory(srcFile, destFile);
			} else {
				FileUtils.copyFile(srcFile, destFile);
			}
		}
	}

	/**
	 * The caller implements this; loadCallBack runs on a pool thread, and handling confirmCover
	 * must end with a notify on the task it receives.
	 */
	public interface LoadListCallBack {
		public void loadCallBack(ArrayList<FileInfo> list, boolean isList,
				String mCurrentPath);

		public boolean confirmCover(MyRunnable task, String path);
	}

	/**
	 * Serves both as the task body and as the monitor that copyFiles waits on; overlay answers the
	 * current conflict, and overlayAll answers all later ones in this task.
	 */
	public class MyRunnable implements Runnable {
		// 用于控制覆盖操作
		public boolean overlay = false;
		public boolean overlayAll = false;

		/**
		 * Empty here; LoadFileList submits an anonymous subclass that overrides it.
		 */
		@Override
		public void run() {
		}
	}

}
