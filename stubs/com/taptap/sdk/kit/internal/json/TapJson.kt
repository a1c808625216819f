// Stand-in for the kit module's TapJson: the shared kotlinx.serialization Json.
package com.taptap.sdk.kit.internal.json

import kotlinx.serialization.json.Json

object TapJson {
    val json = Json { ignoreUnknownKeys = true }
}
