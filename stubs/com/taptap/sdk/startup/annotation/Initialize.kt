// Stand-in for the startup module's Initialize annotation.
package com.taptap.sdk.startup.annotation

/** The class names of the start tasks that must run before this one. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class Initialize(val dependsOn: Array<String> = [])
