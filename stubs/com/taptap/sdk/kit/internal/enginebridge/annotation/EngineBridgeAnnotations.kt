// Stand-in for the kit module's engine bridge annotations: the names the engine calls by.
package com.taptap.sdk.kit.internal.enginebridge.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class EngineBridgeService(val value: String)

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class EngineBridgeMethod(val method: String)

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class EngineBridgeParams(val value: String)
