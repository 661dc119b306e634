/*
 * Attaches the plug-in to a FlutterEngine's DartExecutor and a Robolectric activity, calls the
 * "face_diagnostic_android" channel as Dart would, and gathers every map sent on the event channel
 * into events. The device tests read the answers to device info and id calls, including an id that
 * must survive a new plug-in instance. The ad tests start the ads SDK through initAd, then drive
 * splash, interstitial, reward, feed and banner ads and compare the posId:action pairs the events
 * carry. Every plug-in instance a test starts shares one PlatformViewRegistry, from which feed and
 * banner views are created.
 */
package com.ws.face_diagnostic_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ws.face_diagnostic_android.page.MediationSplashActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The plug-in as a Flutter host joins it: attached to an engine and an activity, called as Dart calls. */
@RunWith(RobolectricTestRunner.class)
public class FaceDiagnosticAndroidPluginTest {
    private static final String CHANNEL = "face_diagnostic_android";
    private static final String EVENTS = "flutter_gromore_ads_event";
    /**
     * Identity sentinel for call, so a null reply counts as an answer.
     */
    private static final Object UNANSWERED = new Object();

    private Activity activity;
    private DartExecutor dart;
    /**
     * One registry is passed to every plug-in the test starts; the tests look up view factories in
     * it.
     */
    private final PlatformViewRegistry registry = new PlatformViewRegistry();
    private final List<Map<String, Object>> events = new ArrayList<>();

    @Before
    @SuppressWarnings("unchecked")
    public void attach() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        dart = new FlutterEngine(activity).getDartExecutor();
        startPlugin();
        // The listener is in place before listen is sent, so no event is lost; each event arrives
        // as a map.
        dart.setDartListener(EVENTS, event -> events.add((Map<String, Object>) event));
        dart.sendFromDart(EVENTS, new MethodCall("listen", null), reply -> { });
    }

    /** A new plug-in instance, as after an app restart. */
    private void startPlugin() {
        FaceDiagnosticAndroidPlugin plugin = new FaceDiagnosticAndroidPlugin();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(
                RuntimeEnvironment.getApplication(), dart, registry));
        // A lambda returning the test's activity serves as the activity binding.
        plugin.onAttachedToActivity(() -> activity);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends the call as Dart does and waits for the reply (a one-item list on success). */
    private Object call(String method, Object arguments) {
        AtomicReference<Object> reply = new AtomicReference<>(UNANSWERED);
        dart.sendFromDart(CHANNEL, new MethodCall(method, arguments), reply::set);
        // Up to 500 rounds, each idling and parking 10 ms, about 5 s in all; only the sentinel
        // keeps the loop going.
        for (int i = 0; i < 500 && reply.get() == UNANSWERED; i++) {
            idle();
            LockSupport.parkNanos(10_000_000);
        }
        return reply.get();
    }

    /**
     * The reply is dropped, and one idle runs the work the call posted.
     */
    private void send(String method, Object arguments) {
        dart.sendFromDart(CHANNEL, new MethodCall(method, arguments), reply -> { });
        idle();
    }

    /** initAd on a fresh start of the ads SDK (the holder starts it once per process). */
    private Object initAd(String appId) throws Exception {
        // Clears the private static sInit flag by reflection, so the holder starts the SDK afresh
        // in this call.
        Field started = TTAdManagerHolder.class.getDeclaredField("sInit");
        started.setAccessible(true);
        started.setBoolean(null, false);
        return call("initAd", Collections.singletonMap("appId", appId));
    }

    /**
     * Each event becomes posId:action, for example "887:onAdLoaded"; errCode and errMsg are left
     * out.
     */
    private List<String> actions() {
        return events.stream().map(e -> e.get("posId") + ":" + e.get("action")).collect(Collectors.toList());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void answersPlatformVersionDeviceInfoAndUnknownMethods() {
        // Screen brightness is set to 128, so the device info should report it as the string
        // "128".
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        assertEquals(List.of("Android " + Build.VERSION.RELEASE), call("getPlatformVersion", null));

        // The answer is a one-item list holding a map of strings.
        Map<String, String> info = ((List<Map<String, String>>) call("getAndroidDeviceInfo", null)).get(0);
        assertEquals("0", info.get("OS"));
        assertEquals("com.ai.ai_anura_android", info.get("bundleId"));
        assertEquals("ai_anura_android", info.get("appName"));
        assertEquals(Build.BRAND, info.get("deviceBrand"));
        assertEquals("", info.get("androidId"));
        assertEquals("128", info.get("brightness"));
        assertEquals("2.0*2.9375", info.get("dpi")); // 320 by 470 px at 160 dpi, in inches

        // An unknown method gets a null reply, which call returns unchanged.
        assertNull(call("noSuchMethod", null));
    }

    @Test
    public void deviceIdFallsBackToAndroidIdAndIsKeptAcrossRestarts() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals(List.of("9774d56d682e549c"), call("getOAID", null));
        // A second call answers the same id.
        assertEquals(List.of("9774d56d682e549c"), call("getOAID", null));

        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "other");
        // After ANDROID_ID changes and a new plug-in starts, the first id is still answered, so
        // the id is kept rather than read again.
        startPlugin();
        assertEquals(List.of("9774d56d682e549c"), call("getOAID", null));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void deviceIdFallsBackToUuidWithoutAndroidId() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        String id = ((List<String>) call("getOAID", null)).get(0);
        // Throws if the answer is not in UUID form.
        UUID.fromString(id);

        startPlugin();
        // After a restart the same UUID comes back.
        assertEquals(List.of(id), call("getOAID", null));
    }

    @Test
    public void initAdAnswersWhetherTheSdkStarted() throws Exception {
        assertEquals(List.of(true), initAd("5001121"));
        // initAd(null) also clears the flag, so a missing appId is tried on a fresh start and
        // answered false.
        assertEquals(List.of(false), initAd(null));
        // a retry after the failed start starts it, and a later call is answered at once
        assertEquals(List.of(true), call("initAd", Map.of("appId", "5001121")));
        assertEquals(List.of(true), call("initAd", Map.of("appId", "5001121")));
    }

    @Test
    public void splashAdShowsInItsActivityAndSkipEndsIt() throws Exception {
        initAd("5001121");
        assertEquals(List.of(true), call("showSplashAd", Map.of("splashId", "887", "floorId", "888")));
        // The splash intent is taken from the application's started activities, not the host's.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<MediationSplashActivity> controller =
                Robolectric.buildActivity(MediationSplashActivity.class, intent).setup();
        MediationSplashActivity splash = controller.get();

        ViewGroup content = splash.findViewById(R.id.fl_content);
        // The ad view is fl_content's first child; its own first child shows "Ad", and its second
        // is the skip button clicked below.
        ViewGroup splashView = (ViewGroup) content.getChildAt(0);
        assertEquals("Ad", ((TextView) splashView.getChildAt(0)).getText().toString());
        assertEquals(List.of("887:onAdLoaded", "887:onAdExposure"), actions());
        controller.pause().resume(); // to the background and back: the ad is still showing

        splashView.getChildAt(1).performClick(); // Skip
        assertTrue(splash.isFinishing());
        // Skip finishes the activity; after pause, the list ends with skip and then closed.
        controller.pause();
        assertEquals(List.of("887:onAdLoaded", "887:onAdExposure", "887:onAdSkip", "887:onAdClosed"), actions());
    }

    @Test
    public void interstitialLoadsThenPlaysToTheEnd() throws Exception {
        initAd("5001121");
        assertEquals(List.of(true), call("loadInterstitialAd", Map.of("interstitialId", "902")));
        send("showInterstitialAd", Map.of("interstitialId", "902"));
        // Moves the looper clock 15 s so the interstitial plays to its end before its dialog is
        // dismissed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        ShadowDialog.getLatestDialog().dismiss();
        idle();

        assertEquals(List.of("902:onAdLoaded", "902:onAdPresent", "902:onAdExposure", "902:onAdComplete",
                "902:onAdClosed"), actions());
    }

    @Test
    public void rewardShowLoadsFirstAndClosingEarlySkips() throws Exception {
        initAd("5001121");
        // showRewardAd loads by itself: onAdPresent comes before onAdLoaded and again after it,
        // and dismissing the dialog early gives skip and then close.
        assertEquals(List.of(true), call("showRewardAd", Map.of("rewardId", "903")));
        ShadowDialog.getLatestDialog().dismiss();
        idle();

        assertEquals(List.of("903:onAdPresent", "903:onAdLoaded", "903:onAdPresent", "903:onAdExposure",
                "903:onAdSkip", "903:onAdClosed"), actions());
    }

    @Test
    public void feedAndBannerViewsShowTheAd() throws Exception {
        initAd("5001121");
        // Factories are found by view type and given the posId as creation arguments.
        PlatformView feed = registry.getFactory("flutter_gromore_ads_feed").create(activity, 1, Map.of("posId", "904"));
        PlatformView banner = registry.getFactory("flutter_gromore_ads_banner").create(activity, 2, Map.of("posId", "905"));
        idle();
        LinearLayout page = new LinearLayout(activity);
        page.addView(feed.getView());
        page.addView(banner.getView());
        // Both views sit in the activity's content before they are clicked.
        activity.setContentView(page);

        View feedAd = ((ViewGroup) feed.getView()).getChildAt(0);
        assertEquals("Ad", ((TextView) feedAd).getText().toString());
        feedAd.performClick();
        ((ViewGroup) banner.getView()).getChildAt(0).performLongClick();
        AlertDialog dislike = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dislike).clickOnItem(0);

        // The first event holds only posId and action, nothing more.
        assertEquals(Map.of("posId", "904", "action", "onAdLoaded"), events.get(0));
        assertEquals(List.of("904:onAdLoaded", "905:onAdLoaded", "904:onAdPresent", "905:onAdPresent",
                "904:onAdExposure", "905:onAdExposure", "904:onAdClicked", "905:onAdClosed"), actions());
        assertEquals(View.GONE, banner.getView().getVisibility());
    }

    @Test
    public void eachFeedAndBannerReportsItsOwnPlacement() throws Exception {
        initAd("5001121");
        PlatformView feed = registry.getFactory("flutter_gromore_ads_feed").create(activity, 1, Map.of("posId", "904"));
        // A second feed, 906, and a second banner, 907, are also created, so each click must be
        // reported under its own placement.
        registry.getFactory("flutter_gromore_ads_feed").create(activity, 2, Map.of("posId", "906"));
        PlatformView banner = registry.getFactory("flutter_gromore_ads_banner").create(activity, 3, Map.of("posId", "905"));
        registry.getFactory("flutter_gromore_ads_banner").create(activity, 4, Map.of("posId", "907"));
        idle();
        // The load events are cleared, so only the two clicks are compared.
        events.clear();

        ((ViewGroup) feed.getView()).getChildAt(0).performClick();
        ((ViewGroup) banner.getView()).getChildAt(0).performClick();

        assertEquals(List.of("904:onAdClicked", "905:onAdClicked"), actions());
    }

    @Test
    public void loadWithoutCodeIdSendsAnErrorEvent() throws Exception {
        initAd("5001121");
        // A banner created with no posId at all.
        registry.getFactory("flutter_gromore_ads_banner").create(activity, 3, new HashMap<String, Object>());
        idle();

        Map<String, Object> error = new HashMap<>();
        // The error event keeps posId as null and adds code 4002 and its message.
        error.put("posId", null);
        error.put("action", "onAdError");
        error.put("errCode", 4002);
        error.put("errMsg", "the code id is missing");
        assertEquals(List.of(error), events);
    }
}
