/*
 * Tests MainActivity's WebView shell. The areas covered are link and download routing, back
 * navigation, the file chooser and its results, the location permission dialogs, the
 * once-per-session background location request, and the WebView geolocation prompt. Each test
 * opens a Shell through open(), which grants permissions first, and tearDown closes it. Clients
 * and listeners are taken from the WebView's shadow and called directly with hand-built requests
 * and chooser parameters.
 */
package ir.ixdetec.app

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import ir.ixdetec.app.data.Prefs
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog

/** Robolectric has no WebView provider, so GeolocationPermissions.getInstance() would throw. */
@Implements(GeolocationPermissions::class)
class ShadowGeolocationPermissions {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): GeolocationPermissions = Shadow.newInstanceOf(GeolocationPermissions::class.java)
    }
}

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private val app = RuntimeEnvironment.getApplication()
    private var shell: Shell? = null
    private val activity get() = shell!!.activity
    private val view get() = activity.findViewById<WebView>(R.id.webView)

    /**
     * Permissions must be granted before Shell() launches the activity. The Shell is kept in a
     * field so tearDown closes it even after a failed assertion.
     */
    private fun open(vararg granted: String): Shell {
        shadowOf(app).grantPermissions(*granted)
        return Shell().also { shell = it }
    }

    @After
    fun tearDown() {
        shell?.close()
    }

    /**
     * Only the URL varies. The other fields describe an ordinary main-frame GET from a user tap.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Only the mode and the accept type vary. The tests read the picker intent the activity builds
     * itself, not this createIntent.
     */
    private fun chooserParams(mode: Int, type: String) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = mode
        override fun getAcceptTypes() = arrayOf(type)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }

    private fun message(dialog: Dialog) = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun inAppLinksStayInTheWebViewAndOthersAndApksOpenOutside() {
        open(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val client = shell!!.webView.webViewClient
        // A false result means the WebView keeps the load. This covers the app's domain, its
        // subdomains and the one listed outside host.
        for (url in listOf("https://app.example/a", "https://shop.app.example/b", "https://www.zarinpal.com/pg/1")) {
            assertFalse(url, client.shouldOverrideUrlLoading(view, request(url)))
        }
        assertNull(shadowOf(activity).nextStartedActivity)
        // evilapp.example ends in app.example but is not a subdomain, so it must open outside. An
        // .apk on the app's own domain must open outside as well.
        for (url in listOf("https://elsewhere.example/", "https://evilapp.example/", "https://app.example/app.apk")) {
            assertTrue(url, client.shouldOverrideUrlLoading(view, request(url)))
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(url, opened.dataString)
        }

        val downloads = shell!!.webView.downloadListener
        // A PDF download starts no activity. A URL naming the APK MIME type is handed to a viewer,
        // even when it is served as octet-stream.
        downloads.onDownloadStart("https://app.example/files/report.pdf", "", "", "application/pdf", 10)
        assertNull(shadowOf(activity).nextStartedActivity)
        val apk = "https://app.example/get?mime=application/vnd.android.package-archive"
        downloads.onDownloadStart(apk, "", "", "application/octet-stream", 10)
        assertEquals(apk, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun backGoesBackInTheWebViewElseLeaves() {
        open()
        shell!!.webView.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shell!!.webView.goBackInvocations)
        assertFalse(activity.isFinishing)
        shell!!.webView.setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fileChooserOffersThePickerOfTheAcceptedTypeAndTheCamera() {
        open()
        val chrome = shell!!.webView.webChromeClient
        assertTrue(chrome.onShowFileChooser(view, {}, chooserParams(WebChromeClient.FileChooserParams.MODE_OPEN, "*/*")))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        val content = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_GET_CONTENT, content.action)
        assertEquals("image/*", content.type)
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)

        chrome.onShowFileChooser(view, {}, chooserParams(WebChromeClient.FileChooserParams.MODE_OPEN, "application/pdf"))
        val pdf = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("application/pdf", pdf.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
    }

    @Test
    fun pickedFilesReachThePageAndACancelGivesNothing() {
        open()
        val chrome = shell!!.webView.webChromeClient
        val received = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { received += it }
        // Each round opens a new chooser and feeds its result back, so the callback fires once per
        // round.
        fun choose(resultCode: Int, data: Intent?) {
            chrome.onShowFileChooser(view, callback, chooserParams(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/*"))
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, resultCode, data)
        }
        val one = Uri.parse("content://media/external/images/1")
        val two = Uri.parse("content://media/external/images/2")
        choose(Activity.RESULT_OK, Intent().setData(one))
        // Several picks arrive as ClipData, and the page must receive them in item order.
        choose(Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri("", one).apply { addItem(ClipData.Item(two)) } })
        choose(Activity.RESULT_CANCELED, null)
        assertEquals(3, received.size)
        assertArrayEquals(arrayOf(one), received[0])
        assertArrayEquals(arrayOf(one, two), received[1])
        // A cancel gives the callback null, not an empty array.
        assertNull(received[2])
    }

    @Test
    fun explanationDialogComesFirstAndLaterAnswersThePageDenied() {
        open()
        // No permission is granted, so the explanation dialog appears before any system request.
        shell!!.bridge.requestCurrentLocation("p1")
        val dialog = latestAlert()
        assertEquals(app.getString(R.string.perm_dialog_message), message(dialog))
        // Declining the explanation answers the page with code 1, the same code a refused
        // permission gives.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(shell!!.awaitJs("__ixdetecGeoErr").contains("(\"p1\", 1, "))
    }

    @Test
    fun askingRefusedForGoodLeadsToTheAppSettings() {
        // The permission is marked as asked before, is still missing, and no rationale is set. The
        // settings dialog is therefore expected instead of the explanation.
        Prefs.locationPermissionAsked = true
        open()
        shell!!.bridge.ensureLocationReady()
        val dialog = latestAlert()
        assertEquals(app.getString(R.string.perm_settings_message), message(dialog))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Shell.idleUntil { !dialog.isShowing }
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.action)
        assertEquals("package:ir.ixdetec.app", opened.dataString)
    }

    @Test
    fun backgroundLocationIsAskedOncePerSessionWhenTrackingStarts() {
        open(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        // Both calls are meant to start tracking, but only a single dialog, the perm_needed one,
        // may appear.
        shell!!.bridge.onDeviceReady("""{"token":"tok"}""")
        shell!!.bridge.onDeviceReady("""{"token":"tok"}""")
        val shown = ShadowDialog.getShownDialogs().map(::message)
        assertEquals(listOf(app.getString(R.string.perm_needed)), shown)
    }

    @Test
    @Config(shadows = [ShadowGeolocationPermissions::class])
    fun webViewGeolocationPromptIsGrantedWithThePermission() {
        // Only fine location is granted. The prompt is expected to be allowed and retained for the
        // origin.
        open(Manifest.permission.ACCESS_FINE_LOCATION)
        var answer: Triple<String?, Boolean, Boolean>? = null
        shell!!.webView.webChromeClient.onGeolocationPermissionsShowPrompt("https://app.example") { origin, allow, retain ->
            answer = Triple(origin, allow, retain)
        }
        assertEquals(Triple("https://app.example", true, true), answer)
    }
}
