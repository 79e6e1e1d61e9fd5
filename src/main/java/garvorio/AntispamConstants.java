package garvorio;

public class AntispamConstants {

    public static final String primaryHelperName = ServerUrls.userUrl;

    public static final String secondaryHelperName = ServerUrls.queryUrl;

    public static final String tertiaryHelperName = ServerUrls.reportTagUrl;

    public static String smsReceiverClassName = "com.daldato.optimizer.engine.antispam.SmsReceiver";
    public static String phoneCallReceiverClassName = "com.daldato.optimizer.engine.antispam.PhoneCallStateReceiver";
    public static String interceptSmsReceiverClassName = "com.daldato.optimizer.engine.antispam.InterceptSmsReceiver";

    public static String antispamDbName = "antispam_profiles.db";

    public static String extraInterceptSmsResult = "extra_interceptsms_result";

    public static String extraInterceptSmsSpamInfo = "extra_interceptsms_spamsmsinfo";

    public static String extraInterceptSmsResultData = "extra_interceptsms_resultdata";

    public static final String[] unsupportedModels = new String[]{
            "GT-N7102", "SCH-N719", "SM-N9002", "SM-N9009"
    };
}
