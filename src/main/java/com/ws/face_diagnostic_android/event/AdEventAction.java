package com.ws.face_diagnostic_android.event;

/**
 * 事件类型
 */
public class AdEventAction {

    /**
     * 广告拉取成功
     */
    public static final String onAdLoaded = "onAdLoaded";

    /**
     * 广告拉取失败
     */
    public static final String onAdError = "onAdError";

    /**
     * 广告曝光
     */
    public static final String onAdExposure = "onAdExposure";

    /**
     * 广告展示
     */
    public static final String onAdPresent = "onAdPresent";

    /**
     * 广告被点击
     */
    public static final String onAdClicked = "onAdClicked";

    /**
     * 广告关闭
     */
    public static final String onAdClosed = "onAdClosed";

    /**
     * 广告完成
     */
    public static final String onAdComplete = "onAdComplete";

    /**
     * 广告跳过
     */
    public static final String onAdSkip = "onAdSkip";

    /**
     * 广告奖励
     */
    public static final String onAdReward = "onAdReward";
}
