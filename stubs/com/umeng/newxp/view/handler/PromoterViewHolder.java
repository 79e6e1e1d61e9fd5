// Stand-in for the umeng ad SDK's PromoterViewHolder (outside code): the view of one ad-wall entry.
package com.umeng.newxp.view.handler;

import android.content.Context;
import android.view.View;

import com.umeng.newxp.Promoter;

public abstract class PromoterViewHolder {
    protected View rootView;

    protected abstract View createView(Context context);

    public abstract <T extends Promoter> void bindPromoter(T promoter, Object... params);
}
