// Stand-in for the ad SDK's log levels: Info logs everything, Error only failures, Silent nothing.
package com.purplebrain.adbuddiz.sdk;

public enum AdBuddizLogLevel {
    Info, Error, Silent
}
