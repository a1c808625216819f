/*
 * Shows the achievement web page as a full-screen dialog with no title. After the view is created,
 * the web view loads the achievement URL from the initializer service, tagged with the current
 * orientation. It then registers a getCommonParams handler through which the page pulls client
 * credentials, headers, the device id and the logged-in access token. onStart makes the window
 * transparent and full size, and rotation only moves the close icon, which dismisses the dialog.
 */
package com.taptap.sdk.achievement.web

import android.app.Dialog
import android.app.DialogFragment
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import com.taptap.sdk.achievement.R
import com.taptap.sdk.achievement.internal.TapAchievementInternal
import com.taptap.sdk.achievement.internal.logInfo
import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.extensions.toPx
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.kit.internal.utils.PlatformXUA
import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONObject

internal class AchievementWebFragment : DialogFragment() {

    /**
     * Resolved on first access; the cast to a non-null type throws if ServiceManager returns null
     * or another type.
     */
    private val loginService: LoginService by lazy {
        ServiceManager.getService(LoginService::class.java) as LoginService
    }
    private val initializerService: InitializerService by lazy {
        ServiceManager.getService(InitializerService::class.java) as InitializerService
    }

    /**
     * Null until onViewCreated finds it, and every later use is a safe call, so without this id
     * nothing loads but nothing crashes.
     */
    private var webView: AchievementWebView? = null
    private var closeIcon: ImageView? = null

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout must contain achv_web_webview and achv_web_close for onViewCreated to wire
        // them up.
        return inflater?.inflate(R.layout.fragment_achievement_web, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // A window feature has to be requested before the dialog's content is set, so it is done
        // here at creation and not in onStart.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    @Deprecated("Deprecated in Java")
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        webView = view?.findViewById(R.id.achv_web_webview)

        // Both calls work only on the stored webView, so they must follow the lookup above.
        initWebView()
        initJsb()

        view?.findViewById<ImageView>(R.id.achv_web_close)?.let {
            closeIcon = it
            it.setOnClickListener {
                // Allowing state loss keeps a tap that comes after the state is saved from
                // throwing.
                dismissAllowingStateLoss()
            }
        }
    }

    private fun initWebView() {
        val link = initializerService.getAchievementUrl("webview")

        // With no URL nothing is loaded, but the settings below are still applied.
        if (link != null) {
            // Existing query parameters are kept and layoutOrientation is added; every orientation
            // other than portrait, undefined included, is sent as landscape.
            val linkUrl = Uri.parse(link)
                .buildUpon()
                .appendQueryParameter(
                    "layoutOrientation",
                    if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) "portrait" else "landscape"
                )
                .build()

            webView?.loadUrl(linkUrl.toString())
        }

        webView?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webView?.settings?.apply {
            // File access is off in all three forms and mixed content is refused, while JavaScript
            // and DOM storage are on for the page's own script.
            domStorageEnabled = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            useWideViewPort = true
            allowUniversalAccessFromFileURLs = false
            allowFileAccessFromFileURLs = false
            allowFileAccess = false
            cacheMode = WebSettings.LOAD_DEFAULT
            javaScriptEnabled = true
            loadWithOverviewMode = true
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false

            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        }
    }

    private fun initJsb() {
        // setWebContentsDebuggingEnabled is process-wide, so every WebView becomes inspectable
        // only when the host app is built debuggable; a missing context counts as not debuggable.
        val debuggable = webView?.context?.applicationInfo?.let {
            (it.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        } ?: false
        WebView.setWebContentsDebuggingEnabled(debuggable)
        // The page asks for this handler by name, and the answer is one JSON string; if callback
        // is null, the answer is built and logged but not delivered.
        webView?.registerHandler("getCommonParams",
            object : WebViewJsbHandler {
                override fun handleData(
                    data: Any?,
                    callback: WebViewJsbResultCallback?
                ) {
                    val result = JSONObject()
                    result.put("User-Agent", PlatformXUA.getTrackUA())
                    result.put("X-Tap-Platform", "Android")
                    result.put("X-Tap-SDK-Module", "TapAchievement")
                    result.put("X-Tap-SDK-Module-Version", "4.6.3")
                    result.put("X-Tap-SDK-Artifact", "Android")
                    result.put("clientId", TapAchievementInternal.clientId)
                    result.put("clientToken", TapAchievementInternal.clientToken)
                    // When there is an account with an sdk token, this holds the serialized
                    // AccessToken; otherwise it holds an err/msg JSON string, so the page must
                    // tell the two apart by content.
                    result.put(
                        "accessToken",
                        loginService.getCurrentTapAccount()?.sdkToken?.let {
                            Json.encodeToString<AccessToken>(it)
                        } ?: errResponse2Json("failed", "empty access token")
                    )
                    // A missing device id is sent as an empty string, not omitted.
                    result.put(
                        "X-Tap-Device-Id",
                        TapIdentifierUtil.getDeviceId(TapTapKit.context) ?: ""
                    )

                    // Tokens are left out of the log
                    val logResult = JSONObject(result.toString())
                    // The copy comes from reparsing the serialized result, so removing keys here
                    // leaves the object sent to the page intact.
                    logResult.remove("clientToken")
                    logResult.remove("accessToken")
                    logInfo("jsb getCommonParams: result=$logResult")
                    callback?.onResult(result.toString())
                }
            })
    }

    @Deprecated("Deprecated in Java")
    override fun onStart() {
        super.onStart()

        // Done after super.onStart, when the dialog window exists; attributes are read, changed
        // and assigned back so the new full-screen size takes effect.
        dialog?.window?.apply {
            val params = attributes
            setBackgroundDrawableResource(android.R.color.transparent)
            setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
            )
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            attributes = params
        }
    }

    /**
     * Only the close icon's margins react to rotation, while the page keeps the layoutOrientation
     * it was loaded with; landscape uses 20 top and 40 right through toPx, and any other
     * orientation uses 16 for both.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        closeIcon?.let { imageView ->
            val layoutParams = imageView.layoutParams as? FrameLayout.LayoutParams
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                layoutParams?.topMargin = 20f.toPx()
                layoutParams?.rightMargin = 40f.toPx()
            } else {
                layoutParams?.topMargin = 16f.toPx()
                layoutParams?.rightMargin = 16f.toPx()
            }

            imageView.layoutParams = layoutParams
        }
    }

    /**
     * Example: ("failed", "empty access token") gives {"err":"failed","msg":"empty access token"};
     * if building fails, the stack trace is printed and "{}" is returned.
     */
    private fun errResponse2Json(err: String, msg: String): String {
        var ret = "{}"
        try {
            val jo = JSONObject()
            jo.put("err", err)
            jo.put("msg", msg)
            ret = jo.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ret
    }
}
