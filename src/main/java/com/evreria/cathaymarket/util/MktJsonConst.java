/*
 * Collects the string keys used to read and write the market's JSON data, and the request paths it
 * calls on its server. Values ending in .do are paths; all others are JSON field names, so each
 * must match the remote side exactly, including spellings such as catagoryId. Several names share
 * one value, so changing one constant alters only the code that uses that name, not its twins.
 */
package com.evreria.cathaymarket.util;

/**
 * 市場的json常量
 * 
 * 
 */
public interface MktJsonConst {
	/**
	 * 与apk的index.json相关
	 */
	String PAGE_URL = "pageUrl";
	/**
	 * Same value as CATE_INDEXS; both name the indexes field.
	 */
	String INDEXS = "indexes";
	String APK_URL = "apkurl";
	/**
	 * Same value as CATE_ID below, so both name one JSON field.
	 */
	String APK_CATE = "catagoryId";
	String LINE_APKS_SIGN = "b";
	/****************************************************************
	 * index.json文件里的专用属性
	 ***************************************************************/
	// 产生时间
	String GENERATE_TIME = "checkpoint";
	// 关键词
	String CONTENT = "keywordName";
	// app信息
	String APPINFO = "appInfo";
	// 版本信息
	String VERSION = "versionCode";
	String CATE_ID = "catagoryId";

	/****************************************************************
	 * property文件里的专用属性
	 ****************************************************************/
	String EMP_NUMBER = "empNumber";
	String MARKET_SIZE = "marketSize";
	String STARLEVEL = "starLevel";
	String APPLIST = "appList";
	String APPNAME = "appName";
	String APPID = "appId";
	String APPVERSION = "appVersion";
	/**
	 * Same value as VERSION above.
	 */
	String VERSIONCODE = "versionCode";
	String APPSIZE = "appSize";
	String APPLOGOURL = "appLogoUrl";
	String PACKAGENAME = "packageName";
	String LASTUPDATEDDATE = "lastUpdatedDate";
	String DOWNLOADNUM = "downloadNum";
	String APPURL = "appUrl";
	String APPINTRODUCTION = "appIntroduction";
	String ABOUTUS = "aboutUs";
	String OFFLINEABOUTUS = "offLineAboutUs";

	String CATE_KEY = "catagorys";
	String CATE_INDEXS = "indexes";
	String CATE_NAME = "catagoryName";
	String CATE_IMGURL = "catagoryImgUrl";
	/**
	 * Same value as LOTTERY_RETURN_VALUE.
	 */
	String RETURN_VALUE = "returnValue";

	/****************************************************************
	 * 请求上传下载记录的参数
	 ****************************************************************/
	String SUB_APP_ACTION_TIME = "uploadMarketInfo.do";
	String SMB_ID = "id";

	/**
	 * Same value as MOBILEIMEI; genUploadLog puts the stored IMEI under this name.
	 */
	String PHONE_MIEI = "mobileImei";
	String MOBILEBRAND = "mobileBrand";
	String MOBILEMODEL = "mobileModel";
	String MOBILEIMEI = "mobileImei";
	String MOBILEIMSI = "mobileImsi";
	/**
	 * Same value as LOTTERY_ROUTER_NUM.
	 */
	String ROUTE_ID = "routeNumber";
	String START_TIME = "beginTime";
	/**
	 * Same value as LOTTERY_MOBILENUMBER.
	 */
	String MOBILE_PHONE = "mobileNumber";

	/****************************************************************
	 * 请求上传用户搜索行为的数据
	 ****************************************************************/
	String SEARCH_CONTENT = "addKeyword.do";
	String USER_ACTION_CONTENT = "addAppClickTemp.do";
	/****************************************************************
	 * 请求上传下载记录的参数
	 ****************************************************************/
	String SUB_PATH_LOG = "uploadAppDownload.do";
	String VERSION_NAME = "versionName";
	/****************************************************************
	 * 桌面即时抽奖的参数
	 ****************************************************************/
	String SUB_PATH_LOTTERY = "getLuckyDraw.do";
	String LOTTERY_RETURN_VALUE = "returnValue";
	String LOTTERY_MOBILENUMBER = "mobileNumber";
	String LOTTERY_RESULT = "result";
	String LOTTERY_EMP_NUM = "empNum";
	String LOTTERY_ROUTER_NUM = "routeNumber";
	String LOTTERY_PRIZE_NUM = "prizeNum";
	/****************************************************************
	 * 机器请求中奖信息的参数
	 ****************************************************************/
	String SUB_PATH_YOUWIN = "updateLuckyDraw.do";
	String PRIZE_PATH_INFO = "getLuckyDrawInfo.do";
	//数据
	String GRAND_PRIZE_INFO = "grandPrizeInfo";
	String FIRST_PRIZE_INFO = "firstPrizeInfo";
	String SECOND_PRIZE_INFO = "secondPrizeInfo";
	/**
	 * The values use three and four rather than third and fourth, unlike the constant names, so
	 * refer to the constants instead of retyping the keys.
	 */
	String THIRD_PRIZE_INFO = "threePrizeInfo";
	String FOURTH_PRIZE_INFO = "fourPrizeInfo";

	/*****************************************************************
	 *  注册机器员工标识号
	 **************************************************************/
	String STORE_PHONE_NUMBER = "storePhoneNumber";
	String FAIL_DAY = "failDay";
	// 取得员工标识号的方式
	String SELECT_EMP_NUMBER = "selectEmpNumber.do";

	String MSC_NAME = "musicName";
	String MSC_ID = "musicId";
	String MSC_LENGTH = "musicLength";
	String MSC_SHOWNAME = "musicShowName";
	String MSC_STATUS = "musicStatus";
	String MSC_KEY = "musicList";

	String VDO_STATUS = "videoStatus";
	String VDO_ID = "videoId";
	String VDO_LENGTH = "videoLength";
	String VDO_SHOWNAME = "videoShowName";
	String VDO_NAME = "videoName";
	String VDO_KEY = "videoList";

	/****************************************************************
	 * 推播json参数
	 */
	String APP_PUSH_ADDR = "pushInfo.do";
	String PUSH_TYPE = "pushType";
	String PUSH_TITLE = "title";
	String PUSH_CONTENT = "info";

	String LUCKY_DRAW_COUNT = "luckyDrawCount";

}
