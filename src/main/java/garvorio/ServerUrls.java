/*
 * Builds the server endpoint URLs once, when the class loads. The base addresses follow
 * EngineConfig.releaseMode at that moment. If the engine.server system property is set and
 * non-empty, it then replaces all four bases. Each endpoint is a base plus a fixed path.
 */
package garvorio;

public class ServerUrls {
    
    public final static String toolsUrl;
    public final static String adInfoUrl;
    public final static String userUrl;
    public final static String reportUrl;
    public final static String scanSmsUrl;
    public final static String queryUrl;
    public final static String reportTagUrl;
    
    private static String toolsBase;
    private static String adBase;
    private static String reportBase;
    private static String antispamBase;
    
    static {
        // Read only once, so later calls to EngineConfig.setReleaseMode leave these final URLs
        // unchanged.
        if (EngineConfig.releaseMode) {
            toolsBase = "";
            reportBase = "";
            adBase = "";
            antispamBase = "http://service.example/antispam";
        } else {
            toolsBase = "http://test.example:8125/toolsmisc";
            reportBase = "";
            adBase = "http://test.example:8125";
            antispamBase = "http://test.example:8125/antispam";
        }
        
        // the setting engine.server (a system property) points every server at one base, e.g. http://127.0.0.1:8125
        String base = System.getProperty("engine.server");
        if (base != null && base.length() > 0) {
            toolsBase = base + "/toolsmisc";
            reportBase = base;
            adBase = base;
            antispamBase = base + "/antispam";
        }

        // With engine.server set to B, reportUrl becomes B + "/3.1/report/op/add" and scanSmsUrl
        // becomes B + "/antispam/1.0/scan_sms".
        toolsUrl  = toolsBase + "";
        adInfoUrl = adBase + "/aip/adinfo?engine=sdk";
        reportUrl = reportBase + "/3.1/report/op/add";
        userUrl   = reportBase + "/2.0/user";
        queryUrl  = reportBase + "/4.0/report/query";
        scanSmsUrl = antispamBase + "/1.0/scan_sms";
        reportTagUrl = reportBase + "/3.1/reporttag/list";
    }
}
