/*
 * Holds one app's store listing together with its local download and update state, filled from
 * JSON responses, from database rows or from a Parcel. The parse methods read short keys from one
 * JSON object into fields and return this. A missing required key throws inside, is printed and
 * swallowed, and leaves the fields after it unchanged. writeToParcel and the private Parcel
 * constructor must handle the same fields in the same order, with BaseEntity's fields first, and
 * CREATOR connects that constructor to Android's Parcelable machinery. The two convert overloads
 * copy overlapping subsets of columns from two database row types.
 */
package com.main.apps.entity;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.daldato.optimizer.engine.trash.TrashItem;
import com.daldato.optimizer.engine.trash.TrashType;
import com.main.apps.database.DbContent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppInfo extends  BaseEntity{
	
	public String author;
	public String packageName;
	public int versionCode;
	/**
	 * Stays "0" unless a parse, convert or parcel read supplies a version name.
	 */
	public String versionName="0";
	public long size;

	public Drawable icon;
	public boolean select;
	public boolean openstartStatus;
	public boolean backstartStatus;
	public String classifyname;
	public long cachesize;
	public String updateInfo;
    /**
     * folder id
     */
	public int folderType;
	public String lastPromptTime;
	public String descript;
	public String crc32;
	public String className;
	public int manual;
	public int progress;
	public String imageUrl;
	public String apkUrl;
	/**
	 * update state
	 */
	public int updateState = -1;
	public int imgType = 1;
	public int language = 1;
	public boolean isManualAddedApp;
	public boolean isNewApp;
	public boolean autoUpdate = false;
	public int star;
	public boolean isselect;
	public int messageCount;
	public boolean showMore;
	public int index;
	
	public int prioprity;
	public long detailId;
	
	//if the app has screen shot,save this.
	public ArrayList<ScreenShot> screenShots=new ArrayList<ScreenShot>();
	
	public int fiveScorecount;
	public int fourScorecount;
	public int thressScorecount;
	public int twoScorecount;
	public int oneScorecount;
	public int scorecount;
	//comment list, every element is a list of the comment's fields
	public ArrayList commentList=new ArrayList();
	public ArrayList<BaseEntity> recommendList;
	public int pagecount;
	public boolean isRecommend=false;
	//local record if the app had installed in device 
	public boolean isInstalled;
	public long currDownloadSize;
	public String filePath;
	public String localVersionName;
	public TrashItem trashItem;
	public TrashType trashType;
	public boolean ignoreUpdate;
	
	public int otg;
	
	public long fatherId=0;
	
	public int adTypes;
	public int permissionLevel;
	public int securityStatus;
	
	public int veriFied;

	/**
	 * Fields start at their declared defaults; the parse and convert methods then fill an existing
	 * instance in place.
	 */
	public AppInfo(){
	}
	
	/**
	 * if you change the field,please change the desc write to ,and the create from parcel method
	 */
	private AppInfo(Parcel source){
		// Booleans travel as ints, and only 1 reads back as true. Fields never written, such as
		// icon, classifyname, cachesize, the score counts, commentList and securityStatus, come
		// back at their declared defaults.
		super(source);
		packageName = source.readString();
		title = source.readString();
		versionName = source.readString();
		versionCode = source.readInt();
		size = source.readLong();
		folderType = source.readInt();
		progress = source.readInt();
		imageUrl = source.readString();
		apkUrl = source.readString();
		updateState = source.readInt();
		className = source.readString();
		descript = source.readString();
		lastPromptTime = source.readString();
		crc32 = source.readString();
		manual = source.readInt();
		imgType = source.readInt();
		star = source.readInt();
		author = source.readString();
		isManualAddedApp = source.readInt()==1;
		isNewApp = source.readInt()==1;
		select = source.readInt()==1;
		updateInfo = source.readString();
		language = source.readInt();
		messageCount = source.readInt();
		autoUpdate = source.readInt()==1;
		ignoreUpdate = source.readInt()==1;
		currDownloadSize = source.readLong();
		isInstalled = source.readInt()==1;
		filePath = source.readString();
		localVersionName = source.readString();
		prioprity = source.readInt();
		detailId = source.readLong();
		// Replaces the initial empty list with the list read from the parcel.
		screenShots = source.readArrayList(ScreenShot.class.getClassLoader());
		otg = source.readInt();
		fatherId=source.readLong();
	}
	
	@Override
	public int compare(BaseEntity compareEntity) {
		// Casts without a check, so passing another BaseEntity subtype throws ClassCastException.
		// New apps sort first: new against old returns -1, the reverse returns 1, and two of the
		// same kind return 0.
		AppInfo temp = (AppInfo)compareEntity;
		if(this.isNewApp == temp.isNewApp)
			return 0;
		else
			return this.isNewApp?-1:1;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Base fields go first so that super(source) in the Parcel constructor consumes them
		// before the fields below.
		super.writeToParcel(dest, flags);
		dest.writeString(packageName);
		dest.writeString(title);
		dest.writeString(versionName);
		dest.writeInt(versionCode);
		dest.writeLong(size);
		dest.writeInt(folderType);
		dest.writeInt(progress);
		dest.writeString(imageUrl);
		dest.writeString(apkUrl);
		dest.writeInt(updateState);
		dest.writeString(className);
		dest.writeString(descript);
		dest.writeString(lastPromptTime);
		dest.writeString(crc32);
		dest.writeInt(manual);
		dest.writeInt(imgType);
		dest.writeInt(star);
		dest.writeString(author);
		dest.writeInt(isManualAddedApp?1:0);
		dest.writeInt(isNewApp?1:0);
		dest.writeInt(select?1:0);
		dest.writeString(updateInfo);
		dest.writeInt(language);
		dest.writeInt(messageCount);
		dest.writeInt(autoUpdate?1:0);
		dest.writeInt(ignoreUpdate?1:0);
		dest.writeLong(currDownloadSize);
		dest.writeInt(isInstalled?1:0);
		dest.writeString(filePath);
		dest.writeString(localVersionName);
		dest.writeInt(prioprity);
		dest.writeLong(detailId);
		dest.writeList(screenShots);
		dest.writeInt(otg);
		dest.writeLong(fatherId);
	}
	
	/**
	 * Android rebuilds parceled instances through the private constructor, and builds arrays of
	 * them, through this creator.
	 */
	public static final Parcelable.Creator<AppInfo> CREATOR = new Parcelable.Creator<AppInfo>()
	{
	    public AppInfo createFromParcel(Parcel source){
		return new AppInfo(source);
	    }

	    public AppInfo[] newArray(int size){
	        return new AppInfo[size];
	    }
	};

	/**
	 * Reads the same keys as parse, except that e, b1 and b2 are optional here, checked with
	 * has(), and cg is not read. If a required key such as ag is missing, the method stops after
	 * author is set and leaves star, descript and detailId unchanged, yet it still returns this.
	 */
	public AppInfo parseWidgetInfo(String sJson){
		try {
			JSONObject sJsonObject = new JSONObject(sJson);
			apkUrl=sJsonObject.getString("aa");
			size=sJsonObject.getLong("am");
			imageUrl=sJsonObject.getString("ah");
			packageName=sJsonObject.getString("af");
			crc32=sJsonObject.getString("ak");
			sId=sJsonObject.getLong("a7");
			title=sJsonObject.getString("ae");
			versionCode=sJsonObject.getInt("ac");
			versionName=sJsonObject.getString("ab");
			prioprity=sJsonObject.getInt("an");
			mType=sJsonObject.getInt("p");
			author=sJsonObject.getString("aj");
			star=sJsonObject.getInt("ag");
			descript=sJsonObject.getString("ao");
			detailId=sJsonObject.getLong("b0");
			if (sJsonObject.has("e"))
				classifyname=sJsonObject.getString("e");
			if (sJsonObject.has("b1"))
				messageCount=sJsonObject.getInt("b1");
			if (sJsonObject.has("b2"))
				lastPromptTime=sJsonObject.getString("b2");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}
	
	
	@Override
	public AppInfo parse(String sJson) {
		try {
			JSONObject sJsonObject = new JSONObject(sJson);
			apkUrl=sJsonObject.getString("aa");
			size=sJsonObject.getLong("am");
			imageUrl=sJsonObject.getString("ah");
			packageName=sJsonObject.getString("af");
			crc32=sJsonObject.getString("ak");
			sId=sJsonObject.getLong("a7");
			title=sJsonObject.getString("ae");
			versionCode=sJsonObject.getInt("ac");
			versionName=sJsonObject.getString("ab");
			prioprity=sJsonObject.getInt("an");
			mType=sJsonObject.getInt("p");
			author=sJsonObject.getString("aj");
			star=sJsonObject.getInt("ag");
			descript=sJsonObject.getString("ao");
			detailId=sJsonObject.getLong("b0");
			classifyname=sJsonObject.getString("e");
			otg=sJsonObject.getInt("cg");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}

	/**
	 * Comments are appended to commentList, so calling this twice on one instance keeps both sets.
	 * If the fourth array entry is malformed, the first three stay in the list and the rest are
	 * skipped.
	 */
	public AppInfo parseCommentInfo(String sJson) {
		try {
			JSONObject sJsonObject = new JSONObject(sJson);
			scorecount=sJsonObject.getInt("b6");
			fiveScorecount=sJsonObject.getInt("b7");
			fourScorecount=sJsonObject.getInt("b8");
			thressScorecount=sJsonObject.getInt("b9");
			twoScorecount=sJsonObject.getInt("ba");
			oneScorecount=sJsonObject.getInt("bb");
			JSONArray data = sJsonObject.getJSONArray("b");
			for(int i=0 ;i<data.length();i++){
				ArrayList dataArrayList=new ArrayList();
				// Each array entry is taken as a string and parsed again into its own object.
				JSONObject dataJsonObject = new JSONObject(data.getString(i));
				dataArrayList.add(dataJsonObject.getString("bc")			);
				dataArrayList.add(dataJsonObject.getString("bd")			);
				dataArrayList.add(dataJsonObject.getInt("be")			);
				dataArrayList.add(dataJsonObject.getLong("a5")			);
				dataArrayList.add(dataJsonObject.getString("k")			);
				commentList.add(dataArrayList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}

	/*
	 * parse the app detail
	 */
	public AppInfo parseDetailInfo(String sJson){
		try {
			JSONObject sJsonObject = new JSONObject(sJson);
			sId=sJsonObject.getLong("a7");
			title=sJsonObject.getString("ae");
			packageName=sJsonObject.getString("af");
			versionName=sJsonObject.getString("ab");
			versionCode=sJsonObject.getInt("ac");
			crc32=sJsonObject.getString("ak");
			apkUrl=sJsonObject.getString("aa");
			imageUrl=sJsonObject.getString("ah");
			// The description here comes from key aq, not ao as in parse and parseWidgetInfo.
			descript=sJsonObject.getString("aq");
			star=sJsonObject.getInt("ag");
			size=sJsonObject.getLong("am");
			updateInfo=sJsonObject.getString("z");
			author=sJsonObject.getString("aj");
			language=sJsonObject.getInt("ai");
			prioprity=sJsonObject.getInt("an");
			detailId=sJsonObject.getLong("b0");
			classifyname=sJsonObject.getString("e");
			securityStatus=sJsonObject.getInt("bf");
			adTypes = sJsonObject.getInt("c0");
			permissionLevel = sJsonObject.getInt("c1");
			veriFied = sJsonObject.getInt("c2");
			
			//parse the screen shot
			JSONArray imgs=sJsonObject.getJSONArray("av");
			for(int i=0;i<imgs.length();i++){
				ScreenShot screenShot=new ScreenShot();
				screenShot.parse(imgs.getString(i));
				screenShots.add(screenShot);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}

	/**
	 * fill this entity from the database entity
	 */
	public AppInfo convert(DbContent.AppInfo appInfo) {
		// Copies both mId and sId. Fields this row type does not supply, such as otg, ignoreUpdate
		// and the download state, keep their current values.
		mId = appInfo.mId;
		sId = appInfo.sId;
		packageName = appInfo.pkg;
		title = appInfo.name;
		versionName = appInfo.version;
		versionCode = appInfo.versionCode;
		size = appInfo.size;
		apkUrl = appInfo.apkUrl;
		imageUrl = appInfo.imageUrl;
		folderType = appInfo.folderType;
		lastPromptTime = appInfo.lastPromptTime;
		isNewApp = appInfo.isNew;
		descript = appInfo.descript;
		crc32 = appInfo.crc32;
		className = appInfo.className;
		manual = appInfo.manual;
		messageCount = appInfo.messageCount;
		prioprity = appInfo.prioprity;
		detailId = appInfo.detailId;
		return this;
	}
	
	public AppInfo convert(DbContent.UpdateAppInfo updateAppInfo) {
		// Unlike the other overload, this copies ignoreUpdate and otg, but not folderType,
		// lastPromptTime, isNewApp, className, manual or messageCount.
		mId = updateAppInfo.mId;
		sId = updateAppInfo.sId;
		packageName = updateAppInfo.pkg;
		title = updateAppInfo.title;
		versionName = updateAppInfo.version;
		versionCode = updateAppInfo.versionCode;
		size = updateAppInfo.size;
		apkUrl = updateAppInfo.apkUrl;
		imageUrl = updateAppInfo.imageUrl;
		descript = updateAppInfo.descript;
		crc32 = updateAppInfo.crc32;
		ignoreUpdate = updateAppInfo.igneoreUpdate;
		prioprity = updateAppInfo.prioprity;
		detailId = updateAppInfo.detailId;
		otg = updateAppInfo.otg;
		return this;
	}

	public static final int STATE_NEED_UPDATE = 0;
	public static final int STATE_DOWNLOADING = 1;
	public static final int STATE_PAUSE = 2;
	public static final int STATE_INSTALL = 3;
	public static final int STATE_START = 4;
	
	/**
	 * Each PRIOPRITY_ constant is a distinct single bit, from 1 (bit 0) up to 4096 (bit 12), so
	 * several fit in one int combined with | and can be tested with &.
	 */
	public static final int PRIOPRITY_GAME=0x01;
	public static final int PRIOPRITY_AD=0x01<<1;
	public static final int PRIOPRITY_TUIGUANG=0x01<<2;
	public static final int PRIOPRITY_JIAOCHENG=0x01<<3;
	public static final int PRIOPRITY_TAG_DUJIA=0x01<<4;
	public static final int PRIOPRITY_TAG_SHOUFA=0x01<<5;
	public static final int PRIOPRITY_TAG_RELEVANT=0x01<<6;
	public static final int PRIOPRITY_TAG_XINRE=0x01<<7;
	public static final int PRIOPRITY_TAG_NEICE=0x01<<8;
	public static final int PRIOPRITY_TAG_HUODONG=0x01<<9;
	public static final int PRIOPRITY_TAG_LIBAO=0x01<<10;
	public static final int PRIOPRITY_TAG_GUANFANG=0x01<<11;
	public static final int PRIOPRITY_TAG_TUIJIAN=0x01<<12;
}
