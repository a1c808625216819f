package com.taptap.sdk.core

/**
 * A module's options. toString() gives them as JSON, the form in which TapTapSdk.init takes them.
 */
interface TapTapSdkBaseOptions
