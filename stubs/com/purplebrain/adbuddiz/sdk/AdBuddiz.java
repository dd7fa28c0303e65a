// Stand-in for the ad SDK, a service not rebuilt here: no network, state in memory. A cached ad or
// fetched video is shown once in a plain dialog over the activity.
package com.purplebrain.adbuddiz.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class AdBuddiz {
    private static final String TAG = "AdBuddiz";
    private static AdBuddizLogLevel logLevel = AdBuddizLogLevel.Info;
    private static String publisherKey;
    private static boolean testMode;
    private static boolean adReady;
    private static AdBuddizDelegate delegate;

    private static void log(AdBuddizLogLevel level, String message) {
        if (level.compareTo(logLevel) >= 0) {
            Log.println(level == AdBuddizLogLevel.Info ? Log.INFO : Log.ERROR, TAG, message);
        }
    }

    private static boolean missingKey() {
        boolean missing = publisherKey == null || publisherKey.isEmpty();
        if (missing) {
            log(AdBuddizLogLevel.Error, "missing publisher key");
        }
        return missing;
    }

    private static Dialog dialog(Activity activity, String text, View.OnClickListener onClick) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setOnClickListener(onClick);
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(view);
        return dialog;
    }

    public static void setPublisherKey(String key) {
        publisherKey = key;
        log(AdBuddizLogLevel.Info, "publisher key " + key);
    }

    public static void setTestModeActive() {
        testMode = true;
        log(AdBuddizLogLevel.Info, "test mode");
    }

    public static void setLogLevel(AdBuddizLogLevel level) {
        logLevel = level;
    }

    public static void setDelegate(AdBuddizDelegate adDelegate) {
        delegate = adDelegate;
    }

    public static void cacheAds(Activity activity) {
        if (missingKey()) {
            return;
        }
        adReady = true;
        log(AdBuddizLogLevel.Info, "ad cached");
        delegate.didCacheAd();
    }

    public static boolean isReadyToShowAd(Activity activity) {
        return adReady;
    }

    public static boolean isReadyToShowAd(Activity activity, String placement) {
        return adReady;
    }

    public static void showAd(Activity activity) {
        showAd(activity, null);
    }

    public static void showAd(Activity activity, String placement) {
        if (missingKey()) {
            delegate.didFailToShowAd(AdBuddizError.MISSING_PUBLISHER_KEY);
        } else if (!adReady) {
            log(AdBuddizLogLevel.Error, "no ad cached");
            delegate.didFailToShowAd(AdBuddizError.NO_AD_CACHED);
        } else {
            adReady = false;
            String text = (testMode ? "Test ad" : "Ad") + (placement == null ? "" : " " + placement);
            Dialog dialog = dialog(activity, text, v -> delegate.didClick());
            dialog.setOnDismissListener(d -> delegate.didHideAd());
            dialog.show();
            log(AdBuddizLogLevel.Info, "ad shown");
            delegate.didShowAd();
        }
    }

    public static class RewardedVideo {
        private static final long DURATION_MS = 5000;
        private static String userId;
        private static boolean videoReady;
        private static AdBuddizRewardedVideoDelegate delegate;

        public static void setDelegate(AdBuddizRewardedVideoDelegate videoDelegate) {
            delegate = videoDelegate;
        }

        public static void setUserId(String user) {
            userId = user;
        }

        public static void fetch(Activity activity) {
            if (missingKey()) {
                delegate.didFail(AdBuddizRewardedVideoError.MISSING_PUBLISHER_KEY);
                return;
            }
            videoReady = true;
            log(AdBuddizLogLevel.Info, "video fetched");
            delegate.didFetch();
        }

        public static boolean isReadyToShow(Activity activity) {
            return videoReady;
        }

        public static void show(Activity activity) {
            if (missingKey()) {
                delegate.didFail(AdBuddizRewardedVideoError.MISSING_PUBLISHER_KEY);
                return;
            }
            if (!videoReady) {
                log(AdBuddizLogLevel.Error, "no video fetched");
                delegate.didFail(AdBuddizRewardedVideoError.NO_VIDEO_FETCHED);
                return;
            }
            videoReady = false;
            final Dialog dialog = dialog(activity, testMode ? "Test video" : "Video", null);
            final Handler handler = new Handler(Looper.getMainLooper());
            final Runnable complete = () -> {
                dialog.setOnDismissListener(null);
                dialog.dismiss();
                log(AdBuddizLogLevel.Info, "video complete, reward goes to user " + userId);
                delegate.didComplete();
            };
            dialog.setOnDismissListener(d -> {
                handler.removeCallbacks(complete);
                delegate.didNotComplete();
            });
            dialog.show();
            log(AdBuddizLogLevel.Info, "video shown");
            handler.postDelayed(complete, DURATION_MS);
        }
    }
}
