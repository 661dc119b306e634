/*
 * Attaches two Flutter plug-ins to one engine and a host activity, plays Dart's side of their
 * method and event channels, and then drives the activities, dialogs and platform views they open
 * as a user would. run calls startDevice first, which sets app, the service endpoints and device
 * facts, and then builds the host, engine and shared binding. app, host and dart are set there
 * before any helper reads them. Each call alternates idling the main looper with real 10 ms sleeps
 * until a reply arrives or the wait ends; screens are then picked up from the started-activity
 * queue and driven to the end of their lifecycle.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import ai.dordevik.anurasdk.network.DeepAffexDataSpec;
import ai.dordevik.devicestub.FrontCamera;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ai.ai_anura_android.AiAnuraAndroidPlugin;
import com.ai.ai_anura_android.page.AnuraMeasurementActivity;
import com.ws.face_diagnostic_android.FaceDiagnosticAndroidPlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import standin.AnalysisServiceStandIn;
import standin.PlatformHttpURLConnection;

/**
 * The host's part of a Flutter app that loads both plug-ins: it attaches them to an engine and an
 * activity, plays Dart's side of their channels, and drives what they start as a user would.
 * Run with: mvn -q test -Dtest=PluginHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHostExample {
    /**
     * Sentinel that differs from every possible reply, null included, so call can tell "no reply
     * yet" apart from a null reply.
     */
    private static final Object UNANSWERED = new Object();

    private Application app;
    private Activity host;
    private DartExecutor dart;

    @Test
    public void run() throws Exception {
        // The service is closed after both runs, even if one of them throws.
        try (AnalysisServiceStandIn service = AnalysisServiceStandIn.start()) {
            startDevice(service);
            host = Robolectric.buildActivity(Activity.class).setup().get();
            FlutterEngine engine = new FlutterEngine(app);
            dart = engine.getDartExecutor();
            PlatformViewRegistry views = new PlatformViewRegistry();
            // One binding serves both plug-ins, so they share the executor and the view registry
            // that runFaceDiagnostic later reads factories from.
            FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(app, dart, views);
            AiAnuraAndroidPlugin anura = new AiAnuraAndroidPlugin();
            FaceDiagnosticAndroidPlugin diagnostic = new FaceDiagnosticAndroidPlugin();
            anura.onAttachedToEngine(binding);
            diagnostic.onAttachedToEngine(binding);
            anura.onAttachedToActivity(() -> host);
            diagnostic.onAttachedToActivity(() -> host);
            // Subscribed before the runs so that events sent during them are printed.
            listen("ai_anura_android_event");
            listen("flutter_gromore_ads_event");

            runAiAnura();
            runFaceDiagnostic(views);
        }
    }

    /** The stand-ins this machine needs, and the device facts that a phone would have. */
    private void startDevice(AnalysisServiceStandIn service) {
        app = RuntimeEnvironment.getApplication();
        // These static endpoints must be set before any plug-in call reads them.
        DeepAffexDataSpec.REST_SERVER = service.restUrl();
        DeepAffexDataSpec.WS_SERVER = service.wsUrl();
        PlatformHttpURLConnection.install();
        FrontCamera.install(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f0e3c2a9b7d4e18");
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 160);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The active network reports NET_CAPABILITY_INTERNET, so a connectivity check sees an
        // internet connection.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    private void runAiAnura() {
        // The SDK is initialised before the page is started.
        call("ai_anura_android", "initAiAnuraSdk", null);

        Map<String, Object> user = new HashMap<>();
        user.put("userAge", 35);
        user.put("userSex", 1);
        user.put("userHeightInCm", 178);
        user.put("userWeightInKg", 72);
        user.put("isDiabetes", "0");
        user.put("isSmoking", 0);
        user.put("bloodPressureMedication", 0);
        call("ai_anura_android", "startAiAnuraPage", user);
        // startedActivity picks up the intent that startAiAnuraPage queued and launches it.
        measure(startedActivity(AnuraMeasurementActivity.class));

        // Once more with a harmless mistake: the age as text keeps the questionnaire's default.
        user.put("userAge", "35");
        System.out.println("(userAge sent as text: the screen keeps the questionnaire's default age)");
        call("ai_anura_android", "startAiAnuraPage", user);
        // This second screen is not measured; it is only closed with back.
        ActivityController<AnuraMeasurementActivity> screen = startedActivity(AnuraMeasurementActivity.class);
        pressBack(screen);
    }

    /** Waits for the prompts, the countdown, the measurement and the service's answer, then presses back. */
    private void measure(ActivityController<AnuraMeasurementActivity> screen) {
        AnuraMeasurementActivity activity = screen.get();
        TextView prompt = activity.findViewById(ai.dordevik.anurasdk.R.id.label_measurement_prompt);
        TextView countdown = activity.findViewById(ai.dordevik.anurasdk.R.id.label_countdown);
        String cancelled = activity.getString(com.ai.ai_anura_android.R.string.MEASUREMENT_CANCELED);
        String shown = null;
        // Bounded at 3000 steps of 20 ms looper time, about one minute, and ends early once the
        // screen finishes or the prompt begins with the cancelled text.
        for (int i = 0; i < 3000 && !activity.isFinishing() && !prompt.getText().toString().startsWith(cancelled); i++) {
            // Real time passes here for work off the main looper, such as the frame thread that
            // ShadowCaptureSessionStandIn starts.
            sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // For example, a prompt "Hold still" with countdown "3" gives "Hold still [3]"; an
            // empty countdown adds nothing.
            String now = prompt.getText() + (countdown.getText().length() > 0 ? " [" + countdown.getText() + "]" : "");
            if (!now.equals(shown)) {
                // A line is printed only when the text changes; newlines are flattened so each
                // state stays on one output line.
                System.out.println("screen: " + (now.isEmpty() ? "(measuring)" : now.replace('\n', ' ')));
                shown = now;
            }
        }
        pressBack(screen);
    }

    private void pressBack(ActivityController<AnuraMeasurementActivity> screen) {
        // Back is pressed only if the screen is still open; either way the controller is then
        // taken through pause, stop and destroy.
        if (!screen.get().isFinishing()) {
            System.out.println("user presses back");
            screen.get().findViewById(com.ai.ai_anura_android.R.id.backButton).performClick();
            idle();
        }
        screen.pause().stop().destroy();
    }

    private void runFaceDiagnostic(PlatformViewRegistry views) {
        String channel = "face_diagnostic_android";
        call(channel, "getPlatformVersion", null);
        call(channel, "getAndroidDeviceInfo", null);
        call(channel, "getOAID", null);
        call(channel, "getOAID", null);
        call(channel, "initAd", Map.of("appId", "5001121"));
        call(channel, "showSplashAd", Map.of("splashId", "887001", "floorId", "887002"));
        // startedActivity loads the intent's actual class; Activity here only sets the static
        // type.
        ActivityController<Activity> splash = startedActivity(Activity.class);
        ViewGroup content = splash.get().findViewById(com.ws.face_diagnostic_android.R.id.fl_content);
        System.out.println("splash shows: " + describe(content));
        // Advances the looper clock six seconds, so the splash's delayed main-looper work runs
        // before the screen is destroyed.
        idleFor(Duration.ofSeconds(6));
        splash.pause().stop().destroy();

        call(channel, "loadInterstitialAd", Map.of("interstitialId", "902001"));
        // a loaded ad is shown without a reply (only a show that loads first answers)
        call(channel, "showInterstitialAd", Map.of("interstitialId", "902001"), Duration.ofSeconds(1));
        // Sixteen seconds of looper time for the ad to show; closeDialog then dismisses it if it
        // is still showing.
        idleFor(Duration.ofSeconds(16));
        closeDialog();
        call(channel, "loadRewardAd", Map.of("rewardId", "903001"));
        call(channel, "showRewardAd", Map.of("rewardId", "903001"), Duration.ofSeconds(1));
        idleFor(Duration.ofSeconds(16));
        closeDialog();
        // Given call's mapping, a null reply prints as "not implemented".
        call(channel, "noSuchMethod", null);

        // The factories are looked up in the registry shared through the binding; 1 and 2 are the
        // view ids.
        PlatformView feed = views.getFactory("flutter_gromore_ads_feed").create(host, 1, Map.of("posId", "904001"));
        PlatformView banner = views.getFactory("flutter_gromore_ads_banner").create(host, 2, Map.of("posId", "905001"));
        // Posted work of the new views runs before they are attached to a layout, and again once
        // the layout is the host's content.
        idle();
        LinearLayout page = new LinearLayout(host);
        page.addView(feed.getView());
        page.addView(banner.getView());
        host.setContentView(page);
        idle();
        System.out.println("feed view shows: " + describe(feed.getView()));
        System.out.println("banner view shows: " + describe(banner.getView()));
        System.out.println("user taps the feed ad");
        ((ViewGroup) feed.getView()).getChildAt(0).performClick();
        idle();
    }

    private void listen(String channel) {
        dart.setDartListener(channel, event -> System.out.println("event on " + channel + ": " + event));
        // Sending "listen" subscribes to the event channel as Dart does; the reply is ignored.
        dart.sendFromDart(channel, new MethodCall("listen", null), reply -> { });
    }

    /** Sends a method call as Dart does and prints the reply once it comes. */
    private void call(String channel, String method, Object arguments) {
        // Default wait of 30 seconds.
        call(channel, method, arguments, Duration.ofSeconds(30));
    }

    private void call(String channel, String method, Object arguments, Duration wait) {
        System.out.println("call " + channel + "." + method + (arguments == null ? "" : " " + arguments));
        AtomicReference<Object> reply = new AtomicReference<>(UNANSWERED);
        dart.sendFromDart(channel, new MethodCall(method, arguments), reply::set);
        // The loop runs wait/10 times; for example, a one-second wait gives 100 rounds of idling
        // plus a 10 ms sleep, and it stops as soon as a reply is set.
        for (long i = 0; i < wait.toMillis() / 10 && reply.get() == UNANSWERED; i++) {
            idle();
            sleep(10);
        }
        Object answer = reply.get();
        // Three outcomes: no reply within the wait, a null reply, or the reply value itself.
        System.out.println("  reply: " + (answer == UNANSWERED ? "(none)" : answer == null ? "not implemented" : answer));
    }

    /** Launches the activity that the last call started, as the system would. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> ActivityController<T> startedActivity(Class<T> expected) {
        // The application's queue is checked before the host's; if neither has an intent, the next
        // line throws, so the last call must have started an activity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(host).getNextStartedActivity();
        }
        System.out.println("started: " + intent.getComponent().getShortClassName());
        try {
            // The class is loaded by the name in the intent; the cast to T is unchecked and is
            // never compared with expected.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup takes the activity through to resumed and visible before the looper is idled.
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            idle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void closeDialog() {
        // The latest dialog may already be closed, so it is dismissed only while showing.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            System.out.println("user closes the ad");
            ShadowDialog.getLatestDialog().dismiss();
            idle();
        }
    }

    private static String describe(View view) {
        // Any TextView, buttons included, is rendered as its quoted text; a group is rendered as
        // its class name with its children in brackets, for example LinearLayout ["Ad",
        // ImageView].
        if (view instanceof TextView) {
            return "\"" + ((TextView) view).getText() + "\"";
        }
        StringBuilder text = new StringBuilder(view.getClass().getSimpleName());
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
            text.append(" [");
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(i == 0 ? "" : ", ").append(describe(((ViewGroup) view).getChildAt(i)));
            }
            text.append("]");
        }
        return text.toString();
    }

    private static void idle() {
        // Runs the tasks that are due now without moving the clock, whereas idleFor advances it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so later code can see it; the callers' loops keep
            // running.
            Thread.currentThread().interrupt();
        }
    }
}
