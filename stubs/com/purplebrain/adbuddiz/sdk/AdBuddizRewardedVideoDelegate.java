// Stand-in for the ad SDK's rewarded video delegate, told what happens to the videos.
package com.purplebrain.adbuddiz.sdk;

public interface AdBuddizRewardedVideoDelegate {
    void didComplete();

    void didFail(AdBuddizRewardedVideoError error);

    void didFetch();

    void didNotComplete();
}
