// Stand-in for the kit module's engine bridge types, through which a Unity game calls the SDK.
package com.taptap.sdk.kit.internal.enginebridge

/** Hands a result back to the engine as a string. */
fun interface EngineBridgeCallback {
    fun onResult(result: String)
}

/** Marks a service that the engine bridge can call. */
interface IEngineBridgeService
