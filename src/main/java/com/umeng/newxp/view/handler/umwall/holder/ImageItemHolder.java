/*
 * Builds and fills one item view of a promotion wall. createView inflates a layout into a new
 * FrameLayout and keeps the image, title and price views, and bindPromoter then fills them from a
 * UMEWallPromoter, so createView must run first. A click records a statistics event, sends an
 * asynchronous report, then passes the item and its position to the click handler.
 */
package com.umeng.newxp.view.handler.umwall.holder;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.taobao.munion.p4p.statistics.StatisticsManager;
import com.taobao.munion.p4p.statistics.model.PromoterEvent;
import com.umeng.newxp.Promoter;
import com.umeng.newxp.common.HolderParams;
import com.umeng.newxp.common.ReportUtils;
import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.controller.PromoterClickHandler;
import com.umeng.newxp.controller.model.PromoterItem;
import com.umeng.newxp.net.ReportRequest;
import com.umeng.newxp.net.XpReportClient;
import com.umeng.newxp.view.handler.PromoterViewHolder;
import com.umeng.newxp.view.handler.UMEWallPromoter;
import com.umeng.newxp.view.handler.umwall.UMWallRes;
import com.umeng.newxp.view.handler.utils.ImageLoader;

public class ImageItemHolder extends PromoterViewHolder {
    ImageView imageView;
    TextView titleView;
    TextView priceView;
    Context context;

    protected ImageItemHolder() {

    }

    @Override
    protected View createView(Context context) {
        this.context = context;
        FrameLayout framgelayout = new FrameLayout(this.context);
        // With a non-null root, inflate attaches the layout to it and returns that root, so
        // rootView is the same FrameLayout returned below.
        rootView = View.inflate(context, UMWallRes.layout_umeng_xp_hl_template_item_gaigai(context), framgelayout);
        imageView = (ImageView) rootView.findViewById(UMWallRes.umeng_xp_ew_item_imv(context));
        titleView = (TextView) rootView.findViewById(UMWallRes.umeng_xp_ew_item_describle(context));
        priceView = (TextView) rootView.findViewById(UMWallRes.umeng_xp_ew_item_price(context));
        rootView.setTag(this);
        return framgelayout;
    }

    @Override
    public <T extends Promoter> void bindPromoter(T promoter, Object... context) {
        if (promoter instanceof UMEWallPromoter) {
            final UMEWallPromoter wallPromoter = (UMEWallPromoter) promoter;
            // The varargs must hold an ImageLoader, an Integer position, an ExchangeDataService
            // and a HolderParams in that order; fewer entries or other types make these casts
            // throw.
            ImageLoader imageLoader = (ImageLoader) context[0];
            final int position = (Integer) context[1];
            final ExchangeDataService service = (ExchangeDataService) context[2];
            HolderParams config = (HolderParams) context[3];
            imageView.setTag(wallPromoter.img);
            // A positive promoterPrice takes precedence over price.
            double price = (wallPromoter.promoterPrice > 0 ? wallPromoter.promoterPrice : wallPromoter.price);
            if (price > 100000) {
                // Prices above 100000 are shown in units of ten thousand, truncated to one
                // decimal, e.g. 123456 becomes 123 after dividing by 1000 and truncating, then
                // 12.3.
                float cent = (((float) ((int) (price / (float) 1000d))) / (float) 10d);
                priceView.setText(cent + "万");
            } else {
                // The ternary yields a double, so 59.9 shows as "59.9" and a zero or negative
                // price as "0.0".
                priceView.setText(((price > 0) ? price : 0) + "");
            }
            // Each bind replaces the listener, capturing this item's position and service.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatisticsManager.getInstance().record(new PromoterEvent(wallPromoter.promoter));
                    ReportRequest request = new ReportRequest.Builder(ImageItemHolder.this.context).setAction(2).setPosition(position)
                            .setFormat(3)
                            .setLayoutType(service.layoutType)
                            .setPromoters(new Promoter[]{wallPromoter})
                            .setTimeConsuming(service.getTimeConsuming())
                            .setParams(ReportUtils.collectParams(ImageItemHolder.this.context, service))
                            .setSlotId(service.slot_id)
                            .setSession(service.sessionId, service.psid)
                            .build();
                    new XpReportClient(ImageItemHolder.this.context).sendAsync(request, null);
                    PromoterClickHandler.handleClick(new PromoterItem(wallPromoter, position), ImageItemHolder.this.context, service, false, position);
                }
            });
            titleView.setText(wallPromoter.title);
            // Clearing the bitmap keeps a reused view from showing the previous item's image until
            // loading finishes.
            imageView.setImageBitmap(null);
            imageView.setTag(wallPromoter.img);
            imageLoader.loadImage(wallPromoter.img, this.imageView, config.imageListener);
        }
    }
}
