/*
 * Hosts the web front end in a WebView and connects it to native location, push polling, file
 * picking and link handling. Location work starts from a page request, a shift change or a WebView
 * geolocation prompt. It goes through ensureLocationReady, the permission and settings-resolution
 * launchers and GeoClient, and the result goes back to the page through injected JavaScript
 * callbacks. The pending request id, the ensure-only flag and a parked WebView prompt are shared
 * state that each finishing path clears. A background thread polls PushClient while the activity
 * is resumed. Outside links and package downloads go to other apps, and the file chooser offers a
 * picker plus a camera capture whose temporary file is deleted when unused.
 */
package ir.ixdetec.app

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority
import ir.ixdetec.app.data.Prefs
import ir.ixdetec.app.databinding.ActivityMainBinding
import ir.ixdetec.app.location.GeoClient
import ir.ixdetec.app.location.LocationTrackingService
import ir.ixdetec.app.push.PushClient
import org.json.JSONObject
import java.io.File
import java.util.Locale

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    /**
     * Text of the geo-bridge asset, read on the first injection and reused for every later page
     * load.
     */
    private var geoBridgeJs: String? = null
    /**
     * Created on first use, so no location client exists until a fix is actually requested.
     */
    private val geoClient by lazy { GeoClient(this) }

    /**
     * Id of the page's outstanding location request; while non-null, the end of the location flow
     * must answer it with either a success or an error callback.
     */
    private var pendingGeoRequestId: String? = null
    /**
     * Set when the flow only has to make location usable, for example on shift start, with no fix
     * to return; onLocationSettingsReady then starts tracking instead of fetching.
     */
    private var pendingEnsureOnly = false
    /**
     * A WebView geolocation prompt parked while the app lacks OS location permission;
     * grantWebGeoIfPending answers it exactly once and clears both fields.
     */
    private var pendingWebGeoCallback: GeolocationPermissions.Callback? = null
    private var pendingWebGeoOrigin: String? = null

    /**
     * True only while the app-details settings screen is open with location work pending, so
     * onResume knows to resume or fail that work on return.
     */
    private var waitingForSettingsReturn = false
    /**
     * Limits the background-location dialog to once per activity instance, because its launcher's
     * result calls maybeStartTracking, which would otherwise ask again.
     */
    private var askedBackgroundThisSession = false

    /**
     * The grants map holds only the permissions that were requested, so a missing location key
     * means this launch asked for notifications alone.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            var foregroundRequested = false
            if (grants.containsKey(Manifest.permission.ACCESS_FINE_LOCATION) ||
                grants.containsKey(Manifest.permission.ACCESS_COARSE_LOCATION)
            ) {
                foregroundRequested = true
                // Recorded so shouldRedirectToSettings can tell a never-asked permission from one
                // denied with "don't ask again"; in both cases the rationale flag is false.
                Prefs.locationPermissionAsked = true
            }

            // Location was asked for and refused. A permanently denied permission can only be
            // changed in settings; otherwise the pending request fails with code 1.
            if (foregroundRequested && !hasForegroundLocationPermission()) {
                if (shouldRedirectToSettings()) {
                    showPermissionSettingsDialog()
                } else {
                    Toast.makeText(this, R.string.perm_needed_foreground, Toast.LENGTH_LONG).show()
                    failPendingLocation(1, getString(R.string.perm_needed_foreground))
                }
                return@registerForActivityResult
            }

            // After a notification-only request with nothing pending, tracking just starts. In
            // every other case, including a location grant, the pending flow continues.
            if (!foregroundRequested && !hasPendingLocationWork()) {
                maybeStartTracking()
            } else {
                continueAfterPermissionGranted()
            }
        }

    /**
     * The result is ignored; maybeStartTracking starts the service with foreground permission
     * alone, and askedBackgroundThisSession keeps it from asking again.
     */
    private val backgroundPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { _ ->
            maybeStartTracking()
        }

    private val locationSettingsLauncher =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                onLocationSettingsReady()
            } else {
                failPendingLocation(2, getString(R.string.loc_gps_off))
            }
        }

    /**
     * WebView's pending file-chooser callback; it must receive exactly one value per chooser,
     * where null means cancelled.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Content URI handed to the camera for the current chooser; it is kept so an unused capture
     * file can be deleted afterwards.
     */
    private var cameraOutputUri: Uri? = null

    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val callback = filePathCallback ?: return@registerForActivityResult
            // Cleared before delivery so openFileChooser, which cancels any leftover callback, can
            // never answer this one a second time.
            filePathCallback = null
            callback.onReceiveValue(collectChooserUris(result.resultCode, result.data))
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout stays inside the system bars instead of drawing behind them.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The clients and the JavaScript interface must be installed before the first load, or the
        // first page would miss the geo bridge and the link rules.
        setupWebView()
        binding.webView.loadUrl(resolveStartUrl())

        // On the first launch onResume follows onCreate and calls startPushLoop again, but that
        // call returns at once because the loop is already active.
        ensurePermissions()
        startPushLoop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's intent so later reads of getIntent see the new push extra.
        setIntent(intent)
        handlePushUrl(intent)
    }

    override fun onResume() {
        super.onResume()
        startPushLoop()
        // One extra poll on each resume, run off the main thread with failures swallowed, next to
        // the loop that startPushLoop keeps running.
        Thread { runCatching { PushClient.pollAndNotify(this, 0) } }.start()
        // Returning from the app-details screen: if permission is now granted the flow continues;
        // otherwise any pending request or prompt fails with code 1.
        if (waitingForSettingsReturn) {
            waitingForSettingsReturn = false
            if (hasForegroundLocationPermission()) {
                continueAfterPermissionGranted()
            } else if (hasPendingLocationWork()) {
                failPendingLocation(1, getString(R.string.perm_needed_foreground))
            }
        }
    }

    override fun onPause() {
        // Ends the loop thread at its next check; the thread is not interrupted, so a poll or
        // sleep that is already running finishes first.
        pushLoopActive = false
        super.onPause()
    }

    /**
     * A push URL is used only when it is non-blank, http or https, and on an in-app host; any
     * other value falls back to the fixed home URL.
     */
    private fun resolveStartUrl(): String {
        val push = intent?.getStringExtra(EXTRA_PUSH_URL).orEmpty()
        if (push.isNotBlank() && isLoadablePushUrl(push)) return push
        return "https://app.example/"
    }

    private fun handlePushUrl(intent: Intent?) {
        val url = intent?.getStringExtra(EXTRA_PUSH_URL).orEmpty()
        // The binding check lets onNewIntent arrive before onCreate has inflated the layout
        // without crashing; in that case the URL is dropped here and only resolveStartUrl can use
        // it.
        if (url.isNotBlank() && isLoadablePushUrl(url) && ::binding.isInitialized) {
            binding.webView.loadUrl(url)
        }
    }

    /**
     * For example, an ftp link, or an https link to a host outside isInAppUrl's list, returns
     * false.
     */
    private fun isLoadablePushUrl(url: String): Boolean {
        val scheme = Uri.parse(url).scheme?.lowercase(Locale.ROOT).orEmpty()
        if (scheme != "https" && scheme != "http") return false
        return isInAppUrl(url)
    }

    @Volatile
    private var pushLoopActive = false
    private var pushLoopThread: Thread? = null

    // A loop still asleep from before a pause ends at its next check instead of running beside
    // the new one.
    @Volatile
    private var pushLoopGeneration = 0

    /**
     * The active flag makes repeated calls harmless while a loop runs. Example: pause, then resume
     * within the 1500 ms sleep. The generation goes from 1 to 2, and the old thread wakes, sees 1
     * ≠ 2 and exits even though the flag is true again.
     */
    private fun startPushLoop() {
        if (pushLoopActive) return
        pushLoopActive = true
        val generation = ++pushLoopGeneration
        pushLoopThread = Thread {
            while (pushLoopActive && generation == pushLoopGeneration) {
                // Failures are swallowed so a single failed poll does not end the loop; between
                // polls the thread sleeps 1500 ms.
                runCatching { PushClient.pollAndNotify(this, 20) }
                try {
                    Thread.sleep(1500)
                } catch (_: InterruptedException) {
                    break
                }
            }
        }.apply {
            // A daemon thread does not hold the JVM open at shutdown.
            isDaemon = true
            start()
        }
    }

    private fun setupWebView() {
        CookieManager.getInstance().setAcceptCookie(true)
        val settings = binding.webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.mediaPlaybackRequiresUserGesture = false
        settings.setGeolocationEnabled(true)
        // File and content access let the page load local and content-provider URIs, such as those
        // returned by the file chooser.
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        // Fixed at 100 so the system font-size setting does not scale the page text.
        settings.textZoom = 100
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        // Every request sends this fixed user agent, whatever the real device and WebView version.
        settings.userAgentString =
            "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36 IxdetecApp/1.3.9"
        // A scale of 0 leaves the initial zoom to WebView's default, which works together with the
        // wide viewport and overview mode set above.
        binding.webView.setInitialScale(0)
        binding.webView.isVerticalScrollBarEnabled = true
        binding.webView.isHorizontalScrollBarEnabled = false
        binding.webView.overScrollMode = WebView.OVER_SCROLL_IF_CONTENT_SCROLLS
        CookieManager.getInstance().setAcceptThirdPartyCookies(binding.webView, true)

        // Page scripts can reach WebAppInterface as the global object IxdetecAndroid.
        binding.webView.addJavascriptInterface(WebAppInterface(this), "IxdetecAndroid")

        // Only package-archive URLs, as judged by isDownloadUrl, are handed to another app; every
        // other download is ignored.
        binding.webView.setDownloadListener { url, _, _, _, _ ->
            if (!url.isNullOrBlank() && isDownloadUrl(url)) openExternalUrl(url)
        }

        binding.webView.webChromeClient =
            object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    // Shown only while the load is between 1 and 99 percent, so it hides at both 0
                    // and 100.
                    binding.progress.visibility =
                        if (newProgress in 1..99) android.view.View.VISIBLE else android.view.View.GONE
                }

                override fun onShowFileChooser(
                    webView: WebView?,
                    callback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?
                ): Boolean = openFileChooser(callback, fileChooserParams)

                override fun onGeolocationPermissionsShowPrompt(
                    origin: String?,
                    callback: GeolocationPermissions.Callback?
                ) {
                    // Clearing and then allowing stores the origin as permitted at the WebView
                    // level; the OS permission is a separate check below.
                    if (!origin.isNullOrBlank()) {
                        GeolocationPermissions.getInstance().clear(origin)
                        GeolocationPermissions.getInstance().allow(origin)
                    }
                    if (hasForegroundLocationPermission()) {
                        // The arguments are the origin, allow and retain, so the grant is also
                        // remembered for later prompts from this origin.
                        callback?.invoke(origin, true, true)
                    } else {
                        // Parked until the permission flow finishes;
                        // continueAfterPermissionGranted or failPendingLocation answers it.
                        pendingWebGeoCallback = callback
                        pendingWebGeoOrigin = origin
                        ensureLocationReady()
                    }
                }
            }

        binding.webView.webViewClient =
            object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    val url = request?.url?.toString().orEmpty()
                    if (url.isBlank()) return false
                    // Returning true cancels the WebView navigation. Package downloads and hosts
                    // outside isInAppUrl open in an external app, and in-app hosts load in place.
                    if (isDownloadUrl(url) || !isInAppUrl(url)) {
                        openExternalUrl(url)
                        return true
                    }
                    return false
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    binding.progress.visibility = android.view.View.VISIBLE
                    allowGeolocationOrigin(url)
                    // Injected at the start and again when the load finishes, so the bridge is
                    // also present in the final document.
                    injectGeoBridge(view)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    binding.progress.visibility = android.view.View.GONE
                    allowGeolocationOrigin(url)
                    injectGeoBridge(view)
                    // The call runs only when the page defines window.DLT.registerDevice, so pages
                    // without it are left unchanged.
                    view?.evaluateJavascript(
                        "(function(){ if(window.DLT && window.DLT.registerDevice){ window.DLT.registerDevice(); } })();",
                        null
                    )
                }
            }
    }

    fun onBridgeUserReady() {
        ensurePermissions()
    }

    fun onBridgeDeviceReady() {
        maybeStartTracking()
    }

    /**
     * The flag is saved before the service starts or stops. On start, pendingEnsureOnly makes the
     * settings flow end in maybeStartTracking rather than in a location fetch.
     */
    fun onBridgeShiftChanged(active: Boolean) {
        Prefs.shiftActive = active
        if (active) {
            pendingEnsureOnly = true
            ensureLocationReady()
            LocationTrackingService.start(this)
        } else {
            LocationTrackingService.stop(this)
        }
    }

    fun requestCurrentLocation(requestId: String) {
        // A newer request replaces the id, so a fix that is still in flight for the older id is
        // dropped by the id check in fetchPendingLocation.
        pendingGeoRequestId = requestId
        pendingEnsureOnly = false
        ensureLocationReady()
    }

    /**
     * With permission, the location settings are checked. Without it, a permanently denied
     * permission leads to the settings dialog, and otherwise to the explain-then-request dialog.
     */
    fun ensureLocationReady() {
        if (hasForegroundLocationPermission()) {
            checkLocationSettingsThenContinue()
            return
        }
        if (shouldRedirectToSettings()) {
            showPermissionSettingsDialog()
        } else {
            showPermissionPromptThenRequest()
        }
    }

    /**
     * Either fine or coarse permission is enough; locationPriority decides how accurate the fix
     * is.
     */
    fun hasForegroundLocationPermission(): Boolean {
        val fine =
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        val coarse =
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        return fine || coarse
    }

    fun openExternalUrl(url: String) {
        if (url.isBlank()) return
        try {
            // Any app that handles ACTION_VIEW for the URI opens it. If none exists, a toast is
            // shown instead of throwing.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(
                this,
                "امکان باز کردن لینک دانلود نیست.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    fun openAppLocationSettings() {
        // Only marked when there is work to finish, so a settings visit with nothing pending is
        // not acted on in onResume.
        waitingForSettingsReturn = hasPendingLocationWork()
        val intent =
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.fromParts("package", packageName, null)
            }
        startActivity(intent)
    }

    /**
     * Collects every missing permission into one system request. Fine and coarse location are
     * asked for together, and notifications only on Android 13 and later, where they became a
     * runtime permission.
     */
    private fun ensurePermissions() {
        val perms = mutableListOf<String>()
        if (!hasForegroundLocationPermission()) {
            perms += Manifest.permission.ACCESS_FINE_LOCATION
            perms += Manifest.permission.ACCESS_COARSE_LOCATION
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                perms += Manifest.permission.POST_NOTIFICATIONS
            }
        }
        // With nothing to ask for, the permission launcher's callback never runs, so tracking is
        // started here directly.
        if (perms.isNotEmpty()) {
            permissionLauncher.launch(perms.toTypedArray())
        } else {
            maybeStartTracking()
        }
    }

    private fun maybeRequestBackgroundPermission() {
        // Background location is a separate permission only from Android 10 (Q); before that the
        // foreground grant covers it.
        if (askedBackgroundThisSession || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        if (
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) ==
                PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // Set before the dialog is shown, so even "later" counts as asked for the rest of this
        // activity's life.
        askedBackgroundThisSession = true
        AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage(R.string.perm_needed)
            .setPositiveButton("ادامه") { _, _ ->
                backgroundPermissionLauncher.launch(
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                )
            }
            .setNegativeButton("بعداً", null)
            .setNeutralButton("تنظیمات") { _, _ -> openAppLocationSettings() }
            .show()
    }

    /**
     * Tracking needs a non-blank device token, foreground permission and, for marketers who need a
     * shift, an active shift. For example, isMarketer=true, requireShift=true and
     * shiftActive=false returns at the shift check and never starts the service.
     */
    private fun maybeStartTracking() {
        val token = Prefs.deviceToken ?: return
        if (token.isBlank()) return
        if (Prefs.isMarketer && Prefs.requireShift && !Prefs.shiftActive) return
        if (!hasForegroundLocationPermission()) return
        LocationTrackingService.start(this)
        if (!(Prefs.isMarketer && Prefs.requireShift && !Prefs.shiftActive)) {
            maybeRequestBackgroundPermission()
        }
    }

    /**
     * The dialog cannot be cancelled, so each path settles pending work: request the permission,
     * fail with code 1, or open settings, where onResume finishes the work.
     */
    private fun showPermissionPromptThenRequest() {
        AlertDialog.Builder(this)
            .setTitle(R.string.perm_dialog_title)
            .setMessage(R.string.perm_dialog_message)
            .setPositiveButton(R.string.perm_allow) { _, _ ->
                Prefs.locationPermissionAsked = true
                permissionLauncher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                )
            }
            .setNegativeButton(R.string.perm_later) { _, _ ->
                failPendingLocation(1, getString(R.string.perm_needed_foreground))
            }
            .setNeutralButton(R.string.perm_open_settings) { _, _ -> openAppLocationSettings() }
            .setCancelable(false)
            .show()
    }

    /**
     * Used when the system would no longer show its own prompt; "later" fails the pending request
     * with the settings message as its text.
     */
    private fun showPermissionSettingsDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.perm_dialog_title)
            .setMessage(R.string.perm_settings_message)
            .setPositiveButton(R.string.perm_open_settings) { _, _ -> openAppLocationSettings() }
            .setNegativeButton(R.string.perm_later) { _, _ ->
                failPendingLocation(1, getString(R.string.perm_settings_message))
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Before the first request and after "don't ask again" the rationale is false either way, so
     * the stored asked flag tells them apart. Example: asked once and rationale false for both
     * permissions returns true.
     */
    private fun shouldRedirectToSettings(): Boolean {
        if (hasForegroundLocationPermission()) return false
        if (!Prefs.locationPermissionAsked) return false
        val showRationale =
            ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) ||
                ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
        return !showRationale
    }

    /**
     * Order matters: the parked WebView prompt is answered first, then location services are
     * checked, then tracking starts.
     */
    private fun continueAfterPermissionGranted() {
        grantWebGeoIfPending(true)
        checkLocationSettingsThenContinue()
        maybeStartTracking()
    }

    private fun checkLocationSettingsThenContinue() {
        val priority = locationPriority()
        // Asks for updates every 5000 ms at the chosen priority; it is used only to test whether
        // device settings can satisfy such a request.
        val request = LocationRequest.Builder(priority, 5000L).build()
        val settingsRequest =
            LocationSettingsRequest.Builder()
                .addLocationRequest(request)
                .setAlwaysShow(true)
                .build()
        val client = LocationServices.getSettingsClient(this)
        client.checkLocationSettings(settingsRequest)
            .addOnSuccessListener { onLocationSettingsReady() }
            .addOnFailureListener { e ->
                if (e is ResolvableApiException) {
                    try {
                        locationSettingsLauncher.launch(
                            IntentSenderRequest.Builder(e.resolution).build()
                        )
                    } catch (_: Exception) {
                        onLocationSettingsReady()
                    }
                } else {
                    onLocationSettingsReady()
                }
            }
    }

    private fun onLocationSettingsReady() {
        // Answers a prompt still parked here, for example one that reached ensureLocationReady
        // while permission was already granted.
        grantWebGeoIfPending(true)
        // Shift-start case with no page request: nothing is fetched, and the flag is cleared
        // before tracking starts.
        if (pendingEnsureOnly && pendingGeoRequestId == null) {
            pendingEnsureOnly = false
            maybeStartTracking()
            return
        }
        fetchPendingLocation()
    }

    private fun fetchPendingLocation() {
        val requestId = pendingGeoRequestId
        if (requestId == null) {
            pendingEnsureOnly = false
            maybeStartTracking()
            return
        }
        // The GeoClient callback may not arrive on the main thread, so state and WebView work move
        // to the UI thread.
        geoClient.getCurrent(locationPriority()) { result, errorReason ->
            runOnUiThread {
                // Drops a result whose request was replaced or already failed in the meantime.
                if (pendingGeoRequestId != requestId) return@runOnUiThread
                if (result != null) {
                    pendingGeoRequestId = null
                    pendingEnsureOnly = false
                    dispatchGeoSuccess(requestId, result.latitude, result.longitude, result.accuracy)
                    maybeStartTracking()
                } else {
                    val message =
                        when (errorReason) {
                            "gps_off" -> getString(R.string.loc_gps_off)
                            "timeout" -> "زمان دریافت موقعیت به پایان رسید. دوباره تلاش کنید."
                            else -> "موقعیت در دسترس نیست. GPS را روشن کنید."
                        }
                    // Error codes: 1 for denied permission, 2 for an unavailable position and 3
                    // for a timeout, the same numbers the browser Geolocation API uses for these
                    // cases.
                    failPendingLocation(if (errorReason == "timeout") 3 else 2, message)
                }
            }
        }
    }

    /**
     * Denies any parked WebView prompt and clears all pending state. The page gets an error
     * callback only if it had a request id outstanding.
     */
    private fun failPendingLocation(code: Int, message: String) {
        grantWebGeoIfPending(false)
        val requestId = pendingGeoRequestId
        pendingGeoRequestId = null
        pendingEnsureOnly = false
        if (requestId != null) dispatchGeoError(requestId, code, message)
    }

    /**
     * Both fields are cleared before the callback runs, so each parked prompt is answered once. On
     * a denial the retain argument is false, so the denial is not remembered.
     */
    private fun grantWebGeoIfPending(allow: Boolean) {
        val callback = pendingWebGeoCallback
        val origin = pendingWebGeoOrigin
        pendingWebGeoCallback = null
        pendingWebGeoOrigin = null
        if (callback != null) {
            if (allow && !origin.isNullOrBlank()) {
                GeolocationPermissions.getInstance().allow(origin)
            }
            callback.invoke(origin, allow, allow)
        }
    }

    /**
     * High accuracy needs fine permission; coarse-only access falls back to balanced power.
     */
    private fun locationPriority(): Int =
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            Priority.PRIORITY_HIGH_ACCURACY
        } else {
            Priority.PRIORITY_BALANCED_POWER_ACCURACY
        }

    private fun dispatchGeoSuccess(
        requestId: String,
        lat: Double,
        lng: Double,
        acc: Float
    ) {
        // Returns quietly when the layout was never inflated.
        if (!::binding.isInitialized) return
        // quote turns the id into an escaped JavaScript string, and the guard skips pages without
        // the handler. Example: id r1 with 10.5, 20.25 and 12.5f gives window.__ixdetecGeoOk &&
        // window.__ixdetecGeoOk("r1", 10.5, 20.25, 12.5);
        val js =
            "window.__ixdetecGeoOk && window.__ixdetecGeoOk(" +
                JSONObject.quote(requestId) +
                ", " +
                lat +
                ", " +
                lng +
                ", " +
                acc.toDouble() +
                ");"
        binding.webView.evaluateJavascript(js, null)
    }

    private fun dispatchGeoError(
        requestId: String,
        code: Int,
        message: String
    ) {
        if (!::binding.isInitialized) return
        // Built the same way as the success call; the message is also quoted, so quotes or
        // non-ASCII text in it stay inside the string literal.
        val js =
            "window.__ixdetecGeoErr && window.__ixdetecGeoErr(" +
                JSONObject.quote(requestId) +
                ", " +
                code +
                ", " +
                JSONObject.quote(message) +
                ");"
        binding.webView.evaluateJavascript(js, null)
    }

    private fun allowGeolocationOrigin(url: String?) {
        if (url.isNullOrBlank()) return
        val uri = Uri.parse(url)
        val host = uri.host ?: return
        val scheme = uri.scheme ?: "https"
        val origin = "$scheme://$host"
        GeolocationPermissions.getInstance().clear(origin)
        GeolocationPermissions.getInstance().allow(origin)
    }

    private fun injectGeoBridge(view: WebView?) {
        if (view == null) return
        // Any failure to read the asset or run the script is ignored, and the page then loads
        // without the bridge.
        try {
            val js =
                geoBridgeJs ?: assets.open("geo-bridge.js").bufferedReader(Charsets.UTF_8)
                    .use { it.readText() }.also { geoBridgeJs = it }
            view.evaluateJavascript(js, null)
        } catch (_: Exception) {
        }
    }

    private fun openFileChooser(
        callback: ValueCallback<Array<Uri>>?,
        params: WebChromeClient.FileChooserParams?
    ): Boolean {
        // Any chooser still open gets a cancellation first, so WebView never waits on a callback
        // that has been replaced.
        filePathCallback?.onReceiveValue(null)
        filePathCallback = callback
        // Returning false with a null callback tells WebView the chooser was not handled.
        if (callback == null) return false

        val allowMultiple = params?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
        val acceptType = params?.acceptTypes?.firstOrNull { !it.isNullOrBlank() } ?: "image/*"
        // Image and wildcard types go to the generic image picker.
        val mimeType =
            if (!acceptType.contains("image") && acceptType != "*/*" && acceptType.isNotBlank()) {
                acceptType
            } else {
                "image/*"
            }

        val contentIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = mimeType
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        val initialIntents = mutableListOf<Intent>()
        val cameraUri = createCameraOutputUri()
        // A camera option is offered only when an output URI could be created. Its URI is kept so
        // collectChooserUris can return or delete the capture.
        if (cameraUri != null) {
            cameraOutputUri = cameraUri
            initialIntents += Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
            // Grants read and write on the URI to every camera activity, in addition to the flags
            // on the capture intent.
            grantCameraUri(cameraUri)
        } else {
            cameraOutputUri = null
        }

        val chooser = Intent(Intent.ACTION_CHOOSER).apply {
            putExtra(Intent.EXTRA_INTENT, contentIntent)
            putExtra(Intent.EXTRA_TITLE, getString(R.string.file_chooser_title))
            if (initialIntents.isNotEmpty()) {
                putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents.toTypedArray())
            }
        }

        // Returning true tells WebView the chooser is open and the callback will be answered by
        // fileChooserLauncher. On a launch failure, the callback is cancelled here and false is
        // returned.
        return try {
            fileChooserLauncher.launch(chooser)
            true
        } catch (_: ActivityNotFoundException) {
            filePathCallback = null
            callback.onReceiveValue(null)
            cameraOutputUri = null
            Toast.makeText(
                this,
                "انتخاب فایل روی این دستگاه در دسترس نیست.",
                Toast.LENGTH_LONG
            ).show()
            false
        } catch (_: Exception) {
            filePathCallback = null
            callback.onReceiveValue(null)
            cameraOutputUri = null
            false
        }
    }

    private fun createCameraOutputUri(): Uri? {
        return try {
            // Only a URI is made here; the camera app creates the file when it writes to it. The
            // authority must match a FileProvider declared for this package, or the call throws
            // and no camera option is shown.
            val cameraDir = File(cacheDir, "camera")
            cameraDir.mkdirs()
            val file = File(cameraDir, "receipt_${System.currentTimeMillis()}.jpg")
            FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        } catch (_: Exception) {
            null
        }
    }

    private fun grantCameraUri(uri: Uri) {
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        packageManager.queryIntentActivities(captureIntent, PackageManager.MATCH_DEFAULT_ONLY)
            .forEach { resolveInfo ->
                grantUriPermission(
                    resolveInfo.activityInfo.packageName,
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
            }
    }

    private fun collectChooserUris(resultCode: Int, data: Intent?): Array<Uri>? {
        val uris = mutableListOf<Uri>()

        if (resultCode == Activity.RESULT_OK) {
            // Multi-select results come as clip data, and a single pick as the data URI. The
            // camera URI is used only when neither gave anything.
            data?.clipData?.let { clip ->
                for (i in 0 until clip.itemCount) {
                    clip.getItemAt(i).uri?.let(uris::add)
                }
            } ?: data?.data?.let(uris::add)

            if (uris.isEmpty()) {
                cameraOutputUri?.takeIf { cameraFileExists(it) }?.let(uris::add)
            }
        }

        // Cancelled or empty: the capture URI is deleted and null tells WebView the choice was
        // cancelled.
        if (uris.isEmpty()) {
            discardUnusedCameraUri()
            return null
        }

        // Example: with two gallery images picked, the camera URI is not among them, so its unused
        // file is deleted; if the camera URI was returned, it is simply forgotten.
        val cameraUri = cameraOutputUri
        if (cameraUri != null && !uris.contains(cameraUri)) {
            discardUnusedCameraUri()
        } else {
            cameraOutputUri = null
        }
        return uris.toTypedArray()
    }

    /**
     * A non-empty file means the camera actually wrote a photo. An unknown length of -1 and any
     * open error both count as no capture.
     */
    private fun cameraFileExists(uri: Uri): Boolean {
        return try {
            contentResolver.openAssetFileDescriptor(uri, "r")?.use { descriptor ->
                descriptor.length > 0
            } ?: false
        } catch (_: Exception) {
            false
        }
    }

    private fun discardUnusedCameraUri() {
        val uri = cameraOutputUri ?: return
        cameraOutputUri = null
        // Deletion failures are ignored; the URI is cleared either way.
        runCatching { contentResolver.delete(uri, null, null) }
    }

    /**
     * True while a page request, a parked WebView prompt or an ensure-only flow still waits for
     * the location flow to finish.
     */
    private fun hasPendingLocationWork(): Boolean =
        pendingGeoRequestId != null ||
            pendingWebGeoCallback != null ||
            pendingEnsureOnly

    /**
     * Compares the path case-insensitively. For example, /f/App.APK is a download, and so is any
     * URL whose mime query parameter contains android.package.
     */
    private fun isDownloadUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        val path = (uri.path ?: "").lowercase(Locale.ROOT)
        if (path.endsWith(".apk") || path.endsWith(".xapk") || path.endsWith(".apks")) return true
        val mime = (uri.getQueryParameter("mime") ?: "").lowercase(Locale.ROOT)
        return mime.contains("android.package") || mime.contains("vnd.android.package-archive")
    }

    /**
     * Hosts are lowercased and compared by equality or by a dot-prefixed suffix, so a subdomain of
     * the home host or of one additional fixed domain matches, while a host that only ends in the
     * same letters without the dot does not.
     */
    private fun isInAppUrl(url: String): Boolean {
        val host = Uri.parse(url).host?.lowercase(Locale.ROOT).orEmpty()
        if (host.isBlank()) return false
        val appHost = Uri.parse("https://app.example/").host?.lowercase(Locale.ROOT).orEmpty()
        if (appHost.isNotBlank() && (host == appHost || host.endsWith(".$appHost"))) return true
        if (host == "zarinpal.com" || host.endsWith(".zarinpal.com")) return true
        return false
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {
        // Back goes through the WebView history first and leaves the activity only when there is
        // no earlier page.
        if (binding.webView.canGoBack()) {
            binding.webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    companion object {
        /**
         * Intent extra holding the URL to open; it is read at creation and on every new intent.
         */
        const val EXTRA_PUSH_URL = "extra_push_url"
    }
}
