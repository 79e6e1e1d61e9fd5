/*
 * Supplies the SDK version name and numeric code, which UrlParams appends to request query
 * strings.
 */
package garvorio;

public class SdkVersion {
    
    public static String getVersionName() {
        return "1.4.0";
    }
    
    public static int getVersionCode() {
        return 5;
    }
}
