// Stand-in for the taobao munion SDK's StatisticsManager (outside code): ad statistics are not recorded.
package com.taobao.munion.p4p.statistics;

import com.taobao.munion.p4p.statistics.model.PromoterEvent;

public class StatisticsManager {
    private static final StatisticsManager INSTANCE = new StatisticsManager();

    public static StatisticsManager getInstance() {
        return INSTANCE;
    }

    public void record(PromoterEvent event) {
    }
}
