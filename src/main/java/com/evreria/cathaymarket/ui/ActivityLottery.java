/*
 * Runs a lucky-draw wheel. On creation it requests the prize descriptions and, separately, this
 * device's draw outcome from the server; both replies are hex text wrapping gzip-compressed JSON.
 * mHandler stores the outcome in mResult and mPrizeNum and dismisses the progress dialog pd. When
 * start is pressed, genToDegree reads mResult to pick a matching wheel segment and the pointer
 * spins there. The animation's end listener reads mResult again, then shows the no-luck dialog or
 * opens ActivityYouWin.
 */
package com.evreria.cathaymarket.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evreria.cathaymarket.ActivityYouWin;
import com.evreria.cathaymarket.MktApp;
import com.evreria.cathaymarket.R;
import com.evreria.cathaymarket.service.cmd.CmdServiceFetchIds;
import com.evreria.cathaymarket.service.online.MktHttpClient;
import com.evreria.cathaymarket.util.MktJsonConst;
import com.evreria.ead.GZipUtil;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 幸运抽奖转盘界面
 */
public class ActivityLottery extends Activity implements MktJsonConst {
    /**
     * The wheel is split into 16 segments of 22.5 degrees (16 × 22.5 = 360); genToDegree
     * multiplies a segment index by this to get its start angle.
     */
    private static final float ANGEL_PER_BLOCK = 22.5f;

    /**
     * These codes must stay compile-time constants because both switch statements on mResult use
     * them as case labels.
     */
    private final int GrandPrize = 100; // 特等奖
    private final int FirstPrize = 1; // 一等奖
    private final int SecondPrize = 2; // 二等奖
    private final int ThirdPrize = 3; // 三等奖
    private final int FourthPrize = 4; // 四等奖
    private final int NoPrize = 0; // 没有中奖

    private ImageView mImagePointer = null;
    /**
     * Draw outcome from the reply's result field; it stays 0 (NoPrize) until mHandler parses a
     * reply, and optInt also gives 0 when the field is absent.
     */
    private int mResult = 0;
    private String mPrizeNum = null;
    private TextView showAwardInfor;
    /**
     * Only ever appended to, never cleared, so each successful info reply adds another copy of the
     * prize list.
     */
    private final StringBuffer receiveAwardInfor = new StringBuffer();
    /**
     * Builds the prize-set text: the body is hex-decoded, gunzipped and parsed, then one line per
     * tier is joined with huanhang; any exception in those steps falls back to the default
     * award_infor text through onFailure.
     */
    private final TextHttpResponseHandler prizeInfoHandler = new TextHttpResponseHandler() {
        @Override
        public void onFailure(String responseBody, Throwable error) {
            showAwardInfor.setText(R.string.award_infor);
        }

        @Override
        public void onSuccess(int statusCode, String responseBody) {
            GZipUtil zipUtil = new GZipUtil();
            try {
                JSONObject json = new JSONObject(zipUtil.unGZip(zipUtil.hexStr2Bytes(responseBody)));
                receiveAwardInfor.append(getString(R.string.prize_set) + getString(R.string.grand_prize) + json.optString("grandPrizeInfo"));
                receiveAwardInfor.append(getString(R.string.huanhang) + getString(R.string.first_prize) + json.optString("firstPrizeInfo"));
                receiveAwardInfor.append(getString(R.string.huanhang) + getString(R.string.second_prize) + json.optString("secondPrizeInfo"));
                receiveAwardInfor.append(getString(R.string.huanhang) + getString(R.string.three_prize) + json.optString("threePrizeInfo"));
                receiveAwardInfor.append(getString(R.string.huanhang) + getString(R.string.four_prize) + json.optString("fourPrizeInfo"));
                showAwardInfor.setText(receiveAwardInfor.toString());
            } catch (Exception e) {
                e.printStackTrace();
                onFailure(responseBody, e);
            }
        }

    };

    /**
     * Handles the draw itself; only a JSONException is routed to onFailure, which dismisses pd and
     * ends the screen through the failure dialog.
     */
    private final TextHttpResponseHandler mHandler = new TextHttpResponseHandler() {

        @Override
        public void onFailure(String responseBody, Throwable error) {
            if (null != pd) {
                pd.dismiss(); // 关闭进度条
            }

            // 致命错误， 只好退出Activity
            showFailDialogAndFinish(R.string.lottery_connection_failed);
        }

        @Override
        public void onSuccess(int statusCode, String responseBody) {
            GZipUtil zipUtil = new GZipUtil();
            try {
                JSONObject json = new JSONObject(zipUtil.unGZip(zipUtil.hexStr2Bytes(responseBody)));
                mResult = json.optInt("result");
                mPrizeNum = json.optString("prizeNum");
                // pd covers the start button until this point, after the result fields are stored.
                if (null != pd) {
                    pd.dismiss(); // 关闭进度条
                }

            } catch (JSONException e) {
                e.printStackTrace();
                onFailure(responseBody, e);
            }
        }
    };

    /**
     * 指南针转动后的角度
     */
    private float genToDegree() {
        Random r = new Random();
        // Staying under ANGEL_PER_BLOCK keeps the pointer inside the chosen segment rather than on
        // its boundary or in the next one.
        float minSec = 2 + r.nextInt(19); // 2到20的偏移量
        float desAngel = 0;
        switch (mResult) {
            // Grand and first prize each own one segment (block 12 at 270° and block 4 at 90°).
            case GrandPrize: {
                desAngel = 270f;
                break;
            }
            case FirstPrize: {
                desAngel = 90f;
                break;
            }
            case SecondPrize: {
                // nextInt(2) is 0 or 1, so each of these tiers picks between two segments 8 blocks
                // (180°) apart: second prize 0° or 180°, third 45° or 225°, fourth 135° or 315°.
                int block = 8 * r.nextInt(2);
                desAngel = block * ANGEL_PER_BLOCK;
                break;
            }
            case ThirdPrize: {
                int block = 2 + 8 * r.nextInt(2);
                desAngel = block * ANGEL_PER_BLOCK;
                break;
            }
            case FourthPrize: {
                int block = 6 + 8 * r.nextInt(2);
                desAngel = block * ANGEL_PER_BLOCK;
                break;
            }

            default: {
                // No prize, and any code not listed, lands on one of the odd blocks 1, 3, …, 15
                // (22.5°, 67.5°, …, 337.5°), which no prize case uses.
                int block = 1 + 2 * r.nextInt(8);
                desAngel = block * ANGEL_PER_BLOCK;
            }
        }

        // 7200 adds 20 full turns; e.g. third prize with nextInt(2) = 1 and an offset of 7 gives
        // 225 + 7 + 7200 = 7432 degrees, coming to rest 232 degrees from the start.
        return desAngel + minSec + 7200f;
    }

    private ProgressDialog pd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTheme().applyStyle(R.style.AppTheme, true);
        setContentView(R.layout.activity_lottery);
        MktApp.instance().addActivity(this);
        mImagePointer = (ImageView) findViewById(R.id.imageView_lottery_pointer);
        showAwardInfor = (TextView) findViewById(R.id.showAwardInfo);

        final Button btnStart = (Button) findViewById(R.id.btn_lottery_start);

        RequestParams rp = new RequestParams();
        CmdServiceFetchIds cmd = new CmdServiceFetchIds();
        // The info request and the draw request are not chained; cmd is run through MktApp.execute
        // before its device id is read into routeNumber.
        MktHttpClient.instance().doGet("getLuckyDrawInfo.do", null, prizeInfoHandler, true);
        MktApp.instance().execute(cmd);
        rp.put("routeNumber", cmd.getDevIdFromRouter());
        rp.put("empNum", getIntent().getStringExtra("h.key.sales.num"));
        MktHttpClient.instance().doGet("getLuckyDraw.do", rp, mHandler, true);

        btnStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Disabling the button first keeps a second press from starting another spin and a
                // second navigation.
                btnStart.setEnabled(false);
                RotateAnimation rotateAnim = new RotateAnimation(0F, genToDegree(), Animation.RELATIVE_TO_SELF, 0.5F,
                        Animation.RELATIVE_TO_SELF, 0.5F);
                // setFillAfter keeps the pointer at its final angle instead of snapping back to 0
                // when the six seconds end.
                rotateAnim.setDuration(6000);
                rotateAnim.setFillAfter(true);
                rotateAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        String levelStr = "";

                        switch (mResult) {
                            case GrandPrize: {
                                levelStr = "特";
                                break;
                            }
                            case FirstPrize: {
                                levelStr = "壹";
                                break;
                            }
                            case SecondPrize: {
                                levelStr = "贰";
                                break;
                            }
                            case ThirdPrize: {
                                levelStr = "叁";
                                break;
                            }
                            case FourthPrize: {
                                levelStr = "肆";
                                break;
                            }

                            default:
                                break;
                        }

                        // Losers get the blocking dialog; winners go to ActivityYouWin with the
                        // prize number and tier character, and this screen is then passed to
                        // MktApp.removeActivity.
                        if (mResult == NoPrize) {
                            showFailDialogAndFinish(R.string.lottery_no_luck);
                        } else {
                            Intent intent = new Intent(ActivityLottery.this, ActivityYouWin.class);
                            intent.putExtra("Key.ActivityYouWin.PrizeNum", mPrizeNum);
                            intent.putExtra("Key.ActivityYouWin.PrizeLevel", levelStr);
                            startActivity(intent);

                            MktApp.instance().removeActivity(ActivityLottery.class);
                        }

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                mImagePointer.startAnimation(rotateAnim);
            }
        });
        // Shown after both requests are sent; only mHandler's callbacks dismiss it.
        pd = ProgressDialog.show(this, null, getString(R.string.lottery_connecting));
        pd.setCanceledOnTouchOutside(false);

        // 出奖框的控件
        final ImageView iv = (ImageView) findViewById(R.id.imageView_roulette_frame_marquee);
        // Posting defers start until the view has been laid out; the cast requires the layout to
        // give this ImageView an animation-list drawable.
        iv.post(new Runnable() {
            public void run() {
                AnimationDrawable anima = (AnimationDrawable) iv.getDrawable();
                anima.start();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed, so this screen is left only through the failure dialog or a win.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Not cancelable, so the user must press confirm, which passes this activity to
     * MktApp.removeActivity.
     */
    private void showFailDialogAndFinish(int messageId) {
        new AlertDialog.Builder(this).setMessage(messageId).setCancelable(false)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MktApp.instance().removeActivity(ActivityLottery.class);
                    }
                }).show();
    }

}
