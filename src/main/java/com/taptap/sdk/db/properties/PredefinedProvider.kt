/*
 * Builds the map of predefined properties attached to each event: device and OS details, storage
 * and memory, network state, identifiers, the app version, a region-specific advertising ID, and
 * session and ordering data. The provider keeps the SDK options and a GidService looked up once at
 * construction. Each provide call builds a fresh map and advances the event counter held in the
 * given EventContext. The region in the options decides which key carries the advertising ID.
 */
package com.taptap.sdk.db.properties

import android.os.Build
import android.util.Log
import com.taptap.sdk.common.services.GidService
import com.taptap.sdk.db.EventContext
import com.taptap.sdk.db.TapDB
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.kit.internal.utils.DeviceUtils
import com.taptap.sdk.kit.internal.utils.NetworkUtil
import com.taptap.sdk.kit.internal.utils.OSUtil
import com.taptap.sdk.servicemanager.ServiceManager
import java.util.Locale
import java.util.UUID

class PredefinedProvider(private val options: TapTapSdkOptions) {
    /**
     * May be null if ServiceManager has no GidService, in which case gid and tdid are stored as
     * null.
     */
    private val gidService = ServiceManager.getService(GidService::class.java)

    suspend fun provide(
        eventContext: EventContext,
        isAutomatically: Boolean
    ): Map<String, Any?> {
        // A HashMap accepts null values, so a getter that returns null still leaves its key in the
        // map.
        val properties = HashMap<String, Any?>()
        properties["os"] = "Android"

        properties["dv"] = DeviceUtils.getDeviceBrand()

        properties["md"] = DeviceUtils.getDeviceModel()

        properties["install_uuid"] = TapIdentifierUtil.getInstallUUID()

        // The first two elements are read as width (index 0) and height (index 1).
        val size = DeviceUtils.getDeviceSize(options.context)

        properties["width"] = size[0]

        properties["height"] = size[1]

        properties["sv"] = DeviceUtils.getOS()

        properties["provider"] = DeviceUtils.getCarrier(options.context)

        // A null or empty gameVersion falls back to the package version, so "" reports the
        // installed package version instead.
        options.gameVersion.let {
            if (it.isNullOrEmpty()) {
                properties["app_version"] = DeviceUtils.getPackageVersion(options.context)
            } else {
                properties["app_version"] = options.gameVersion
            }
        }

        properties["sdk_version"] = "4.6.3"

        properties["network_type"] = NetworkUtil.getConnectedType(options.context)

        properties["mobile_type"] = NetworkUtil.getNetworkType(options.context)

        properties["cpu"] = DeviceUtils.getCPUAbi()

        properties["rom"] = DeviceUtils.getRemainingRomSize()

        properties["ram"] = DeviceUtils.getRemainingRamSize(options.context)

        properties["total_rom"] = DeviceUtils.getDeviceTotalRom(options.context)

        properties["total_ram"] = DeviceUtils.getDeviceTotalRam(options.context)

        properties["hardWare"] = DeviceUtils.getCPUHardware()

        properties["lang_system"] = Locale.getDefault().language

        properties["os_type"] = DeviceUtils.getOSType()

        val brand = Build.BRAND
        properties["mos"] = OSUtil.getCustomOS(brand)

        properties["mosv"] = OSUtil.getCustomOSVersion(brand)

        properties["device_id5"] = TapIdentifierUtil.getUniqueDeviceId(options.context)

        properties["channel"] = options.channel

        properties["device_id1"] = DeviceUtils.getIMEI(options.context)

        properties["android_id"] = TapIdentifierUtil.getAndroidID(options.context)

        properties["gid"] = gidService?.getGid()

        properties["tdid"] = gidService?.getTdid()


        // CN reports the OAID, GLOBAL reports the GAID as device_id2
        val regionPair = when (options.region) {
            RegionType.CN -> {
                val oaid = TapDB.getInstance().getOAID()
                Log.i("PredefinedProvider", "oaid: $oaid")
                Pair("oaid", oaid)
            }

            RegionType.GLOBAL -> {
                val gaid = TapDB.getInstance().getGAID()
                Log.i("PredefinedProvider", "gaid: $gaid")
                Pair("device_id2", gaid)
            }
        }

        // Only one of the two region keys is written into any single map.
        properties[regionPair.first] = regionPair.second

        properties["open_id"] = TapIdentifierUtil.getOpenId()

        properties["android_id"] = TapIdentifierUtil.getAndroidID(options.context)

        // A new random UUID is drawn on every call, so each built map gets its own t_log_id.
        properties["t_log_id"] = UUID.randomUUID().toString()

        properties["session_uuid"] = eventContext.sessionId

        // This is the time the map is built, in epoch milliseconds.
        properties["timestamp"] = System.currentTimeMillis()

        // This increments the counter shared through eventContext, so a counter at 0 yields 1
        // here. Calling provide twice for one event uses up two indices.
        properties["event_index"] = eventContext.eventIndex.incrementAndGet()

        // When isAutomatically is false the key is left out rather than set to false.
        if (isAutomatically) {
            properties["is_automatically_log"] = true
        }

        return properties
    }
}
