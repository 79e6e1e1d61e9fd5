// Stand-in for the umeng ad SDK's Promoter (outside code): one ad-wall entry.
package com.umeng.newxp;

public class Promoter {
    public String promoter;
    public String title;
    public String ad_words;
    public String icon;
    public String app_package_name;
    public String url;
    public String price;
    public int landing_type;
    public int new_tip;
    public long size;

    public enum UrlScheme {
        TEL
    }
}
