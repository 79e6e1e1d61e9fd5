// Stand-in for the taobao munion SDK's PromoterEvent (outside code).
package com.taobao.munion.p4p.statistics.model;

public class PromoterEvent {
    public final String promoter;

    public PromoterEvent(String promoter) {
        this.promoter = promoter;
    }
}
