/*
 * Carries one package's scan result type and text; AdAppInfoDao.queryByPkgList also fills
 * apkMD5Cache, while queryByPkg leaves it null.
 */
package garvorio;

public class ApkScanResultCache {
	public String pkgName;
	public String scanResult;
	public int cloudScanType;//识别类型
	public ApkMd5Cache apkMD5Cache;

	public ApkScanResultCache(){

	}

	public ApkScanResultCache(String pkg){
		this.pkgName = pkg;
	}

	@Override
	public String toString() {
		return "ApkScanResultCache [pkg=" + pkgName
				+ ", scanResult=" + scanResult + ", cloudScanType=" + cloudScanType
				+ ", apkMD5Cache=" + apkMD5Cache + "]";
	}
}
