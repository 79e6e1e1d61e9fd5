/*
 * Maps one app download job to a row of the table at CONTENT_URI and to an Android Parcel.
 * toContentValues writes a row and restore reads one back by column position in
 * CONTENT_PROJECTION, while writeToParcel and the private constructor mirror each other for
 * parcels. The static helpers insert, update, delete, count and list rows, usually naming a task
 * by its type and pkg pair, and the static synchronized ones all hold the class lock. State
 * numbers are ordered so that "state < STATE_PAUSE" selects waiting, retrying and ongoing tasks,
 * and "state < STATE_FINISH" also takes in paused ones.
 */
package com.main.apps.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.main.apps.App;
import com.main.apps.database.DbContent;
import com.main.apps.log.Log;
import com.main.apps.log.StatisticsUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

/**
 * A download task as a persisted entity; rows are matched on type and pkg together, so the same
 * package may have one row per task type.
 */
public class DownloadTask extends DbContent implements Parcelable {
	public long sId;
	public String pkg;
	public String title;
	public String version;
	public int versionCode;
	/** 总大小 */
	public long taskSize;
	/** 当前下载大小 */
	public long currDownloadSize;
	public String downloadUrl;
	public long downloadTime;
	public String imageUrl;
	/** 任务状态 */
	public int state = STATE_WAIT;
	/**
	 * Travels only through the parcel and drives compare(); it is not a table column, so a task
	 * read by restore has it false.
	 */
	public boolean isInstalled;
	/** 任务类型 */
	public int type;
	public String crc32;
	/**
	 * getUnFinishCount counts only rows whose from value is greater than -12.
	 */
	public long from;
	public long fromid;
	/** 自动更新 */
	public boolean autoUpdate;
	/** 优先等级 */
	public int prioprity;
	/** 位置 */
	public int position;
	/** 是否来源于详情页 */
	public boolean fromDetail;
	public long detailId;
	/**
	 * Holds one of the MIME_TYPE_ constants; it is zero, MIME_TYPE_APK, unless set.
	 */
	public int mimeType;
	/**
	 * Neither stored in the table nor written to the parcel, so it is lost on both round trips.
	 */
	public Drawable iconDrawable;
	public long fatherId;
	/** 删除标志，用于全部下载界面 */
	public boolean delete;

	/** 任务类型 */
	public static final int TYPE_WIDGET = 1;
	/**
	 * The type value is half of the (type, pkg) key used by add, update and delete.
	 */
	public static final int TYPE_WEB = 2;
	public static final int TYPE_MARKET = 3;
	public static final int TYPE_PUSH = 4;

	/** 自更新 */
	public static final int TYPE_SELF_UPDATE = -1;

	/** 等待 */
	public static final int STATE_WAIT = 1;
	/** 重试 */
	public static final int STATE_RETRY = 2;
	/** 下载中 */
	public static final int STATE_ONGOING = 3;
	/** 暂停 */
	public static final int STATE_PAUSE = 4;
	/** 完成 */
	public static final int STATE_FINISH = 5;

	/**
	 * 当前任务的下载地址是一个.apk 资源
	 */
	public static final int MIME_TYPE_APK = 0;
	/** 当前任务的下载地址是一个远程资源，只包含当前任务的链接 */
	public static final int MIME_TYPE_APK_URL = 1;

	public DownloadTask() {
	}

	/**
	 * Child path "/dt" under the DbContent base URI; every query, insert, update and delete in
	 * this class targets it.
	 */
	public static final Uri CONTENT_URI = Uri
			.parse(DbContent.CONTENT_URI + "/dt");

	/** 服务器AppId */
	public static final String COLUMN_SERVER_ID = "sId";
	/** 服务器AppName */
	public static final String COLUMN_TASK_NAME = "tn";
	/** 服务器AppVersionName */
	public static final String COLUMN_TASK_VERSION = "tv";
	/** 服务器AppVersionCode */
	public static final String COLUMN_TASK_VERSION_CODE = "tvc";
	/** 服务器apk大小 */
	public static final String COLUMN_TASK_SIZE = "ts";
	/** apk下载链接 */
	public static final String COLUMN_DOWNLOAD_URL = "du";
	/** 下载的时间 */
	public static final String COLUMN_DOWNLOAD_TIME = "dt";
	/** 服务器App图标url */
	public static final String COLUMN_IMAGE_URL = "iu";

	/** 当前下载状态 */
	public static final String COLUMN_STATE = "state";
	/** 当前apk 包名 */
	public static final String COLUMN_PKG = "pkg";
	/** 当前下载任务的类型 */
	public static final String COLUMN_TYPE = "type";
	/** 当前检验码 */
	public static final String COLUMN_CRC32 = "c32";
	/** 当前来源 */
	public static final String COLUMN_FROM = "cfrom";
	/** 当前来源id */
	public static final String COLUMN_FROM_ID = "cfromid";

	/** 当前app 是否开启自动更新 */
	public static final String COLUMN_AUTO_UPDATE = "autoUpdate";
	/** 当前app 任务优先级 */
	public static final String COLUMN_PRIOPRITY = "prioprity";
	/** 当前任务的位置 */
	public static final String COLUMN_POSITION = "position";
	/** 当前任务是否来源与详情页 */
	public static final String COLUMN_FROM_DETAIL = "fromDetail";
	/** 详情页的id */
	public static final String COLUMN_DETAIL_ID = "detailId";
	/** 当前mimeType类型 */
	public static final String COLUMN_MIME_TYPE = "mimeType";
	/** 父亲id */
	public static final String COLUMN_FATHERID = "fatherId";
	/** 删除标志 */
	public static final String COLUMN_DELETE = "idDelete";

	/**
	 * Leaves out _id so an insert lets the database assign it, and leaves out currDownloadSize,
	 * isInstalled and iconDrawable, which therefore never reach the table; autoUpdate and delete
	 * are stored as 1 or 0 to match the == 1 checks in restore.
	 */
	@Override
	public ContentValues toContentValues() {
		ContentValues sContentValues = new ContentValues();
		sContentValues.put(COLUMN_SERVER_ID, sId);
		sContentValues.put(COLUMN_TASK_NAME, title);
		sContentValues.put(COLUMN_TASK_VERSION, version);
		sContentValues.put(COLUMN_TASK_VERSION_CODE, versionCode);
		sContentValues.put(COLUMN_TASK_SIZE, taskSize);
		sContentValues.put(COLUMN_DOWNLOAD_URL, downloadUrl);
		sContentValues.put(COLUMN_DOWNLOAD_TIME, downloadTime);
		sContentValues.put(COLUMN_IMAGE_URL, imageUrl);
		sContentValues.put(COLUMN_STATE, state);
		sContentValues.put(COLUMN_PKG, pkg);
		sContentValues.put(COLUMN_TYPE, type);
		sContentValues.put(COLUMN_CRC32, crc32);
		sContentValues.put(COLUMN_FROM, from);
		sContentValues.put(COLUMN_FROM_ID, fromid);
		sContentValues.put(COLUMN_AUTO_UPDATE, autoUpdate ? 1 : 0);
		sContentValues.put(COLUMN_PRIOPRITY, prioprity);
		sContentValues.put(COLUMN_POSITION, position);
		sContentValues.put(COLUMN_FROM_DETAIL, fromDetail);
		sContentValues.put(COLUMN_DETAIL_ID, detailId);
		sContentValues.put(COLUMN_MIME_TYPE, mimeType);
		sContentValues.put(COLUMN_FATHERID, fatherId);
		sContentValues.put(COLUMN_DELETE, delete ? 1 : 0);
		return sContentValues;
	}

	/**
	 * Reads fields in exactly the sequence writeToParcel writes them, value for value, because a
	 * Parcel carries no field names; a field added to one method must be added at the same point
	 * in the other.
	 */
	private DownloadTask(Parcel in) {
		sId = in.readLong();
		pkg = in.readString();
		title = in.readString();
		version = in.readString();
		versionCode = in.readInt();
		taskSize = in.readLong();
		downloadUrl = in.readString();
		downloadTime = in.readLong();
		imageUrl = in.readString();
		currDownloadSize = in.readLong();
		state = in.readInt();
		isInstalled = in.readInt() != 0;
		type = in.readInt();
		from = in.readLong();
		fromid = in.readLong();
		prioprity = in.readInt();
		detailId = in.readLong();
		mimeType = in.readInt();
		currDownloadSize = in.readLong();
		isInstalled = in.readInt() != 0;
		position = in.readInt();
		fromDetail = in.readInt() != 0;
		autoUpdate = in.readInt() != 0;
		fatherId = in.readLong();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(sId);
		dest.writeString(pkg);
		dest.writeString(title);
		dest.writeString(version);
		dest.writeInt(versionCode);
		dest.writeLong(taskSize);
		dest.writeString(downloadUrl);
		dest.writeLong(downloadTime);
		dest.writeString(imageUrl);
		dest.writeLong(currDownloadSize);
		dest.writeInt(state);
		dest.writeInt(isInstalled ? 1 : 0);
		dest.writeInt(type);
		dest.writeLong(from);
		dest.writeLong(fromid);
		dest.writeInt(prioprity);
		dest.writeLong(detailId);
		dest.writeInt(mimeType);
		dest.writeLong(currDownloadSize);
		dest.writeInt(isInstalled ? 1 : 0);
		dest.writeInt(position);
		dest.writeInt(fromDetail ? 1 : 0);
		dest.writeInt(autoUpdate ? 1 : 0);
		dest.writeLong(fatherId);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public int hashCode() {
		// pkg must be non-null here. With type 3: 17 * 31 = 527, (3 + 527) * 31 = 16430, plus
		// pkg.hashCode().
		return (type + 17 * 31)
				* 31 + pkg.hashCode();
	}

	/**
	 * Orders tasks that are not installed before installed ones and treats tasks with the same
	 * installed flag as equal; if this task is not installed and rhs is, the result is -1.
	 */
	public int compare(DownloadTask rhs) {
		if (rhs.isInstalled) {
			return isInstalled ? 0 : -1;
		} else {
			return isInstalled ? 1 : 0;
		}
	}

	/**
	 * Gives 0 whenever either argument is not a DownloadTask, so such objects keep their relative
	 * place in a stable sort.
	 */
	public static class ComparatorImpl implements Comparator<Object> {

		public int compare(Object lhs, Object rhs) {
			int result = 0;
			if (lhs instanceof DownloadTask && rhs instanceof DownloadTask) {
				DownloadTask task1 = (DownloadTask) lhs;
				DownloadTask task2 = (DownloadTask) rhs;
				result = task1.compare(task2);
			}
			return result;
		}

	}

	public static final Parcelable.Creator<DownloadTask> CREATOR = new Parcelable.Creator<DownloadTask>() {
		public DownloadTask createFromParcel(Parcel in) {
			return new DownloadTask(in);
		}

		public DownloadTask[] newArray(int size) {
			return new DownloadTask[size];
		}
	};

	@Override
	public DownloadTask restore(Cursor cursor) {
		// Indices follow CONTENT_PROJECTION, with 0 being _id into the inherited mId; reordering
		// that array without changing these indices would load values into the wrong fields.
		mId = cursor.getLong(0);
		sId = cursor.getLong(1);
		title = cursor.getString(2);
		version = cursor.getString(3);
		versionCode = cursor.getInt(4);
		taskSize = cursor.getLong(5);
		downloadUrl = cursor.getString(6);
		downloadTime = cursor.getLong(7);
		imageUrl = cursor.getString(8);
		state = cursor.getInt(9);
		pkg = cursor.getString(10);
		type = cursor.getInt(11);
		crc32 = cursor.getString(12);
		from = cursor.getLong(13);
		fromid = cursor.getLong(14);
		// Any stored value other than 1 reads as false.
		autoUpdate = cursor.getInt(15) == 1 ? true : false;
		prioprity = cursor.getInt(16);
		position = cursor.getInt(17);
		fromDetail = cursor.getInt(18) == 1 ? true : false;
		detailId = cursor.getLong(19);
		mimeType = cursor.getInt(20);
		fatherId = cursor.getLong(21);
		delete = cursor.getInt(22) == 1 ? true : false;
		return this;
	}

	@Override
	public String[] getContentProjection() {
		return CONTENT_PROJECTION;
	}

	/**
	 * This order is the contract restore relies on; append new columns at the end and add the
	 * matching index in restore.
	 */
	private static final String[] CONTENT_PROJECTION = { "_id",
			COLUMN_SERVER_ID, COLUMN_TASK_NAME, COLUMN_TASK_VERSION,
			COLUMN_TASK_VERSION_CODE, COLUMN_TASK_SIZE, COLUMN_DOWNLOAD_URL,
			COLUMN_DOWNLOAD_TIME, COLUMN_IMAGE_URL, COLUMN_STATE, COLUMN_PKG,
			COLUMN_TYPE, COLUMN_CRC32, COLUMN_FROM, COLUMN_FROM_ID,
			COLUMN_AUTO_UPDATE, COLUMN_PRIOPRITY, COLUMN_POSITION,
			COLUMN_FROM_DETAIL, COLUMN_DETAIL_ID, COLUMN_MIME_TYPE,
			COLUMN_FATHERID, COLUMN_DELETE };

	/**
	 * Upserts by (type, pkg). An existing match is overwritten with the whole task after forcing
	 * task.state, on the caller's object as well, to STATE_WAIT. A start is logged only when the
	 * row the cursor sat on had state STATE_FINISH. Without a match the task is inserted and
	 * logged. Any exception falls back to an insert and a log.
	 */
	public static synchronized void addDownloadTask(Context context,
			DownloadTask task) {
		String whereClause = COLUMN_TYPE + " = ? and " + COLUMN_PKG + " = ? ";
		String[] whereArgs = { String.valueOf(task.type), task.pkg };
		Cursor cursor = query(context, CONTENT_URI, CONTENT_PROJECTION,
				whereClause, whereArgs, null);
		try {
			if (cursor.moveToFirst()) {
				task.state = STATE_WAIT;
				update(context, CONTENT_URI, task.toContentValues(),
						whereClause, whereArgs);
				// The old row is restored from the cursor so its earlier state can decide whether
				// the restart is logged.
				DownloadTask currTask = new DownloadTask();
				currTask.restore(cursor);
				closeCursor(cursor);
				if (currTask.state == DownloadTask.STATE_FINISH) {
					StatisticsUtil.addDownloadStartLog(task);
				}
			} else {
				closeCursor(cursor);
				context.getContentResolver().insert(CONTENT_URI,
						task.toContentValues());
				StatisticsUtil.addDownloadStartLog(task);
			}
		} catch (Exception e) {
			e.printStackTrace();
			closeCursor(cursor);
			context.getContentResolver().insert(CONTENT_URI,
					task.toContentValues());
			StatisticsUtil.addDownloadStartLog(task);
		} finally {
			closeCursor(cursor);
		}
	}

	/**
	 * Sets the in-memory state and also rewrites identity and display columns (server id, detail
	 * id, title, size, version, image) on every row with this type and pkg; download URL, source
	 * and flags are left as stored.
	 */
	public synchronized void updateState(Context mContext, int state) {
		this.state = state;
		ContentValues sContentValues = new ContentValues();
		sContentValues.put(COLUMN_STATE, state);
		sContentValues.put(COLUMN_SERVER_ID, sId);
		sContentValues.put(COLUMN_DETAIL_ID, detailId);
		sContentValues.put(COLUMN_TASK_NAME, title);
		sContentValues.put(COLUMN_TASK_SIZE, taskSize);
		sContentValues.put(COLUMN_TASK_VERSION, version);
		sContentValues.put(COLUMN_TASK_VERSION_CODE, versionCode);
		sContentValues.put(COLUMN_IMAGE_URL, imageUrl);
		String whereClause = COLUMN_TYPE + " = ? and " + COLUMN_PKG + " = ?";
		String[] whereArgs = { String.valueOf(type), pkg };
		update(mContext, CONTENT_URI, sContentValues, whereClause, whereArgs);
	}

	/**
	 * Changes only the auto-update column, stored as 1 or 0, on rows with this type and pkg.
	 */
	public synchronized void updateAutoUpdateState(Context context,
			boolean autoUpdate) {
		this.autoUpdate = autoUpdate;
		int value = autoUpdate ? 1 : 0;
		ContentValues sContentValues = new ContentValues();
		sContentValues.put(COLUMN_AUTO_UPDATE, value);
		String whereClause = COLUMN_TYPE + " = ? and " + COLUMN_PKG + " = ?";
		String[] whereArgs = { String.valueOf(type), pkg };
		update(context, CONTENT_URI, sContentValues, whereClause, whereArgs);
	}

	/**
	 * Removes only finished rows of this package, whatever their type; unfinished tasks for the
	 * same package stay.
	 */
	public static synchronized void deleteDownloadTask(Context context,
			String pkg) {
		String whereClause = COLUMN_PKG + " = ? and " + COLUMN_STATE + " = ? ";
		String[] whereArgs = { pkg, String.valueOf(STATE_FINISH) };
		delete(context, CONTENT_URI, whereClause, whereArgs);
	}

	/**
	 * Removes the row for this type and pkg whatever its state.
	 */
	public static synchronized void deleteDownloadTask(Context context,
			DownloadTask task) {
		String whereClause = COLUMN_TYPE + " = ? and " + COLUMN_PKG + " = ? ";
		String[] whereArgs = { String.valueOf(task.type), task.pkg };
		delete(context, CONTENT_URI, whereClause, whereArgs);
	}

	/**
	 * Counts rows with state 1 to 3 (wait, retry, ongoing), since STATE_PAUSE is 4. Any exception
	 * is logged and the result is 0.
	 */
	public static synchronized int getDownloaddingCount() {
		int count = 0;
		try {
			Context sContext = App.getInstance().getApplicationContext();
			String whereClause = COLUMN_STATE + " < ? ";
			String[] whereArgs = { String.valueOf(STATE_PAUSE) };
			count = count(sContext, CONTENT_URI, whereClause, whereArgs);
		} catch (Exception e) {
			Log.error(DownloadTask.class, "getDownloaddingCount", e);
		}
		return count;
	}

	/**
	 * Counts rows with state 1 to 4, so paused tasks are included, that are not flagged deleted
	 * and whose from is above -12; errors give 0.
	 */
	public static synchronized int getUnFinishCount() {
		int count = 0;
		try {
			Context sContext = App.getInstance().getApplicationContext();
			String whereClause = COLUMN_STATE + " < ? and " + COLUMN_DELETE
					+ " = ? and " + COLUMN_FROM + " > ? ";
			String[] whereArgs = { String.valueOf(STATE_FINISH),
					String.valueOf(0), String.valueOf(-12) };
			count = count(sContext, CONTENT_URI, whereClause, whereArgs);
		} catch (Exception e) {
			Log.error(DownloadTask.class, "getDownloaddingCount", e);
		}
		return count;
	}

	/**
	 * position is zero-based among active tasks sorted by state ascending, so waiting rows come
	 * before retrying and then ongoing ones. A new cursor sits before the first row, so
	 * move(position + 1) lands on row index position: position 2 calls move(3) and reads the third
	 * row. A negative or too large position makes move fail and returns null.
	 */
	public static synchronized DownloadTask loadOneDownloaddingTask(
			Context context, int position) {
		String sortOrder = COLUMN_STATE + " asc ";
		String whereClause = COLUMN_STATE + " < ?";
		String[] whereArgs = { String.valueOf(DownloadTask.STATE_PAUSE) };
		Cursor c = context.getContentResolver().query(CONTENT_URI,
				CONTENT_PROJECTION, whereClause, whereArgs, sortOrder);
		try {
			if (!c.move(position + 1)) {
				return null;
			}
			DownloadTask currDownload = getContent(c, DownloadTask.class);
			return currDownload;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			closeCursor(c);
		}
	}

	/**
	 * An empty or null name gives null rather than an empty list. Otherwise every row of the
	 * package across all types is returned, and a read error stops the loop and keeps the rows
	 * read so far.
	 */
	public static synchronized ArrayList<DownloadTask> getDownloadTask(
			Context ctx, String packageName) {
		ArrayList<DownloadTask> downloadTasks = null;
		if (!TextUtils.isEmpty(packageName)) {
			String whereClause = COLUMN_PKG + " = ? ";
			String[] whereArgs = { packageName };
			downloadTasks = new ArrayList<DownloadTask>();
			Cursor c = ctx.getContentResolver().query(CONTENT_URI,
					CONTENT_PROJECTION, whereClause, whereArgs, null);
			try {
				while (c.moveToNext()) {
					DownloadTask downloadTask = getContent(c,
							DownloadTask.class);
					downloadTasks.add(downloadTask);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				closeCursor(c);
			}
		}
		return downloadTasks;
	}

	/**
	 * Returns the first row matching both type and exact download URL, or null when the URL is
	 * empty, nothing matches or reading fails.
	 */
	public static synchronized DownloadTask getDownloadTaskWithUrl(
			Context context, int type, String url) {
		DownloadTask result = null;
		if (TextUtils.isEmpty(url)) {
			return result;
		}
		String whereClause = COLUMN_TYPE + " = ? and " + COLUMN_DOWNLOAD_URL
				+ " = ? ";
		String[] whereArgs = { String.valueOf(type), url };
		Cursor c = context.getContentResolver().query(CONTENT_URI,
				CONTENT_PROJECTION, whereClause, whereArgs, null);
		try {
			if (c.moveToNext()) {
				return getContent(c, DownloadTask.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(c);
		}
		return result;
	}

	/**
	 * Returns null for an empty name; otherwise it delegates to the private overload, which takes
	 * the first matching row.
	 */
	public static synchronized DownloadTask getDownloadTask(Context ctx,
			int type, String packageName) {
		DownloadTask result = null;
		if (TextUtils.isEmpty(packageName)) {
			return result;
		}
		String whereClause = COLUMN_TYPE + " = ? and " + COLUMN_PKG + " = ? ";
		String[] whereArgs = { String.valueOf(type), packageName };
		result = getDownloadTask(ctx, whereClause, whereArgs);
		return result;
	}

	/**
	 * Shared by the public lookup and not synchronized itself; it runs under the caller's class
	 * lock.
	 */
	private static DownloadTask getDownloadTask(Context ctx,
			String whereClause, String[] whereArgs) {
		Cursor c = ctx.getContentResolver().query(CONTENT_URI,
				CONTENT_PROJECTION, whereClause, whereArgs, null);
		try {
			if (c.moveToFirst()) {
				DownloadTask downloadTask = getContent(c, DownloadTask.class);
				return downloadTask;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(c);
		}
		return null;
	}

	/**
	 * Lists every row whose delete flag is 0, whatever its state.
	 */
	public static synchronized ArrayList<DownloadTask> getAllDownloadTasks() {
		final String whereClause = COLUMN_DELETE + " = ? ";
		final String[] whereArgs = { String.valueOf(0) };
		return getDownloadTasks(whereClause, whereArgs);
	}

	/**
	 * Lists unfinished rows (states 1 to 4) that have auto-update on.
	 */
	public static synchronized ArrayList<DownloadTask> getAllAutoUpdateTasks() {
		final String whereClause = COLUMN_STATE + " < ? and "
				+ COLUMN_AUTO_UPDATE + " = ? ";
		final String[] whereArgs = { String.valueOf(STATE_FINISH),
				String.valueOf(1) };
		return getDownloadTasks(whereClause, whereArgs);
	}

	public static synchronized ArrayList<DownloadTask> getAllPausedTasks() {
		final String whereClause = COLUMN_STATE + " = ? ";
		final String[] whereArgs = { String.valueOf(STATE_PAUSE) };
		return getDownloadTasks(whereClause, whereArgs);
	}

	/**
	 * Lists rows in wait, retry or ongoing state, the same set getDownloaddingCount counts.
	 */
	public static synchronized ArrayList<DownloadTask> getAllDownloadingTasks() {
		final String whereClause = COLUMN_STATE + " < ? ";
		final String[] whereArgs = { String.valueOf(STATE_PAUSE) };
		return getDownloadTasks(whereClause, whereArgs);
	}

	/**
	 * Uses the application context from App, so the listing helpers need no Context argument; the
	 * list is never null and is empty when nothing matches or the query read fails at once.
	 */
	private static ArrayList<DownloadTask> getDownloadTasks(String whereClause,
			String[] whereArgs) {
		Context sContext = App.getInstance().getApplicationContext();
		Cursor c = sContext.getContentResolver().query(CONTENT_URI,
				CONTENT_PROJECTION, whereClause, whereArgs, null);
		ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();
		try {
			while (c.moveToNext()) {
				DownloadTask downloadTask = getContent(c, DownloadTask.class);
				downloadTasks.add(downloadTask);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(c);
		}
		return downloadTasks;
	}

	/**
	 * Sets the soft-delete flag on the (type, pkg) row; flagged rows stay in the table but drop
	 * out of getAllDownloadTasks and getUnFinishCount.
	 */
	public static void changeDeleteState(DownloadTask task, boolean needDelete) {
		Context sContext = App.getInstance().getApplicationContext();
		String whereClause = COLUMN_TYPE + " = ? and " + COLUMN_PKG + " = ? ";
		String[] whereArgs = { String.valueOf(task.type), task.pkg };
		ContentValues sContentValues = new ContentValues();
		sContentValues.put(COLUMN_DELETE, needDelete ? 1 : 0);
		sContext.getContentResolver().update(CONTENT_URI, sContentValues,
				whereClause, whereArgs);
	}

	/**
	 * Builds a map from package name to task for one type; if two rows share a pkg, the one read
	 * later replaces the earlier in the map.
	 */
	public static synchronized HashMap<String, DownloadTask> getDownloadTasks(
			int type) {
		Context sContext = App.getInstance().getApplicationContext();
		String whereClause = COLUMN_TYPE + " = ? ";
		String[] whereArgs = { String.valueOf(type) };
		Cursor c = sContext.getContentResolver().query(CONTENT_URI,
				CONTENT_PROJECTION, whereClause, whereArgs, null);
		HashMap<String, DownloadTask> downloadTasks = new HashMap<String, DownloadTask>();
		try {
			while (c.moveToNext()) {
				DownloadTask downloadTask = getContent(c, DownloadTask.class);
				downloadTasks.put(downloadTask.pkg, downloadTask);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(c);
		}
		return downloadTasks;
	}

	/**
	 * Moves paused auto-update rows back to STATE_WAIT in the table only; task objects already in
	 * memory keep their old state.
	 */
	public static synchronized void goonAllAutoDownloadingTasks() {
		Context sContext = App.getInstance().getApplicationContext();
		ContentValues value = new ContentValues();
		value.put(COLUMN_STATE, STATE_WAIT);
		String whereClause = COLUMN_STATE + " = ? and " + COLUMN_AUTO_UPDATE
				+ " = ? ";
		String[] whereArgs = { String.valueOf(STATE_PAUSE), String.valueOf(1) };
		sContext.getContentResolver().update(CONTENT_URI, value, whereClause,
				whereArgs);
	}

	/**
	 * Pauses auto-update rows that are waiting, retrying or ongoing; rows not flagged for
	 * auto-update are left alone.
	 */
	public static synchronized void pauseAllAutoDownloadingTasks() {
		Context sContext = App.getInstance().getApplicationContext();
		ContentValues value = new ContentValues();
		value.put(COLUMN_STATE, STATE_PAUSE);
		String whereClause = COLUMN_STATE + " < ? and " + COLUMN_AUTO_UPDATE
				+ " = ? ";
		String[] whereArgs = { String.valueOf(STATE_PAUSE), String.valueOf(1) };
		sContext.getContentResolver().update(CONTENT_URI, value, whereClause,
				whereArgs);
	}

	/**
	 * Pauses every row in state 1 to 3, auto-update or not, again only in the table.
	 */
	public static synchronized void pauseAllDownloadingTasks() {
		Context sContext = App.getInstance().getApplicationContext();
		ContentValues value = new ContentValues();
		value.put(COLUMN_STATE, STATE_PAUSE);
		String whereClause = COLUMN_STATE + " < ? ";
		String[] whereArgs = { String.valueOf(STATE_PAUSE) };
		sContext.getContentResolver().update(CONTENT_URI, value, whereClause,
				whereArgs);
	}

	// Fully qualified: DbContent also declares a nested AppInfo type
	public static DownloadTask convert(com.main.apps.entity.AppInfo appInfo) {
		// Copies the server fields into a fresh task stamped with the current time, in STATE_WAIT
		// and with auto-update off. type is left at 0, which is none of the TYPE_ constants, so it
		// has to be set before the task is stored, since rows are matched on type and pkg.
		DownloadTask sDownloadTask = new DownloadTask();
		sDownloadTask.sId = appInfo.sId;
		sDownloadTask.detailId = appInfo.detailId;
		sDownloadTask.title = appInfo.title;
		sDownloadTask.version = appInfo.versionName;
		sDownloadTask.versionCode = appInfo.versionCode;
		sDownloadTask.taskSize = appInfo.size;
		sDownloadTask.downloadUrl = appInfo.apkUrl;
		sDownloadTask.downloadTime = System.currentTimeMillis();
		sDownloadTask.imageUrl = appInfo.imageUrl;
		sDownloadTask.state = STATE_WAIT;
		sDownloadTask.pkg = appInfo.packageName;
		sDownloadTask.crc32 = appInfo.crc32;
		sDownloadTask.from = appInfo.from;
		sDownloadTask.fromid = appInfo.fromId;
		sDownloadTask.autoUpdate = false;
		sDownloadTask.prioprity = appInfo.prioprity;
		sDownloadTask.position = appInfo.position;
		sDownloadTask.fatherId = appInfo.fatherId;
		return sDownloadTask;
	}
}
