// Stand-in for the kit module's TapLocalizeUtil: string resources in the game's chosen language.
package com.taptap.sdk.kit.internal.utils.localize

import android.content.res.Configuration
import com.taptap.sdk.kit.internal.TapTapKit
import java.util.Locale

object TapLocalizeUtil {
    @Volatile
    private var preferredLanguage = ""

    /** A language tag such as "en" or "zh-Hans"; empty follows the system. */
    fun setPreferredLanguage(language: String) {
        preferredLanguage = language
    }

    fun getLocalizedString(resId: Int): String {
        val context = TapTapKit.context
        if (preferredLanguage.isEmpty()) return context.getString(resId)
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale.forLanguageTag(preferredLanguage))
        return context.createConfigurationContext(configuration).getString(resId)
    }
}
