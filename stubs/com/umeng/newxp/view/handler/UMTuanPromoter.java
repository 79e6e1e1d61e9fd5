// Stand-in for the umeng ad SDK's UMTuanPromoter (outside code): a group-buy entry with a numeric price.
package com.umeng.newxp.view.handler;

import com.umeng.newxp.Promoter;

public class UMTuanPromoter extends Promoter {
    public String img;
    public String location;
    public String publisher;
    public double price;
    public double promoterPrice;
    public int sell;
    public int points;
    public boolean isNeedOrder;
}
