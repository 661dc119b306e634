/*
 * Flutter platform view that shows a banner ad. The ad loads from its constructor into a
 * FrameLayout, and Flutter shows that FrameLayout.
 */
package com.ws.face_diagnostic_android.page;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

class AdBannerView implements PlatformView {

    private final int id;
    private Activity activity;
    private final FrameLayout frameLayout;
    private final String TAG = "AdBannerView";

    @SuppressWarnings("unchecked")
    AdBannerView(Context context, Activity activity, int id, Map<String, Object> params) {
        this.id = id;
        this.activity = activity;

        frameLayout = new FrameLayout(context);
        // Wrapping the creation params in a MethodCall lets argument() read the posId key. posId
        // is null when the key is absent.
        MethodCall call = new MethodCall(TAG, params);
        String posId = call.argument("posId");

        // The load runs at creation, so each new platform view requests its own banner into this
        // container.
        TTAdvManager.getInstance().loadTTBannerAd(activity, posId, frameLayout);
    }

    @Override
    public View getView() {
        return frameLayout;
    }

    @Override
    public void dispose() {
        // Only the container's children are removed; the ad manager gets no call when the view is
        // disposed.
        frameLayout.removeAllViews();
    }

}
