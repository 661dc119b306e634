/*
 * Flutter platform view that shows a feed ad. At creation it reads posId from the creation params
 * and asks the ad manager to load the ad into a FrameLayout, which is returned as the view.
 */
package com.ws.face_diagnostic_android.page;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

public class AdFeedView implements PlatformView {

    private int viewId;
    private Activity activity;
    private MethodCall call;
    private Context context;
    private FrameLayout frameLayout;

    @SuppressWarnings("unchecked")
    AdFeedView(Context context, Activity activity, int id, Map<String, Object> params) {
        this.viewId = id;
        this.activity = activity;

        frameLayout = new FrameLayout(context);
        // The MethodCall only serves to read creation params by key. The name passed in is just a
        // label.
        this.call = new MethodCall("AdFeedView", params);
        String posId = call.argument("posId");
        Log.d("zzzz", "AdFeedViewPosId" + posId);
        // Loading starts in the constructor. The completion and dismissal listeners do nothing
        // here, so the view keeps showing whatever the manager put into the container.
        TTAdvManager.getInstance().loadTTFeedAd(activity, posId, frameLayout, new TTAdvManager.OnTTAdvCompleteListener() {
            @Override
            public void onAdvComplete() {

            }
        }, new TTAdvManager.OnFeedAdvDismissListener() {
            @Override
            public void onAdvDismiss() {

            }
        });
    }

    @Override
    public View getView() {
        return frameLayout;
    }

    @Override
    public void dispose() {
        // Dispose removes the ad's views from the container and nothing more.
        frameLayout.removeAllViews();
    }

}
