// Stand-in for the umeng ad SDK's ExchangeDataService (outside code): an ad slot; no ad data is loaded.
package com.umeng.newxp.controller;

public class ExchangeDataService {
    public int layoutType;
    public String slot_id;
    public String sessionId;
    public String psid;

    public ExchangeDataService(String slotId) {
        slot_id = slotId;
    }

    public long getTimeConsuming() {
        return 0L;
    }
}
