/*
 * Creates feed ad platform views for Flutter. Args decoded by the standard codec go to AdFeedView,
 * along with the activity given at construction. Only the feed view type name yields a view.
 */
package com.ws.face_diagnostic_android.page;

import android.app.Activity;
import android.content.Context;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class NativeViewFactory extends PlatformViewFactory {
    private final String viewName;
    private Activity activity;

    /**
     * @param viewName 平台视图类型名称
     */
    public NativeViewFactory(String viewName, Activity activity) {
        // Creation params are decoded with the standard codec, which gives the map that create
        // casts.
        super(StandardMessageCodec.INSTANCE);
        this.viewName = viewName;
        this.activity = activity;
    }

    @Override
    public AdFeedView create(Context context, int viewId, Object args) {
        // 创建AndroidView
        Map<String, Object> params = (Map<String, Object>) args;
        // For any other view type name this returns null, and no feed view is built.
        if (this.viewName.equals("flutter_gromore_ads_feed")) {
            return new AdFeedView(context, this.activity, viewId, params);
        } else {
            // 默认返回
            return null;
        }
    }
}
