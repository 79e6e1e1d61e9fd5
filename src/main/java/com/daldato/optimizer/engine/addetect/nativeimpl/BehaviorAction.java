/*
 * A behavior an ad SDK can perform, with an id, a common or risk level, and descriptions in three
 * languages. Identity rests only on the id: equals and compareTo ignore level and text, so sorted
 * sets keep one entry per id.
 */
package com.daldato.optimizer.engine.addetect.nativeimpl;

import java.util.Locale;

public class BehaviorAction implements Comparable<BehaviorAction> {
    public static final int ACTION_LEVEL_COMMON = 0;
    public static final int ACTION_LEVEL_RISK = 1;

    /**
     * Shared by all instances, so onLocalChange switches the text that every later getDescription
     * call returns.
     */
    private static int sLanguage = 0; // 0-SIMPLIFIED_CHINESE, 1-TRADITIONAL_CHINESE, 2-ENGLISH

    public final int mValueId;
    public final int mActionLevel;
    public final String mDescription_chn;
    public final String mDescription_eng;
    public final String mDescription_tchn;

    public BehaviorAction(int id, int action_level, String description_chn, String description_eng, String description_tchn) {
        mValueId = id;
        mActionLevel = action_level;
        mDescription_chn = description_chn;
        mDescription_eng = description_eng;
        mDescription_tchn = description_tchn;
    }

    public int getId() {
        return mValueId;
    }

    public boolean isRisk() {
        return mActionLevel == 1;
    }

    public String getDescription() {
        if (sLanguage == 0) {
            return mDescription_chn;
        } else if (sLanguage == 1) {
            return mDescription_tchn;
        } else {
            return mDescription_eng;
        }
    }

    public static void onLocalChange(Locale locale) {
        // Matches whole locales exactly: zh_CN selects simplified and zh_TW traditional, while
        // plain zh or any other locale falls to English.
        if (locale.equals(Locale.SIMPLIFIED_CHINESE)) {
            sLanguage = 0;
        } else if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
            sLanguage = 1;
        } else {
            sLanguage = 2;
        }
    }

    @Override
    public boolean equals(Object object) {
        if (object == null) return false;
        BehaviorAction action = (BehaviorAction) object;
        return action.mValueId == mValueId;
    }

    @Override
    public int compareTo(BehaviorAction action) {
        // A null argument compares as equal; otherwise ids 3 and 7 give -4, so ordering is by
        // ascending id.
        return (action != null) ? (mValueId - action.mValueId) : 0;
    }
}
