/*
 * Parses one subject entry from a JSON object with short keys into this object's own and inherited
 * fields, and carries those fields through an Android Parcel. parse fills the current instance and
 * returns it, or returns null when the layout type is above VISIBLE_TYPE_SUBJECT_FOURIMAGE. Nested
 * items under "b" are parsed one by one into the inherited mList. writeToParcel and the Parcel
 * constructor must handle fields in the same order.
 */
package com.main.apps.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubjectInfo extends Group {
	
	/**
	 * Layout kinds compared with the "ar" value; parse rejects any value greater than 16.
	 */
	public static final int VISIBLE_TYPE_SUBJECT_DOUBLE_LINE=1;//Group列表
	public static final int VISIBLE_TYPE_SCROLL_BANNER=2; //广告滚动
	public static final int VISIBLE_TYPE_LIST=3;//游戏列表或软件列表
	public static final int VISIBLE_TYPE_APP=4;//照片墙
	public static final int VISIBLE_TYPE_SUBJECT_BUTTON=5;//专题配图+按钮
	public static final int VISIBLE_TYPE_GRID=6;//格子
	public static final int VISIBLE_TYPE_COURSE=7;//分类课程格子列表
	public static final int VISIBLE_TYPE_RANK=8;//排行榜
	public static final int VISIBLE_TYPE_RECOMMEND=9;//精品推荐
	public static final int VISIBLE_TYPE_IMAGETEXT=10;//图文分类
	public static final int VISIBLE_TYPE_DUALIMAGE=11;//不带按钮的双列推荐
	public static final int VISIBLE_TYPE_SUBJECT_DUALIMAGE=12;//双列图片专题
	public static final int VISIBLE_TYPE_SUBJECT_SINGLEIMAGE=14;//单列图片专题
	public static final int VISIBLE_TYPE_SUBJECT_FOURIMAGE=16;//四格图片专题
	
	
	public String mImageUrl;
	public String mDescription;
	public int visibleType;
	public String url;
	public int showAppCount;
	public ArrayList<BaseEntity> myList;
	public String content;
	public int showCount;
	public boolean isFourItem=false;
	public boolean isDualImage=false;
	public int showgraypanel;
	
	public SubjectInfo() {
		
	}
	
	/**
	 * Every key except "b" is required. A missing key or a wrong type throws inside the try, the
	 * exception is printed, and the partly filled instance is still returned rather than null.
	 */
	@Override
	public BaseEntity parse(String jsonText){
		SubjectInfo entity=this;
	    try{        	
        	JSONObject sJsonObject= new JSONObject(jsonText);
	    	this.sId= sJsonObject.getLong("i");
	    	this.mType=sJsonObject.getInt("p");
	    	this.title=sJsonObject.getString("ap");
	    	// Only the image URL and description are trimmed; the other strings are kept exactly
	    	// as given.
	    	this.mImageUrl=sJsonObject.getString("at").trim();
	    	this.mDescription=sJsonObject.getString("aq").trim();
	    	this.visibleType=sJsonObject.getInt("ar");	    	
	    	this.showAppCount=sJsonObject.getInt("b5");
	    	this.content=sJsonObject.getString("l");
	    	this.showCount=sJsonObject.getInt("c6");
	    	this.url=sJsonObject.getString("au");
	    	this.showgraypanel=sJsonObject.getInt("cd");
	    	// Example: an "ar" of 17 makes parse return null, while 14 continues. Values 13 and
	    	// 15, which have no constant, also pass this check.
	    	if (visibleType > VISIBLE_TYPE_SUBJECT_FOURIMAGE )
	    	{
	    		entity=null;
	    		return entity;
	    	}
	    	// The item list is optional; when "b" is absent, mList keeps whatever value it already
	    	// had.
	    	if(sJsonObject.has("b"))
	    	{
	    		ArrayList<BaseEntity> list = new ArrayList<BaseEntity>();  
		    	JSONArray sJsonArray = sJsonObject.getJSONArray("b");
		    	int length = sJsonArray.length();
		    	for (int i = 0; i < length; ++i) {
		    		BaseEntity mVerticalScrollItem=new BaseEntity();
		    		// Each element is read as text and passed to BaseEntity.parse. Elements that
		    		// return null are dropped, so the list can be shorter than the array.
		    		mVerticalScrollItem= mVerticalScrollItem.parse(sJsonArray.getString(i));
		    		if(null != mVerticalScrollItem) {
		    			list.add(mVerticalScrollItem);
		    		}
		    	}
		    	// mList is replaced only after the whole array is processed, so an exception
		    	// midway leaves the previous list in place.
		    	mList=list;
	    	}
	    }
	    catch(Exception e){
	    	e.printStackTrace();
	    }
		return entity;
	}
	
	/**
	 * Lets Parcel rebuild instances through the Parcel constructor below.
	 */
	public static Parcelable.Creator<SubjectInfo> CREATOR = new Parcelable.Creator<SubjectInfo>() {

		@Override
		public SubjectInfo createFromParcel(Parcel source) {
			return new SubjectInfo(source);
		}

		@Override
		public SubjectInfo[] newArray(int size) {
			return new SubjectInfo[size];
		}
	};

	/**
	 * Reads the superclass part first, then this class's fields in exactly the order writeToParcel
	 * writes them. Reordering either side shifts every later value.
	 */
	public SubjectInfo(Parcel in) {
		super(in);
		mImageUrl=in.readString();
		mDescription=in.readString();
		visibleType=in.readInt();
		showAppCount=in.readInt();
		showCount=in.readInt();
		content=in.readString();
		url=in.readString();
		showgraypanel=in.readInt();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The superclass data must come first to match super(in) in the Parcel constructor.
		super.writeToParcel(dest, flags);
		dest.writeString(mImageUrl);
		dest.writeString(mDescription);
		dest.writeInt(visibleType);
		dest.writeInt(showAppCount);
		dest.writeInt(showCount);
		dest.writeString(content);
		dest.writeString(url);
		dest.writeInt(showgraypanel);
	}
}
