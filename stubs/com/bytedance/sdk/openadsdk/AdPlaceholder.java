/*
 * Stand-in for the ads SDK (com.bytedance.sdk.openadsdk) with its mediation layer (not served by any registry):
 * only the members that com.ws.face_diagnostic_android uses, written from those callers. It serves
 * placeholder ads: init needs an app id, a load needs a code id, and show, render, click and close
 * reach the listeners as a user's actions on the placeholder would.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** What the placeholder ads show and how a user acts on them. */
final class AdPlaceholder {
    /** How long a video ad plays, and how long a splash ad counts down, in ms. */
    static final long VIDEO_MS = 15_000;
    static final long SPLASH_MS = 5_000;

    private AdPlaceholder() {
    }

    /** The ad's view: a solid shape with the word "Ad", of the given size in px. */
    static TextView view(Context context, int width, int height) {
        TextView view = new TextView(context);
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xFF607D8B);
        view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        return view;
    }

    /** Runs on the main thread after the current work, as the SDK's answers come. */
    static void post(Runnable runnable, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMs);
    }

    static void cancel(Runnable runnable) {
        new Handler(Looper.getMainLooper()).removeCallbacks(runnable);
    }

    /** Calls onShow once, when the view first reaches a window (the user sees the ad). */
    static void onFirstAttach(View view, Runnable onShow) {
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                onShow.run();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    /** The "not interested" dialog: picking a reason is the user's dislike, backing out cancels. */
    static void dislike(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
        String[] reasons = {"Not interested", "Seen too often"};
        new AlertDialog.Builder(activity)
                .setItems(reasons, (dialog, which) -> callback.onSelected(which, reasons[which], false))
                .setOnCancelListener(dialog -> callback.onCancel())
                .show();
        callback.onShow();
    }

    /** What a user does with a video ad. */
    interface VideoListener {
        void onShow();

        void onClick();

        void onComplete();

        /** The user closed the video, before or after it completed. */
        void onClose(boolean completed);
    }

    /** Plays a video ad full screen: it completes after VIDEO_MS, a tap is a click, back closes it. */
    static void playVideo(Activity activity, VideoListener listener) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        View view = view(activity, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setOnClickListener(v -> listener.onClick());
        dialog.setContentView(view);
        boolean[] completed = {false};
        Runnable complete = () -> {
            completed[0] = true;
            listener.onComplete();
        };
        dialog.setOnShowListener(d -> {
            listener.onShow();
            post(complete, VIDEO_MS);
        });
        dialog.setOnDismissListener(d -> {
            cancel(complete);
            listener.onClose(completed[0]);
        });
        dialog.show();
    }
}
