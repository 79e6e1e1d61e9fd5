/*
 * Holds one app_md5 row: a package's APK hash, signature hashes, install time and version.
 * isApkModified compares apkInstallTime with a separately kept current time; the DAOs set both
 * equal when they read a row, so such a record counts as unchanged until apkInstallTime is
 * altered.
 */
package garvorio;

import android.content.Context;
import android.text.TextUtils;

/**
 * app_md5表对应缓存实体
*/
public class ApkMd5Cache {
	public String pkgName;
	public String apkMD5;
	public String signatureMD5;
	public String signatureSHA1;
	public long apkInstallTime;//更新时间
	public int ver;
	public String verName;

	private long currentModifyTime;//当前选择修改时间

	public ApkMd5Cache(){

	}

	public ApkMd5Cache(String pkgName, String apkMD5, String signatureMD5, String signatureSHA1,
					   long apkInstallTime, int ver, String verName){
		this.pkgName = pkgName;
		this.apkMD5 = apkMD5;
		this.signatureMD5 = signatureMD5;
		this.signatureSHA1 = signatureSHA1;
		this.apkInstallTime = apkInstallTime;
		this.ver = ver ;
		this.verName = verName;
	}

	protected void setCurrentModifyTime(long currentModifyTime) {
		this.currentModifyTime = currentModifyTime;
	}

	/**
	 * Example: a row loaded with apk_modify 1000 has both times at 1000, so this is false; a new
	 * object built with install time 2000 keeps current time 0, so this is true.
	 */
	public boolean isApkModified(){
		//更新不一致 缓存无效
		return currentModifyTime != apkInstallTime;
	}

	public static ApkMd5Cache loadByPkgName(Context context, String pkgName){
		if(TextUtils.isEmpty(pkgName)){
			return null;
		}
		return SignatureUtils.getInstance(context).getAppInfo(pkgName);
	}

	@Override
	public String toString() {
		return "ApkMD5Cache [pkgName=" + pkgName + ", apkMD5=" + apkMD5
				+ ", signatureMD5=" + signatureMD5 + ", signatureSHA1="
				+ signatureSHA1 + ", apkInstallTime=" + apkInstallTime
				+ ", ver=" + ver + ", vername=" + verName + "]";
	}
}
