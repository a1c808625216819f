// Stand-in for the kit module's PlatformXUA: the user agent that web pages and requests carry.
package com.taptap.sdk.kit.internal.utils

import android.os.Build

object PlatformXUA {
    private const val SDK_VERSION = "4.6.3"
    private val platforms = LinkedHashMap<String, String>()
    private var sdkArtifact = "Android"

    /** An engine or platform and its version, such as Unity 2022.3. */
    @Synchronized
    fun addUA(platform: String, version: String) {
        platforms[platform] = version
    }

    @Synchronized
    fun setSDKArtifact(value: String) {
        sdkArtifact = value
    }

    @Synchronized
    fun getTrackUA(): String = buildString {
        append("TapSDK-Android/$SDK_VERSION (Android ${Build.VERSION.RELEASE})")
        platforms.forEach { (platform, version) -> append(" $platform/$version") }
        append(" SDKArtifact/$sdkArtifact")
    }
}
