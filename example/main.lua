-- An app's main.lua: loads the plug-in, prints every event, and shows the ad and the video once ready.
local ads = require "plugin.adbuddiz"

local function onEvent(event)
    print(event.name, event.value, event.detail)
    if event.value == "didCacheAd" and ads.isReadyToShowAd("menu") then
        ads.showAd("menu")
    elseif event.value == "didFetch" and ads.RewardedVideo_isReadyToShow() then
        ads.RewardedVideo_show()
    end
end
Runtime:addEventListener("AdBuddizEvent", onEvent)
Runtime:addEventListener("AdBuddizRewardedVideoEvent", onEvent)

ads.setLogLevel("Info")
ads.setAndroidPublisherKey("TEST_PUBLISHER_KEY")
ads.setIOSPublisherKey("TEST_PUBLISHER_KEY")
ads.setTestModeActive()
ads.RewardedVideo_setUserId("player1")
ads.cacheAds()
ads.RewardedVideo_fetch()
ads.toast("AdBuddiz example")
