// Stand-in for the umeng ad SDK's UMEWallPromoter (outside code): an image-wall entry with a numeric price.
package com.umeng.newxp.view.handler;

import com.umeng.newxp.Promoter;

public class UMEWallPromoter extends Promoter {
    public String img;
    public double price;
    public double promoterPrice;
}
