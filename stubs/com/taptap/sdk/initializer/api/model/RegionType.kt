// Stand-in for the initializer module's RegionType.
package com.taptap.sdk.initializer.api.model

enum class RegionType {
    CN,
    GLOBAL,
}
