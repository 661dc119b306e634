/*
 * Full-screen activity that loads and shows a mediated splash ad, then reports its lifecycle to
 * Flutter. The intent supplies appId, splashId and floorId. The load listener puts the rendered
 * splash view into flContent once rendering succeeds. The interaction listener sends show, skip,
 * complete and click events. Every exit goes through goToMainActivity, which sends onAdClosed and
 * finishes. The adClosedSent flag, shared with onPause, keeps onAdClosed from being sent twice on
 * that path.
 */
package com.ws.face_diagnostic_android.page;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationSplashRequestInfo;
import com.ws.face_diagnostic_android.R;
import com.ws.face_diagnostic_android.event.AdErrorEvent;
import com.ws.face_diagnostic_android.event.AdEvent;
import com.ws.face_diagnostic_android.event.AdEventAction;
import com.ws.face_diagnostic_android.event.AdEventHandler;
import com.ws.face_diagnostic_android.utils.StatusBarUtil;
import com.ws.face_diagnostic_android.utils.UIUtils;

public class MediationSplashActivity extends AppCompatActivity {

    //开屏广告加载超时时间(ms)
    private static final int AD_TIME_OUT = 3000;

    /**
     * Bound in initView from the splash layout; flContent holds the ad's view.
     */
    FrameLayout flContent;
    ImageView ivBgImage;

    /**
     * Read from the intent's splashId extra and used both as the slot code id and as the posId on
     * each event.
     */
    private String posId;
    private String appId;

    private String floorId;

    /**
     * Kept only once rendering succeeds, so onDestroy can release the mediation manager; it stays
     * null if loading fails.
     */
    private CSJSplashAd mCsjSplashAd;

    /**
     * Set once goToMainActivity has sent onAdClosed, so the pause that finish() brings sends no
     * second one.
     */
    private boolean adClosedSent;

    /**
     * Built from floorId and appId and passed into the mediation slot config.
     */
    private MediationSplashRequestInfo pangleSplashBottom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The system bars are adjusted before setContentView, and initView runs after it, because
        // findViewById needs the layout to be inflated.
        UIUtils.hideBottomUIMenu(this);
        // 设置Activity透明状态栏
        StatusBarUtil.setStatusBarTransparent(this);
        StatusBarUtil.setAndroidNativeLightStatusBar(this, true);
        setContentView(R.layout.activity_mediation_splash);
        initView();
    }

    protected void initView() {
        flContent = findViewById(R.id.fl_content);
        ivBgImage = findViewById(R.id.iv_bg_image);

        // Each missing extra leaves its field null; a null posId still goes into the slot and into
        // every event.
        appId = getIntent().getStringExtra("appId");
        posId = getIntent().getStringExtra("splashId");
        floorId = getIntent().getStringExtra("floorId");

        Log.d("initView: ", "appId= " + appId + " posId = " + posId + "floorId=" + floorId);

        // Built before loadSplashAd, because loadSplashAd reads the field when it builds the slot.
        pangleSplashBottom = new MediationSplashRequestInfo("pangle", floorId, appId, "") {
        };
        loadSplashAd();
    }

    /**
     * Requests a single preloaded, muted splash with a 3000 ms timeout. The requested image height
     * is the real screen height less 152dp. For example, if dp2px gives 456 for 152dp on a
     * 1080x2400 screen, the requested size is 1080x1944.
     */
    public void loadSplashAd() {

        //创建开屏广告请求参数AdSlot
        AdSlot adSlot = new AdSlot.Builder()
                //必填参数：开屏的广告代码位
                .setCodeId(posId)
                .setImageAcceptedSize(UIUtils.getScreenWidthInPx(this),
                        UIUtils.getRealHeight(this) - UIUtils.dp2px(this, 152))
                .setAdLoadType(TTAdLoadType.PRELOAD)
                .setAdCount(1)
                .setMediationAdSlot(new MediationAdSlot.Builder()
                        //可针对开屏设置聚合平台相关配置
                        .setMediationSplashRequestInfo(pangleSplashBottom)
                        .setMuted(true)
                        .setSplashPreLoad(true)
                        .build())
                .build();

        //请求广告
        TTAdSdk.getAdManager().createAdNative(this).loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener() {
            // The view is shown only once rendering succeeds; a null ad ends the splash at once.
            @Override
            public void onSplashRenderSuccess(CSJSplashAd csjSplashAd) {
                Log.d("loadSplashAd", "splash render success");
                if (csjSplashAd != null) {
                    //获取SplashView
                    mCsjSplashAd = csjSplashAd;
                    csjSplashAd.setSplashAdListener(mCSJSplashInteractionListener);
                    View splashView = csjSplashAd.getSplashView();
                    // The splash view is detached from any old parent first, because Android
                    // refuses to add a view that already has a parent.
                    UIUtils.removeFromParent(splashView);
                    flContent.removeAllViews();
                    flContent.addView(splashView);
                } else {
                    goToMainActivity();
                }
            }

            // Loading alone only sends onAdLoaded to Flutter; the view appears later, when
            // rendering succeeds.
            @Override
            public void onSplashLoadSuccess(CSJSplashAd csjSplashAd) {
                Log.d("loadSplashAd", "splash load success");
                AdEventHandler handler = AdEventHandler.getInstance();
                AdEvent event = new AdEvent(MediationSplashActivity.this.posId, AdEventAction.onAdLoaded);
                handler.sendEvent(event);
            }

            // On load failure Flutter receives onAdError, then onAdClosed from goToMainActivity,
            // and the activity finishes.
            @Override
            public void onSplashLoadFail(CSJAdError csjAdError) {
                Log.d("loadSplashAd", "load onError code = " + csjAdError.getCode() + " msg = " + csjAdError.getMsg());
                AdEventHandler handler = AdEventHandler.getInstance();
                AdErrorEvent event = new AdErrorEvent(MediationSplashActivity.this.posId, csjAdError.getCode(), csjAdError.getMsg());
                handler.sendEvent(event);
                goToMainActivity();
            }

            // A render failure is handled like a load failure: onAdError, then onAdClosed, then
            // finish.
            @Override
            public void onSplashRenderFail(CSJSplashAd csjSplashAd, CSJAdError csjAdError) {
                Log.d("loadSplashAd", "render onError code = " + csjAdError.getCode() + " msg = " + csjAdError.getMsg());
                AdEventHandler handler = AdEventHandler.getInstance();
                AdErrorEvent event = new AdErrorEvent(MediationSplashActivity.this.posId, csjAdError.getCode(), csjAdError.getMsg());
                handler.sendEvent(event);
                goToMainActivity();
            }
        }, AD_TIME_OUT);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onAdClosed is sent here only when the splash is leaving without goToMainActivity (e.g.
        // Back). A pause for the background or a landing page leaves the ad showing.
        if (isFinishing() && !adClosedSent) {
            AdEventHandler handler = AdEventHandler.getInstance();
            AdEvent event = new AdEvent(posId, AdEventAction.onAdClosed);
            handler.sendEvent(event);
        }
    }

    /**
     * Attached to the ad only in onSplashRenderSuccess, so these callbacks never fire for an ad
     * that failed to render.
     */
    private CSJSplashAd.SplashAdListener mCSJSplashInteractionListener = new CSJSplashAd.SplashAdListener() {
        @Override
        public void onSplashAdShow(CSJSplashAd csjSplashAd) {
            Log.d("loadSplashAd", "onAdShow");
            AdEventHandler handler = AdEventHandler.getInstance();
            AdEvent event = new AdEvent(MediationSplashActivity.this.posId, AdEventAction.onAdExposure);
            // onSplashAdShow is reported to Flutter as an exposure, not as onAdPresent.
            handler.sendEvent(event);
        }

        @Override
        public void onSplashAdClose(CSJSplashAd csjSplashAd, int closeType) {
            // Type 1 is treated as a skip: Flutter gets onAdSkip and onAdClosed, and the return
            // keeps onAdComplete from being sent. Types 2 and 3 only add a log line.
            if (closeType == 1) {
                Log.d("loadSplashAd", "onAdSkip");
                AdEventHandler handler = AdEventHandler.getInstance();
                AdEvent event = new AdEvent(MediationSplashActivity.this.posId, AdEventAction.onAdSkip);
                handler.sendEvent(event);
                // Finishes here; without the return the skip would also be reported as complete.
                goToMainActivity();
                return;
            } else if (closeType == 2) {
                Log.d("loadSplashAd", "开屏广告点击倒计时结束");
            } else if (closeType == 3) {
                Log.d("loadSplashAd", "点击跳转");
            }
            // Every close type other than the skip reaches this common path.
            AdEventHandler handler = AdEventHandler.getInstance();
            AdEvent event = new AdEvent(MediationSplashActivity.this.posId, AdEventAction.onAdComplete);
            handler.sendEvent(event);
            goToMainActivity();
        }

        // A click sends onAdClicked, then goToMainActivity sends onAdClosed and ends the splash at
        // once.
        @Override
        public void onSplashAdClick(CSJSplashAd csjSplashAd) {
            Log.d("loadSplashAd", "onAdClicked");
            AdEventHandler handler = AdEventHandler.getInstance();
            AdEvent event = new AdEvent(MediationSplashActivity.this.posId, AdEventAction.onAdClicked);
            handler.sendEvent(event);
            goToMainActivity();
        }
    };

    /**
     * Shared exit for every outcome: it sends onAdClosed and finishes this activity; no new
     * activity is started here. The flag is set before finish(), so the onPause that follows sees
     * it and sends nothing.
     */
    private void goToMainActivity() {
        AdEventHandler handler = AdEventHandler.getInstance();
        AdEvent event = new AdEvent(posId, AdEventAction.onAdClosed);
        handler.sendEvent(event);
        adClosedSent = true;
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The mediation manager is released only when an ad was rendered and it has a manager;
        // otherwise there is nothing to release.
        if (mCsjSplashAd != null && mCsjSplashAd.getMediationManager() != null) {
            mCsjSplashAd.getMediationManager().destroy();
        }
    }
}
