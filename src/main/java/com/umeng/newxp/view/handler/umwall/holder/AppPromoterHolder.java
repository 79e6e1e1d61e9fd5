/*
 * Builds and fills one app-promotion row. createView inflates the banner template and caches its
 * child views. bindPromoter then copies a promoter's icon, title, ad words, size and action labels
 * into those views and wires the click handling. The label for the price text and for the action
 * button depends on whether the promoted package is installed and on the promoter's landing_type,
 * and the button's choice is also reported to adapterListener as a fit type. createView must run
 * before bindPromoter, because binding reads the views and context it stores.
 */
package com.umeng.newxp.view.handler.umwall.holder;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.taobao.munion.p4p.statistics.StatisticsManager;
import com.taobao.munion.p4p.statistics.model.PromoterEvent;
import com.umeng.common.ufp.Log;
import com.umeng.common.ufp.PackageUtil;
import com.umeng.common.ufp.util.SizeFormatter;
import com.umeng.newxp.Promoter;
import com.umeng.newxp.common.ExchangeConstants;
import com.umeng.newxp.common.HolderParams;
import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.controller.PromoterClickHandler;
import com.umeng.newxp.controller.XpListenersCenter;
import com.umeng.newxp.controller.model.PromoterItem;
import com.umeng.newxp.res.XpDrawables;
import com.umeng.newxp.res.XpIds;
import com.umeng.newxp.res.XpStrings;
import com.umeng.newxp.view.handler.PromoterViewHolder;
import com.umeng.newxp.view.handler.umwall.UMWallRes;
import com.umeng.newxp.view.handler.utils.ImageLoader;

public class AppPromoterHolder extends PromoterViewHolder {
    private ImageView iconView;
    private TextView adWordsView;
    private TextView titleView;
    private TextView priceView;
    private TextView sizeView;
    private Button actionButton;
    private ImageView newTipView;
    Context context;
    /**
     * Optional callback for the row's action kind; nothing here assigns it, so it stays null and
     * is skipped unless outside code sets it.
     */
    XpListenersCenter.AdapterListener adapterListener;

    protected AppPromoterHolder() {
    }

    @Override
    protected View createView(Context context) {
        this.context = context;
        FrameLayout framgeLayout = new FrameLayout(this.context);
        // Because a non-null root is passed, View.inflate attaches the template to the FrameLayout
        // and returns that same FrameLayout, so rootView and the returned view are one object.
        rootView = View.inflate(context, UMWallRes.layout_umeng_xp_hl_template_banner_app(context), framgeLayout);

        iconView = (ImageView) rootView.findViewById(XpIds.iconId(context));
        priceView = (TextView) rootView.findViewById(XpIds.priceId(context));
        titleView = (TextView) rootView.findViewById(XpIds.titleId(context));
        adWordsView = (TextView) rootView.findViewById(XpIds.adWordsId(context));
        sizeView  = (TextView) rootView.findViewById(XpIds.sizeId(context));
        actionButton = (Button) rootView.findViewById(XpIds.actionButtonId(context));
        // The new-tip image is optional: any exception while resolving or casting it leaves the
        // field null, and binding checks for null before touching it.
        try {
            newTipView = (ImageView) rootView.findViewById(XpIds.newTipId(context));
        } catch (Exception e) {
            newTipView = null;
        }

        if (Log.LOG) {
            Log.info(ExchangeConstants.LOG_TAG, "New tip Imageview is " + (newTipView == null ? "null" : "not null"));
        }
        rootView.setTag(this);
        return framgeLayout;
    }

    @Override
    public <T extends Promoter> void bindPromoter(T promoter, final Object... context) {
        // The varargs must hold, in this order, the image loader, the row position as an Integer,
        // the data service and the holder params; a short array or a wrong type fails with an
        // index or cast exception.
        ImageLoader imageLoader = (ImageLoader) context[0];
        final int position = (Integer) context[1];
        final ExchangeDataService service = (ExchangeDataService) context[2];

        HolderParams config = (HolderParams) context[3];

        iconView.setImageDrawable(this.context.getResources().getDrawable(XpDrawables.defaultIcon(this.context)));
        if (iconView != null) {
            imageLoader.loadImage(promoter.icon, iconView, config.imageListener);
        }
        if (priceView != null) {
            // The price label falls back in order: the open label if the package is installed, the
            // browse label for landing types 2, 3 and 4, and the download label otherwise.
            if (PackageUtil.isInstalled(promoter.app_package_name, this.context)) {
                priceView.setText(XpStrings.open(this.context));
            } else if (promoter.landing_type == 3
                    || promoter.landing_type == 2
                    || promoter.landing_type == 4) {
                priceView.setText(XpStrings.browse(this.context));
            } else {
                priceView.setText(XpStrings.download(this.context));
            }
            // A non-empty price replaces that label only when the package is not installed; for
            // example, an uninstalled app with landing_type 1 and price "1.99" shows "1.99"
            // instead of the download label.
            if (!PackageUtil.isInstalled(promoter.app_package_name, this.context) && !TextUtils.isEmpty(((Promoter)promoter).price)) {
                priceView.setText(((Promoter) promoter).price);
            }
        }
        if (titleView != null) {
            titleView.setText(promoter.title);
        }

        if (adWordsView != null) {
            adWordsView.setText(promoter.ad_words);
        }

        if (ExchangeConstants.show_size) {
            if (sizeView != null) {
                sizeView.setText(SizeFormatter.format(this.context, promoter.size));
            }
        } else if (sizeView != null) {
            sizeView.setVisibility(View.GONE);
        }

        if (actionButton != null) {
            adWordsView.setText(promoter.ad_words);
        }
        // The action button's listener passes true to handleClick and records no statistics event,
        // unlike the whole-row listener below.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PromoterClickHandler.handleClick(new PromoterItem(promoter, position), AppPromoterHolder.this.context, service, true, position);
            }
        };

        if (actionButton != null) {
            // The button label follows the same order as the price label but splits the browse
            // case by URL scheme, and each branch reports exactly one of OPEN, PHONE, BROWSE or
            // DOWNLOAD to adapterListener.
            if (PackageUtil.isInstalled(promoter.app_package_name, this.context)) {
                actionButton.setText(XpStrings.open(this.context));
                if(adapterListener != null){
                    adapterListener.onFitType(rootView, promoter, XpListenersCenter.FitType.OPEN);
                }
            } else if (promoter.landing_type == 3
                    || promoter.landing_type == 2
                    || promoter.landing_type == 4) {
                int id = XpStrings.browse(this.context);

                String scheme = Uri.parse(promoter.url).getScheme();
                // The scheme is compared with Promoter.UrlScheme.TEL ignoring case; a URL with no
                // scheme gives null and falls through to the browse label and BROWSE.
                if (scheme != null && scheme.equalsIgnoreCase(Promoter.UrlScheme.TEL.toString())) {
                    actionButton.setText(XpStrings.call(this.context));
                    XpStrings.callIcon(this.context);
                    if(adapterListener != null){
                        adapterListener.onFitType(rootView, promoter, XpListenersCenter.FitType.PHONE);
                    }
                } else {
                    actionButton.setText(id);
                    if(adapterListener != null){
                        adapterListener.onFitType(rootView, promoter, XpListenersCenter.FitType.BROWSE);
                    }
                }
            } else {
                actionButton.setText(XpStrings.download(this.context));
                if (adapterListener != null) {
                    adapterListener.onFitType(rootView, promoter, XpListenersCenter.FitType.DOWNLOAD);
                }
            }

            // NEW is reported after the type above, so one bind can produce two onFitType calls;
            // the tip image is set visible or gone on every bind, and only when the action button
            // exists.
            if (promoter.new_tip == 1) {
                if(adapterListener != null){
                    adapterListener.onFitType(rootView, promoter, XpListenersCenter.FitType.NEW);
                }
                if(newTipView != null){
                    newTipView.setVisibility(View.VISIBLE);
                }
            } else {
                if(newTipView != null){
                    newTipView.setVisibility(View.GONE);
                }
            }
            actionButton.setOnClickListener(listener);
        }
        // A tap anywhere else on the row first records a PromoterEvent and then calls handleClick
        // with false.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsManager.getInstance().record(new PromoterEvent(promoter.promoter));
                PromoterClickHandler.handleClick(new PromoterItem(promoter, position), AppPromoterHolder.this.context, service, false, position);
            }
        });

    }

}
