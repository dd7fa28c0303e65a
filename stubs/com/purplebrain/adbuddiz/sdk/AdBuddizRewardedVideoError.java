// Stand-in for the ad SDK's reasons a rewarded video failed.
package com.purplebrain.adbuddiz.sdk;

public enum AdBuddizRewardedVideoError {
    MISSING_PUBLISHER_KEY, NO_VIDEO_FETCHED
}
