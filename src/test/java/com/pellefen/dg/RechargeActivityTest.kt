/*
 * Drives RechargeActivity under Robolectric against the local key server, checking the screen's
 * setup, its two ways to close, the cache clearing, the form it posts, the error path and how its
 * WebViewClient handles pages. Each test opens a fresh activity through openRecharge. The tests
 * that need the key server first pump the main looper with awaitOutcome until a post or an error
 * dialog appears, and only then assert. The key server is started before every test, but start
 * returns at once after the first call, so all tests share one server and its privateKeys map,
 * keyed by order id.
 */
package com.pellefen.dg

import android.net.Uri
import android.util.Base64
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import portal.KeyServer
import javax.crypto.Cipher

@RunWith(RobolectricTestRunner::class)
class RechargeActivityTest {
    /**
     * The amount has spaces on both sides so the payment test can see where the screen trims it:
     * the plain amount field must read 250.00, while the encrypted text keeps " 250.00 " as given.
     */
    private val order = mapOf("amount" to " 250.00 ", "orderId" to "order-7", "name" to "Asha Rao", "address" to "12 MG Road", "pinCode" to "560001")

    @Before
    fun startKeyServer() = KeyServer.start()

    /**
     * A minimal main-frame GET request, so the test can call shouldOverrideUrlLoading directly;
     * only getUrl differs between calls.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun openingShowsToolbarSpinnerStatusBarAndWebView() {
        val activity = openRecharge(order)
        assertTrue(activity.findViewById<Toolbar>(R.id.rechargeToolBar).navigationIcon != null)
        assertFalse(spinnerHidden(activity))
        assertEquals(0xFF00574B.toInt(), activity.window.statusBarColor)
        val settings = activity.findViewById<WebView>(R.id.rechargeWebView).settings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled)
    }

    @Test
    fun backArrowAndHomeItemCloseTheScreen() {
        val arrowed = openRecharge(order)
        val bar = arrowed.findViewById<Toolbar>(R.id.rechargeToolBar)
        (0 until bar.childCount).map { bar.getChildAt(it) }.first { it is ImageButton }.performClick()
        assertTrue(arrowed.isFinishing)
        val homed = openRecharge(order)
        assertTrue(homed.onContextItemSelected(RoboMenuItem(android.R.id.home)) && homed.isFinishing)
    }

    @Test
    fun resumingClearsTheCacheWithDisk() {
        val shadow = postedShadow(openRecharge(order))
        assertTrue(shadow.wasClearCacheCalled() && shadow.didClearCacheIncludeDiskFiles())
    }

    @Test
    fun payingPostsTheOrderWithEncryptedAmount() {
        val activity = openRecharge(order)
        awaitOutcome(activity, 30)
        val posted = postedShadow(activity)
        assertEquals("https://secure.ccavenue.com/transaction/initTrans", posted.postedUrl)
        // Splits the body on & and at the first =, URL-decoding each value, so a field missing
        // from the body maps to null and fails the list comparison below.
        val form = String(posted.postedData!!).split("&").associate { it.substringBefore("=") to Uri.decode(it.substringAfter("=")) }
        val fields = listOf("order_id", "billing_name", "delivery_name", "billing_address", "delivery_zip", "amount", "currency")
        assertEquals(listOf("order-7", "Asha Rao", "Asha Rao", "12 MG Road", "560001", "250.00", "INR"), fields.map { form[it] })
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        // The key server stored this private key under the order id when the screen fetched the
        // public key, so only the matching key can decrypt enc_val.
        cipher.init(Cipher.DECRYPT_MODE, KeyServer.privateKeys["order-7"])
        assertEquals("amount= 250.00 &currency=INR", String(cipher.doFinal(Base64.decode(form["enc_val"], Base64.DEFAULT))))
    }

    @Test
    fun refusedOrderShowsTheErrorAndPostsNothing() {
        // Without orderId the key server answers "!ERROR!", a newline and the reason; the dialog
        // shows those two lines joined, as the message check below shows, and the spinner must be
        // hidden with nothing posted.
        val activity = openRecharge(order - "orderId")
        awaitOutcome(activity, 30)
        val dialog = shadowOf(errorDialog())
        assertEquals("Error!!!", dialog.title)
        assertEquals("!ERROR!The order_id is missing", dialog.message)
        assertTrue(spinnerHidden(activity))
        assertNull(postedShadow(activity).postedUrl)
    }

    @Test
    fun paymentPagesAreHandledByTheInstalledClient() {
        val activity = openRecharge(order)
        awaitOutcome(activity, 30)
        val webView = activity.findViewById<WebView>(R.id.rechargeWebView)
        val client = shadowOf(webView).webViewClient
        val shadow = postedShadow(activity)
        // A page on the payment host only hides the spinner and loads nothing, so lastLoadedUrl
        // stays null.
        client.onPageFinished(webView, "https://secure.ccavenue.com/transaction/pay")
        assertTrue(spinnerHidden(activity))
        assertNull(shadow.lastLoadedUrl)
        // The response-handler page instead makes the client load a javascript: URL into the same
        // WebView.
        client.onPageFinished(webView, "https://portal.example/ccavResponseHandler.jsp")
        assertTrue(shadow.lastLoadedUrl.startsWith("javascript:window.HTMLOUT.processHTML("))
        // A URL on the payment host is loaded into this WebView and reported as handled, whereas a
        // URL carrying the back parameter finishes the screen.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://secure.ccavenue.com/next")))
        assertEquals("https://secure.ccavenue.com/next", shadow.lastLoadedUrl)
        assertFalse(activity.isFinishing)
        client.shouldOverrideUrlLoading(webView, request("https://pg.example/?back=http://google.com"))
        assertTrue(activity.isFinishing)
    }
}
