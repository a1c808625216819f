// Stand-in for the service manager module: modules find each other's services by interface.
package com.taptap.sdk.servicemanager

import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import java.util.concurrent.ConcurrentHashMap

object ServiceManager {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    fun <T : Any> register(type: Class<T>, service: T) {
        services[type] = service
    }

    /** The registered implementation, or null. */
    fun <T> getService(type: Class<T>): T? {
        // The component registers the services before the first lookup.
        ServiceManagerComponent
        @Suppress("UNCHECKED_CAST")
        return services[type] as T?
    }
}
