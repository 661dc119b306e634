/*
 * Creates banner platform views for Flutter. Creation args are decoded with the standard codec and
 * handed to AdBannerView, together with the activity given at construction. Only the banner view
 * type name yields a view.
 */
package com.ws.face_diagnostic_android.page;

import android.app.Activity;
import android.content.Context;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class NativeBannerViewFactory extends PlatformViewFactory {

    private final String viewName;
    private Activity activity;

    /**
     * @param viewName 平台视图类型名称
     */
    public NativeBannerViewFactory(String viewName, Activity activity) {
        // The standard codec turns Flutter's creation params into Java objects, which create then
        // casts to a map.
        super(StandardMessageCodec.INSTANCE);
        this.viewName = viewName;
        this.activity = activity;
    }

    @Override
    public AdBannerView create(Context context, int viewId, Object args) {
        // 创建AndroidView
        Map<String, Object> params = (Map<String, Object>) args;
        // Any other registered name returns null, so the factory only works when registered under
        // this view type.
        if (this.viewName.equals("flutter_gromore_ads_banner")) {
            return new AdBannerView(context, this.activity, viewId, params);
        } else {
            // 默认返回
            return null;
        }
    }
}
