// Stand-in for the umeng ad SDK's PromoterItem (outside code).
package com.umeng.newxp.controller.model;

import com.umeng.newxp.Promoter;

public class PromoterItem {
    public final Promoter promoter;
    public final int position;

    public PromoterItem(Promoter promoter, int position) {
        this.promoter = promoter;
        this.position = position;
    }
}
