// Stand-in for the taobao munion SDK's PromoterEvent (outside code): an ad statistics event, never recorded.
package com.taobao.munion.p4p.statistics.model;

public class PromoterEvent {
    public PromoterEvent(String promoter) {
    }
}
