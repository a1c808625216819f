/*
 * Relative endpoint paths for achievement increment and unlock requests.
 */
package com.taptap.sdk.achievement.constants

object RequestPath {
  const val INCREMENT = "/achievement/v1/increment"
  const val UNLOCK = "/achievement/v1/unlock"
}
