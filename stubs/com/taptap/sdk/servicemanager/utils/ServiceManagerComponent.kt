// Stand-in for the service manager's component: registers the stand-in services.
package com.taptap.sdk.servicemanager.utils

import com.taptap.sdk.common.services.GidService
import com.taptap.sdk.common.services.GidServiceStandIn
import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.common.services.OpenLogServiceStandIn
import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.initializer.api.service.InitializerServiceStandIn
import com.taptap.sdk.login.LoginStandIn
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.ServiceManager

object ServiceManagerComponent {
    init {
        ServiceManager.register(LoginService::class.java, LoginStandIn)
        ServiceManager.register(InitializerService::class.java, InitializerServiceStandIn)
        ServiceManager.register(GidService::class.java, GidServiceStandIn)
        ServiceManager.register(OpenLogService::class.java, OpenLogServiceStandIn)
    }
}
