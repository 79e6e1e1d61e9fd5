package com.evreria.cathaymarket.service.database;

import com.evreria.cathaymarket.util.MktJsonConst;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * 一个应用的下载/安装记录(以应用id为主键)，上传到云端与路由器
 */
@DatabaseTable(tableName = "apk_info")
public class CathayTableApkInfo {
	public static final String INSTALL_TIME = "installTime";
	public static final String UPLOADED_ROUTER = "uploadedRouter";
	public static final String UPLOADED_CLOUD = "uploadedCloud";

	@DatabaseField(id = true)
	private int id;
	@DatabaseField
	private String packageName;
	@DatabaseField
	private int versioncode;
	@DatabaseField
	private String version;
	@DatabaseField
	private long fileSize;
	@DatabaseField
	private EnumApkType type;
	@DatabaseField
	private int crc32;
	@DatabaseField(dataType = DataType.DATE_LONG)
	private Date downloadTime;
	@DatabaseField(columnName = INSTALL_TIME, dataType = DataType.DATE_LONG)
	private Date installTime;
	@DatabaseField
	private String routerId;
	@DatabaseField
	private String smbId;
	@DatabaseField
	private String cellphone;
	@DatabaseField
	private boolean activated;
	@DatabaseField(columnName = UPLOADED_ROUTER)
	private boolean uploadedRouter;
	@DatabaseField(columnName = UPLOADED_CLOUD)
	private boolean uploadedCloud;

	public void setId(int id) {
		this.id = id;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setVersioncode(int versioncode) {
		this.versioncode = versioncode;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setType(EnumApkType type) {
		this.type = type;
	}

	public int getCrc32() {
		return crc32;
	}

	public void setCrc32(int crc32) {
		this.crc32 = crc32;
	}

	public void setDownloadTime(Date downloadTime) {
		this.downloadTime = downloadTime;
	}

	public void setInstallTime(Date installTime) {
		this.installTime = installTime;
	}

	public void setRouterId(String routerId) {
		this.routerId = routerId;
	}

	public void setSmbId(String smbId) {
		this.smbId = smbId;
	}

	public String getCellphone() {
		return cellphone;
	}

	public void setCellphone(String cellphone) {
		this.cellphone = cellphone;
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
	}

	public void setUploadedRouter(boolean uploadedRouter) {
		this.uploadedRouter = uploadedRouter;
	}

	public void setUploadedCloud(boolean uploadedCloud) {
		this.uploadedCloud = uploadedCloud;
	}

	/**
	 * 上传日志中的一项
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(MktJsonConst.APPID, id);
		json.put(MktJsonConst.PACKAGENAME, packageName);
		json.put(MktJsonConst.VERSIONCODE, versioncode);
		json.put(MktJsonConst.VERSION_NAME, version);
		json.put(MktJsonConst.APPSIZE, fileSize);
		json.put("crc32", crc32);
		json.put(MktJsonConst.START_TIME, downloadTime == null ? 0 : downloadTime.getTime());
		json.put(INSTALL_TIME, installTime == null ? 0 : installTime.getTime());
		json.put(MktJsonConst.ROUTE_ID, routerId);
		json.put(MktJsonConst.SMB_ID, smbId);
		json.put(MktJsonConst.MOBILE_PHONE, cellphone);
		json.put("activated", activated);
		return json;
	}
}
