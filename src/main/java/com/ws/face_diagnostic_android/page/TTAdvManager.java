/*
 * Loads and shows four kinds of ad through TTAdSdk from one shared instance: reward videos,
 * full-screen interstitials, feed ads and banners. Each load method records its id and listeners
 * in fields, builds an AdSlot and asks a new TTAdNative for the ad. The SDK callbacks store the
 * result in a field. Feed (express only) and banner ads are rendered into the given FrameLayout as
 * soon as they load, while videos are shown at once only when autoShow is set. Both video show
 * methods reload with autoShow on when no ready ad is stored, so a show call may become a load.
 * Steps such as load, exposure, click and close go to AdEventHandler as an AdEvent with a fixed
 * name, or as an AdErrorEvent, keyed by the ad id.
 */
package com.ws.face_diagnostic_android.page;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import com.ws.face_diagnostic_android.event.AdErrorEvent;
import com.ws.face_diagnostic_android.event.AdEvent;
import com.ws.face_diagnostic_android.event.AdEventHandler;
import com.ws.face_diagnostic_android.utils.UIUtils;

import java.util.List;

/**
 * 穿山甲广告类
 */

public class TTAdvManager {
    private static String TAG = "TTAdvManager";
    /**
     * Latest full-screen ad from loadInterstitialFullAd. showInterstitialFullAd reloads instead of
     * showing while this is null or its mediation manager is not ready.
     */
    private TTFullScreenVideoAd mTTFullScreenVideoAd;
    private OnTTAdvCompleteListener onTTAdvCompleteListener;
    /**
     * First ad of the latest feed batch, kept only as the last one loaded. The ad being rendered
     * is passed to showExpressView directly.
     */
    private TTFeedAd mTTFeedAd = null;
    /**
     * First ad of the latest banner batch. showBannerExpressView receives the ad as a parameter
     * rather than reading this field.
     */
    private TTNativeExpressAd mTTBannerAd = null;
    /**
     * Reward video reused by showTTRewardVideo. It is set when the ad loads and again when it is
     * cached, and readiness is checked through its mediation manager before each show.
     */
    private TTRewardVideoAd mTTRewardVideoAd;
    /**
     * Code ids of the latest load of each kind. Reward and interstitial callbacks read these
     * fields when they fire, so their events carry whichever id was loaded last. Feed and banner
     * callbacks use their captured parameters instead.
     */
    private String flowId;
    private String rewardId;
    private String bannerId;
    private String interstitialId;//插屏id
    /**
     * Also read by the banner dismiss callback, so a banner the user closes notifies the listener
     * of the latest feed load. It stays null until loadTTFeedAd runs.
     */
    private OnFeedAdvDismissListener onFeedAdvDismissListener;//信息流广告的关闭监听

    /**
     * Lazily creates the single shared instance with double-checked locking. The second null test
     * inside the lock stops two threads that both saw null from each building an instance, and
     * volatile on mInstance makes the finished object visible to other threads.
     */
    public static TTAdvManager getInstance() {
        if (mInstance == null) {
            synchronized (TTAdvManager.class) {
                if (mInstance == null) {
                    mInstance = new TTAdvManager();
                }
            }
        }
        return mInstance;
    }

    private static volatile TTAdvManager mInstance;

    /**
     * 加载视频广告
     *
     * @param mActivity                页面
     * @param rewardId                 ID
     * @param autoShow                 是否自动展示
     * @param onTTAdvCompleteListener
     */
    public void loadTTRewardVideo(final Activity mActivity, final String rewardId, final boolean autoShow, final OnTTAdvCompleteListener onTTAdvCompleteListener) {
        this.onTTAdvCompleteListener = onTTAdvCompleteListener;
        this.rewardId = rewardId;
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(rewardId)
                .setOrientation(TTAdConstant.VERTICAL)
                .setAdLoadType(TTAdLoadType.PRELOAD)
                .build();
        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(mActivity);
        // onRewardVideoAdLoad only stores the ad. Events and the completion call wait for
        // onRewardVideoCached(ad).
        mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.d("loadRewardVideoAd", "reward load fail: errCode: " + code + ", errMsg: " + message);
                // A load failure only sends the error event; the completion listener is not called
                // on this path.
                AdEventHandler.getInstance().sendEvent(new AdErrorEvent(TTAdvManager.this.rewardId, code, message));
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                Log.d("loadRewardVideoAd", "reward load success");
                mTTRewardVideoAd = ad;
            }

            @Override
            public void onRewardVideoCached() {
                Log.d("loadRewardVideoAd", "reward cached success");

            }

            @Override
            public void onRewardVideoCached(TTRewardVideoAd ad) {
                Log.d("loadRewardVideoAd", "reward cached success 2");
                mTTRewardVideoAd = ad;
                // The ready check decides the outcome. A ready ad sends onAdLoaded and, with
                // autoShow, is shown at once. A null or unready ad sends an AdErrorEvent with the
                // local code 101.
                if (mTTRewardVideoAd != null && mTTRewardVideoAd.getMediationManager().isReady()) {
                    AdEventHandler.getInstance().sendEvent(new AdEvent(TTAdvManager.this.rewardId, "onAdLoaded"));
                    if (autoShow) {
                        // When showTTRewardVideo had to reload, it passed autoShow as true, so the
                        // show request that found no ready ad is finished here with the same
                        // listener.
                        showTTRewardVideo(mActivity, TTAdvManager.this.rewardId, onTTAdvCompleteListener);
                    }
                } else {
                    AdEventHandler.getInstance().sendEvent(new AdErrorEvent(TTAdvManager.this.rewardId, 101, "加载失败"));
                }
                // Runs after either branch. The caller hears completion once the cached callback
                // fires, whether the ad was ready or not, and after any auto show has been
                // started.
                onTTAdvCompleteListener.onAdvComplete();
            }
        });
    }

    /**
     * 显示视频广告
     *
     * @param mActivity
     * @param rewardId
     * @param listener
     */
    public void showTTRewardVideo(final Activity mActivity, final String rewardId, final OnTTAdvCompleteListener listener) {
        // onAdPresent is sent before the readiness check. Trace with no stored ad: onAdPresent,
        // then a load with autoShow, then the cached callback, then this method again, which sends
        // onAdPresent a second time before showing.
        AdEventHandler.getInstance().sendEvent(new AdEvent(rewardId, "onAdPresent"));
        // A null or unready ad turns this call into a load with autoShow on and returns. The ad is
        // then shown from onRewardVideoCached.
        if (mTTRewardVideoAd == null) {
            Log.d("loadRewardVideoAd", "先加载广告1 reload");
            loadTTRewardVideo(mActivity, rewardId, true, listener);
            return;
        } else if (!mTTRewardVideoAd.getMediationManager().isReady()) {
            Log.d("loadRewardVideoAd", "先加载广告2 reload" + mTTRewardVideoAd.getMediationManager().isReady());
            loadTTRewardVideo(mActivity, rewardId, true, listener);
            return;
        }
        // The interaction listener is attached on each show, and its events use the rewardId
        // passed to this call.
        mTTRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
            @Override
            public void onAdShow() {
                Log.d("loadRewardVideoAd", "reward show");
                AdEventHandler.getInstance().sendEvent(new AdEvent(rewardId, "onAdExposure"));
            }

            @Override
            public void onAdVideoBarClick() {
                Log.d("loadRewardVideoAd", "reward click");
                AdEventHandler.getInstance().sendEvent(new AdEvent(rewardId, "onAdClicked"));
            }

            @Override
            public void onAdClose() {
                Log.d("loadRewardVideoAd", "reward close");
                // Close destroys the mediation manager but leaves mTTRewardVideoAd set, so the
                // next show still goes through the null and isReady checks above.
                if (mTTRewardVideoAd != null && mTTRewardVideoAd.getMediationManager() != null) {
                    mTTRewardVideoAd.getMediationManager().destroy();
                }
                AdEventHandler.getInstance().sendEvent(new AdEvent(rewardId, "onAdClosed"));
            }

            @Override
            public void onVideoComplete() {
                Log.d("loadRewardVideoAd", "reward onVideoComplete");
                AdEventHandler.getInstance().sendEvent(new AdEvent(rewardId, "onAdComplete"));
            }

            @Override
            public void onVideoError() {
                Log.d("loadRewardVideoAd", "reward onVideoError");
                // A playback error is reported with the local code 101 rather than an SDK code.
                AdEventHandler.getInstance().sendEvent(new AdErrorEvent(rewardId, 101, "未知onVideoError"));
            }

            // Reward verification and reward arrival only log; no event is sent for either.
            @Override
            public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
                Log.d("loadRewardVideoAd", "reward onRewardVerify");
            }

            @Override
            public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
                Log.d("loadRewardVideoAd", "reward onRewardArrived");

            }

            @Override
            public void onSkippedVideo() {
                Log.d("loadRewardVideoAd", "reward onSkippedVideo");
                AdEventHandler.getInstance().sendEvent(new AdEvent(rewardId, "onAdSkip"));
            }

        });

        // The ad is shown over the given activity only after the listener is attached, so onAdShow
        // and later callbacks reach the events above.
        mTTRewardVideoAd.showRewardVideoAd(mActivity);
    }

    /**
     * 加载插屏
     *
     * @param mActivity
     * @param codeId
     * @param autoShow
     * @param onTTAdvCompleteListener
     */
    public void loadInterstitialFullAd(final Activity mActivity, final String codeId, final boolean autoShow, final OnTTAdvCompleteListener onTTAdvCompleteListener) {
        this.onTTAdvCompleteListener = onTTAdvCompleteListener;
        this.interstitialId = codeId;
        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(mActivity);
        // Unlike the reward slot, this one also carries mediation settings: muted playback, volume
        // 0.7 and bid notification.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setOrientation(TTAdConstant.VERTICAL)
                .setAdLoadType(TTAdLoadType.PRELOAD)
                .setMediationAdSlot(new MediationAdSlot.Builder()
                        .setMuted(true) //主要是配置聚合广告平台sdk(如gdt)的参数
                        .setVolume(0.7f)
                        .setBidNotify(true)
                        .build())
                .build();
        // Follows the same pattern as the reward video. onFullScreenVideoAdLoad only stores the
        // ad. The cached callback checks readiness, sends onAdLoaded or error 101, may auto-show,
        // then calls the completion listener in both cases.
        mTTAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {

            @Override
            public void onError(int code, String message) {
                Log.d("loadInterstitial", "mTTFullScreenVideoAd onError code = " + code + " msg = " + message);
                // A failure sends only the error event; completion is not called.
                AdEventHandler.getInstance().sendEvent(new AdErrorEvent(TTAdvManager.this.interstitialId, code, message));
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                Log.d("loadInterstitial", "mTTFullScreenVideoAd onFullScreenVideoAdLoad");
                mTTFullScreenVideoAd = ad;
            }

            @Override
            public void onFullScreenVideoCached() {
                Log.d("loadInterstitial", "InterstitialFull onFullScreenVideoCached");
            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
                Log.d("loadInterstitial", "InterstitialFull onFullScreenVideoCached");
                mTTFullScreenVideoAd = ad;
                if (mTTFullScreenVideoAd != null && mTTFullScreenVideoAd.getMediationManager().isReady()) {
                    AdEventHandler.getInstance().sendEvent(new AdEvent(TTAdvManager.this.interstitialId, "onAdLoaded"));
                    if (autoShow) {
                        // The auto show passes the codeId parameter, while events in these
                        // callbacks use the interstitialId field.
                        showInterstitialFullAd(mActivity, codeId, onTTAdvCompleteListener);
                    }
                } else {
                    AdEventHandler.getInstance().sendEvent(new AdErrorEvent(TTAdvManager.this.interstitialId, 101, "加载失败"));
                }
                onTTAdvCompleteListener.onAdvComplete();
            }
        });
    }

    /**
     * 显示插屏
     *
     * @param mActivity
     * @param codeId
     * @param listener
     */
    public void showInterstitialFullAd(final Activity mActivity, String codeId, final OnTTAdvCompleteListener listener) {
        // A null or unready ad turns this call into a load with autoShow on. Unlike the reward
        // path, onAdPresent is sent only when an ad is about to show.
        if (mTTFullScreenVideoAd == null) {
            Log.d("loadInterstitial", "先加载广告2 reload");
            loadInterstitialFullAd(mActivity, codeId, true, listener);
            return;
        } else if (!mTTFullScreenVideoAd.getMediationManager().isReady()) {
            Log.d("loadInterstitial", "先加载广告2 reload" + mTTFullScreenVideoAd.getMediationManager().isReady());
            loadInterstitialFullAd(mActivity, codeId, true, listener);
            return;
        }

        mTTFullScreenVideoAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {

            @Override
            public void onAdShow() {
                Log.d("loadInterstitial", "InterstitialFull onAdShow");
                AdEventHandler.getInstance().sendEvent(new AdEvent(TTAdvManager.this.interstitialId, "onAdExposure"));

            }

            @Override
            public void onAdVideoBarClick() {
                Log.d("loadInterstitial", "InterstitialFull onAdVideoBarClick");
                AdEventHandler.getInstance().sendEvent(new AdEvent(TTAdvManager.this.interstitialId, "onAdClicked"));

            }

            @Override
            public void onAdClose() {
                Log.d("loadInterstitial", "InterstitialFull onAdClose");
                // Close destroys the mediation manager, but the field still holds the ad.
                if (mTTFullScreenVideoAd != null && mTTFullScreenVideoAd.getMediationManager() != null) {
                    mTTFullScreenVideoAd.getMediationManager().destroy();
                }
                AdEventHandler.getInstance().sendEvent(new AdEvent(TTAdvManager.this.interstitialId, "onAdClosed"));

            }

            @Override
            public void onVideoComplete() {
                Log.d("loadInterstitial", "InterstitialFull onVideoComplete");
                AdEventHandler.getInstance().sendEvent(new AdEvent(TTAdvManager.this.interstitialId, "onAdComplete"));
            }

            @Override
            public void onSkippedVideo() {
                Log.d("loadInterstitial", "InterstitialFull onSkippedVideo");
                AdEventHandler.getInstance().sendEvent(new AdEvent(TTAdvManager.this.interstitialId, "onAdSkip"));

            }
        });
        // onAdPresent is sent after the interaction listener is set and just before showing.
        AdEventHandler.getInstance().sendEvent(new AdEvent(TTAdvManager.this.interstitialId, "onAdPresent"));
        Log.d("loadInterstitial", "interstitialId=" + interstitialId + "mTTFullScreenVideoAd=" + mTTFullScreenVideoAd + "activity=" + mActivity);
        mTTFullScreenVideoAd.showFullScreenVideoAd(mActivity);
    }


    /**
     * 加载信息流广告
     *
     * @param mActivity                页面
     * @param flowId                   信息流ID
     * @param flContent                信息流的容器
     * @param onTTAdvCompleteListener  信息流广告展示的监听
     * @param onFeedAdvDismissListener 信息流广告关闭的监听
     */
    public void loadTTFeedAd(final Activity mActivity, final String flowId, final FrameLayout flContent, final OnTTAdvCompleteListener onTTAdvCompleteListener, final OnFeedAdvDismissListener onFeedAdvDismissListener) {
        // These calls overwrite the shared feed listeners and id. The callbacks below use the
        // parameters instead, but the banner dismiss path reads the dismiss listener field.
        this.onTTAdvCompleteListener = onTTAdvCompleteListener;
        this.onFeedAdvDismissListener = onFeedAdvDismissListener;
        this.flowId = flowId;
        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(mActivity);
        // The accepted image size is three quarters of the display width with height 0. For
        // example, a 1080-pixel-wide display gives 1080 * 3 / 4 = 810. Two ads are requested, but
        // only the first is used.
        AdSlot adSlot = new AdSlot.Builder().setCodeId(flowId)
                .setImageAcceptedSize(mActivity.getWindowManager().getDefaultDisplay().getWidth() * 3 / 4, 0)
                .setAdCount(2)
                .setOrientation(TTAdConstant.HORIZONTAL)
                .setMediationAdSlot(new MediationAdSlot.Builder().setMuted(true).setVolume(0.7f).build())
                .build();
        // The container is emptied before the request, so an earlier ad disappears even if this
        // load fails. Its visibility is not changed here.
        flContent.removeAllViews();
        mTTAdNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {

            @Override
            public void onError(int code, String message) {
                AdEventHandler.getInstance().sendEvent(new AdErrorEvent(flowId, code, message));
            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> ads) {
                // An empty list or a null first ad shows nothing and sends no event. A non-express
                // first ad is stored in mTTFeedAd but also gets no event and no view.
                if (ads.size() > 0) {
                    mTTFeedAd = ads.get(0);
                    if (mTTFeedAd == null) return;
                    if (mTTFeedAd.getMediationManager().isExpress()) {
                        AdEventHandler.getInstance().sendEvent(new AdEvent(flowId, "onAdLoaded"));
                        showExpressView(mTTFeedAd, mActivity, flContent, flowId, onTTAdvCompleteListener, onFeedAdvDismissListener);
                    }
                }
            }

        });
    }

    /**
     * 展示信息流广告. The id and listeners are those of the load that got this ad, not the fields
     * that a later load overwrites.
     */
    private void showExpressView(final TTFeedAd ad, final Activity activity, final FrameLayout flContent, final String flowId,
                                 final OnTTAdvCompleteListener onTTAdvCompleteListener, final OnFeedAdvDismissListener onFeedAdvDismissListener) {
        // The listener is attached before ad.render() at the end, so render results reach it. The
        // view to insert is only taken in onRenderSuccess.
        ad.setExpressRenderListener(new MediationExpressRenderListener() {
            //渲染失败
            @Override
            public void onRenderFail(View view, String msg, int code) {
                // A render failure only sends an error event. The container stays empty and the
                // completion listener is not called.
                AdEventHandler.getInstance().sendEvent(new AdErrorEvent(flowId, code, msg));
            }

            //渲染成功，重要此步骤拿到View
            @Override
            public void onRenderSuccess(View view, float width, float height, boolean isExpress) {
                //返回view的宽高 单位 dp

                ad.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
                    @Override
                    public void onShow() {
                    }

                    @Override
                    public void onSelected(int position, String value, boolean enforce) {
                        // Picking a dislike reason empties and hides the container, reports
                        // onAdClosed, then tells this load's dismiss listener.
                        flContent.removeAllViews();
                        flContent.setVisibility(View.GONE);
                        AdEventHandler.getInstance().sendEvent(new AdEvent(flowId, "onAdClosed"));
                        onFeedAdvDismissListener.onAdvDismiss();
                    }

                    @Override
                    public void onCancel() {

                    }
                });

                // An Android view can have only one parent, and addView throws
                // IllegalStateException for a child still attached elsewhere, so the SDK view is
                // detached before it is added.
                View adView = ad.getAdView();
                //先从原父容器中移除
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
                // onAdPresent is sent as the view is added. onAdExposure follows later from
                // onAdShow.
                AdEventHandler.getInstance().sendEvent(new AdEvent(flowId, "onAdPresent"));
                flContent.addView(adView);
            }

            //广告点击
            @Override
            public void onAdClick() {
                AdEventHandler.getInstance().sendEvent(new AdEvent(flowId, "onAdClicked"));
            }

            //广告展示
            @Override
            public void onAdShow() {
                // Logs the container's measured height in dp and in pixels.
                Log.d("TTFeedOnAdShow: ", UIUtils.px2dip(flContent.getContext(), flContent.getMeasuredHeight()) + "=========" + flContent.getMeasuredHeight());
                AdEventHandler.getInstance().sendEvent(new AdEvent(flowId, "onAdExposure"));
                // Feed completion is tied to exposure, not loading, unlike the videos, where it
                // follows the cached callback.
                onTTAdvCompleteListener.onAdvComplete();
            }
        });

        ad.render();
    }

    /**
     * 广告关闭的监听
     */
    public interface OnFeedAdvDismissListener {
        /**
         * Called after the user picks a dislike reason and the container has been hidden.
         */
        void onAdvDismiss();
    }

    /**
     * 加载横幅广告
     *
     * @param mActivity
     * @param bannerId
     */
    public void loadTTBannerAd(final Activity mActivity, String bannerId, final FrameLayout flContent) {
        // A banner load records only the id. It sets no completion listener, and none is called
        // for banners.
        this.bannerId = bannerId;
        TTAdNative ttAdNative = TTAdSdk.getAdManager().createAdNative(mActivity);
        // The accepted width is the full display width in pixels, for example 1080, and the height
        // is 65 dp converted by UIUtils.dp2px.
        AdSlot adSlot = new AdSlot.Builder().setCodeId(bannerId)
                .setImageAcceptedSize(mActivity.getWindowManager().getDefaultDisplay().getWidth(), UIUtils.dp2px(mActivity, 65))
                .build();
        // The container is cleared before the request, as for feed ads.
        flContent.removeAllViews();
        ttAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                AdEventHandler.getInstance().sendEvent(new AdErrorEvent(bannerId, code, message));
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // Only the first ad of the list is used. An empty list or a null first ad ends
                // without any event.
                if (ads.size() > 0) {
                    mTTBannerAd = ads.get(0);
                    if (mTTBannerAd == null) return;
                    AdEventHandler.getInstance().sendEvent(new AdEvent(bannerId, "onAdLoaded"));
                    showBannerExpressView(mTTBannerAd, mActivity, flContent, bannerId);
                }
            }
        });
    }

    /**
     * 显示横幅广告
     *
     * @param ad
     * @param bannerId the id of the load that got this ad, not the field that a later load overwrites
     */
    private void showBannerExpressView(final TTNativeExpressAd ad, final Activity activity, final FrameLayout flContent, final String bannerId) {

        // Render results and interactions share this one listener, which is attached before
        // ad.render() at the end.
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                Log.d("TTBannerClick ", "===lalalallalala======bannerId:" + bannerId);
                AdEventHandler.getInstance().sendEvent(new AdEvent(bannerId, "onAdClicked"));
            }

            @Override
            public void onAdShow(View view, int type) {
                AdEventHandler.getInstance().sendEvent(new AdEvent(bannerId, "onAdExposure"));
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                AdEventHandler.getInstance().sendEvent(new AdErrorEvent(bannerId, code, msg));
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {

                ad.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
                    @Override
                    public void onShow() {
                    }

                    @Override
                    public void onSelected(int position, String value, boolean enforce) {
                        // Dismiss reports onAdClosed before clearing the container, the reverse of
                        // the feed order. It notifies the onFeedAdvDismissListener field, which
                        // belongs to the latest loadTTFeedAd call, only when one has been set.
                        AdEventHandler.getInstance().sendEvent(new AdEvent(bannerId, "onAdClosed"));
                        flContent.removeAllViews();
                        flContent.setVisibility(View.GONE);
                        if (onFeedAdvDismissListener != null) {
                            onFeedAdvDismissListener.onAdvDismiss();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                View adView = ad.getExpressAdView();
                // onAdPresent is sent as the view is added. Exposure follows from onAdShow.
                AdEventHandler.getInstance().sendEvent(new AdEvent(bannerId, "onAdPresent"));
                flContent.addView(adView);
            }
        });
        ad.render();
    }

    /**
     * 广告完成的回调
     */
    public interface OnTTAdvCompleteListener {
        /**
         * Called from the video cached callbacks whether or not the ad was ready, and from a feed
         * ad's onAdShow.
         */
        void onAdvComplete();
    }
}
