// Stand-in for the initializer module's Language: the engine's language numbers and their tags.
package com.taptap.sdk.initializer.api.model

enum class Language(val language: String) {
    AUTO(""),
    ZH_HANS("zh-Hans"),
    EN("en"),
    ZH_HANT("zh-Hant"),
    ;

    companion object {
        /** An unknown number follows the system. */
        fun from(value: Int): Language = entries.getOrElse(value) { AUTO }
    }
}
