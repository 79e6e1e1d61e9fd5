// Stand-in for the umeng ad SDK's PromoterItem (outside code): a clicked entry; nothing handles it here.
package com.umeng.newxp.controller.model;

import com.umeng.newxp.Promoter;

public class PromoterItem {
    public PromoterItem(Promoter promoter, int position) {
    }
}
