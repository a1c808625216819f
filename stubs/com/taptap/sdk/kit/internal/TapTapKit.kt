// Stand-in for the kit module's TapTapKit: the application context that TapTapSdk.init keeps.
package com.taptap.sdk.kit.internal

import android.content.Context

object TapTapKit {
    lateinit var context: Context

    /** Selects the test (RND) hosts instead of the production ones. */
    var isRND = false
}
