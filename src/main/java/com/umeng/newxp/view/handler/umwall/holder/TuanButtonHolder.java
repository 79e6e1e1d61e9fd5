/*
 * Fills one tuan row that has a points button. createView inflates the tuan item layout, finds its
 * views through TuanButtonRes and strikes through the original price. bindPromoter copies a
 * UMTuanPromoter's prices, location, sales count, ad words, publisher, points and image into those
 * views. The row and the button share one listener, which records a PromoterEvent and passes the
 * tap to PromoterClickHandler. Other promoter types are only logged as errors, and the views are
 * left unchanged.
 */
package com.umeng.newxp.view.handler.umwall.holder;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.taobao.munion.p4p.statistics.StatisticsManager;
import com.taobao.munion.p4p.statistics.model.PromoterEvent;
import com.umeng.common.ufp.ResourceFinder;
import com.umeng.newxp.Promoter;
import com.umeng.newxp.common.ExchangeConstants;
import com.umeng.newxp.common.HolderParams;
import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.controller.PromoterClickHandler;
import com.umeng.newxp.controller.model.PromoterItem;
import com.umeng.newxp.view.handler.PromoterViewHolder;
import com.umeng.newxp.view.handler.UMTuanPromoter;
import com.umeng.newxp.view.handler.utils.ImageLoader;

public class TuanButtonHolder extends PromoterViewHolder {
    Context context;
    TextView adWordsView;
    TextView originalPriceView;
    TextView promoterPriceView;
    TextView locationView;
    TextView sellView;
    TextView publisherView;
    ImageView imageView;
    View orderView;
    Button actionButton;

    protected TuanButtonHolder() {
    }

    @Override
    protected View createView(Context context) {
        this.context = context;
        FrameLayout layout = new FrameLayout(this.context);
        rootView = View.inflate(context, TuanButtonRes.getItemTuanLayoutId(this.context), layout);
        adWordsView = (TextView) rootView.findViewById(TuanButtonRes.getNameId(this.context));
        originalPriceView = (TextView) rootView.findViewById(TuanButtonRes.getPriceId(this.context));
        // setFlags replaces every paint flag with strike-through alone, so anti-aliasing must be
        // turned back on after it; swapping the two calls would leave the text without
        // anti-aliasing.
        originalPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        originalPriceView.getPaint().setAntiAlias(true);
        promoterPriceView = (TextView) rootView.findViewById(TuanButtonRes.getPromoterPriceId(this.context)); //推广价
        locationView = (TextView) rootView.findViewById(TuanButtonRes.getAddrId(this.context));

        sellView = (TextView) rootView.findViewById(TuanButtonRes.getOrdersId(this.context));
        publisherView = (TextView) rootView.findViewById(TuanButtonRes.getPublisherId(this.context));

        imageView = (ImageView) rootView.findViewById(TuanButtonRes.getImageId(this.context));
        orderView = rootView.findViewById(TuanButtonRes.getOrderId(this.context));
        actionButton = (Button) rootView.findViewById(TuanButtonRes.getActionBtnId(this.context));

        rootView.setTag(this);

        return layout;
    }

    @Override
    public <T extends Promoter> void bindPromoter(T promoter, final Object... context) {
        if (promoter instanceof UMTuanPromoter) {
            final UMTuanPromoter tuanPromoter = (UMTuanPromoter) promoter;
            // The varargs are read as loader, Integer position, data service and holder params, in
            // that order; a mismatch throws before any view changes.
            ImageLoader imageLoader = (ImageLoader) context[0];
            final int position = (Integer) context[1];
            final ExchangeDataService service = (ExchangeDataService) context[2];
            HolderParams config = (HolderParams) context[3];
            //true表示需要下单
            if (tuanPromoter.isNeedOrder) {
                // INVISIBLE rather than GONE keeps the order view's space when isNeedOrder is
                // true, so the row keeps one layout either way.
                orderView.setVisibility(View.INVISIBLE);
            } else {
                orderView.setVisibility(View.VISIBLE);
            }
            //原价
            originalPriceView.setText(tuanPromoter.price + "");
            //宣传价
            promoterPriceView.setText(tuanPromoter.promoterPrice + "");
            //地址
            locationView.setText(tuanPromoter.location);
            //已卖出多少单
            sellView.setText(tuanPromoter.sell + "人");
            adWordsView.setText(tuanPromoter.ad_words);

            // A null or empty publisher removes its view with GONE; otherwise the view is made
            // visible again, so a view hidden for one promoter is shown when bound to another.
            if (TextUtils.isEmpty(tuanPromoter.publisher)) {
                publisherView.setVisibility(View.GONE);
            } else {
                publisherView.setVisibility(View.VISIBLE);
                publisherView.setText(tuanPromoter.publisher);
            }

            // The same listener serves the row and the action button, so both record the event and
            // call handleClick with true.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatisticsManager.getInstance().record(new PromoterEvent(tuanPromoter.promoter));
                    PromoterClickHandler.handleClick(new PromoterItem(tuanPromoter, position), TuanButtonHolder.this.context, service, true, position);
                }
            };
            rootView.setOnClickListener(clickListener);
            //显示"+ 积分"
            String text = "";
            // Points above 10000 are shown in tens of thousands with one truncated decimal and a
            // "w" suffix: 25678 gives 25.678, then 25, then 2.5, shown as "2.5w". Exactly 10000 is
            // not abbreviated, and zero or negative points show as zero.
            if (tuanPromoter.points > 10000) {
                float points = (((float) ((int) (tuanPromoter.points / (float) 1000d))) / (float) 10d);
                text = points + "w";
            } else {
                text = "" + (tuanPromoter.points > 0 ? tuanPromoter.points : 0);
            }
            // The "+" sits on its own line above the points value, for example "+\n2.5w".
            actionButton.setText("+\n" + text);
            actionButton.setOnClickListener(clickListener);

            imageView.setImageBitmap(null);
            imageView.setTag(tuanPromoter.img);
            // The placeholder is set on the caller's loader on every bind, just before loadImage.
            imageLoader.setLoadingImage(TuanButtonRes.getThumbLoadingResId(TuanButtonHolder.this.context));
            imageLoader.loadImage(tuanPromoter.img, imageView, config.imageListener);
        } else {
            Log.e(ExchangeConstants.LOG_TAG, "the promoter is not Tuangou`s promoter.");
        }
    }
    /**
     * Resolves the layout, the placeholder drawable and the view ids by resource name through
     * ResourceFinder on each call, instead of holding compiled constants.
     */
    static class TuanButtonRes {

        public static int getItemTuanLayoutId(Context context) {
            return ResourceFinder.getInstance(context).layout("umeng_xp_hl_template_item_tuan");
        }

        public static int getThumbLoadingResId(Context context) {
            return ResourceFinder.getInstance(context).drawable("umeng_xp_cm_thumb_loading");
        }

        public static int getNameId(Context context) {
            return ResourceFinder.getInstance(context).id("umeng_xp_name");
        }

        public static int getPriceId(Context context) {
            return ResourceFinder.getInstance(context).id("umeng_xp_price");
        }

        public static int getPromoterPriceId(Context context) {
            return ResourceFinder.getInstance(context).id("umeng_xp_promoterPrice");
        }

        public static int getAddrId(Context context) {
            return ResourceFinder.getInstance(context).id("umeng_xp_addr");
        }

        public static int getOrdersId(Context context) {
            return ResourceFinder.getInstance(context).id("umeng_xp_orders");
        }

        public static int getPublisherId(Context context) {
            return ResourceFinder.getInstance(context).id("umeng_xp_publisher");
        }

        public static int getImageId(Context context) {
            return ResourceFinder.getInstance(context).id("umeng_xp_image");
        }

        public static int getOrderId(Context context) {
            return ResourceFinder.getInstance(context).id("umeng_xp_order");
        }

        public static int getActionBtnId(Context context) {
            return ResourceFinder.getInstance(context).id("umeng_xp_action_btn");
        }
    }
}
