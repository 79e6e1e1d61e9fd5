// Stand-in for the umeng ad SDK's ReportRequest (outside code): an ad report; this stand-in keeps nothing,
// since no report is sent.
package com.umeng.newxp.net;

import android.content.Context;

import com.umeng.newxp.Promoter;

import java.util.Map;

public class ReportRequest {
    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setAction(int action) {
            return this;
        }

        public Builder setPosition(int position) {
            return this;
        }

        public Builder setFormat(int format) {
            return this;
        }

        public Builder setLayoutType(int layoutType) {
            return this;
        }

        public Builder setPromoters(Promoter[] promoters) {
            return this;
        }

        public Builder setTimeConsuming(long time) {
            return this;
        }

        public Builder setParams(Map<String, Object> params) {
            return this;
        }

        public Builder setSlotId(String slotId) {
            return this;
        }

        public Builder setSession(String sessionId, String psid) {
            return this;
        }

        public ReportRequest build() {
            return new ReportRequest();
        }
    }
}
