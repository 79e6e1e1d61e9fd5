package com.daldato.optimizer.engine.addetect;

/**
 * Defines Constants declared and used in AD Detect engine.
 *
 */
public class AdDetectConstants {
    /**
     * No error
     */
    public static final int AD_REPORT_ERROR_NONE = 0;

    /**
     * The result is missing.
     */
    public static final int AD_REPORT_ERROR_CODE_MISS_RESULT = 2;

    /**
     * The result is wrong.
     */
    public static final int AD_REPORT_ERROR_CODE_ERROR_RESULT = 4;
}
