/*
 * Runs a payment checkout inside a WebView: it reads order and billing details from its launch
 * intent, asks a server for an RSA key for the order, encrypts amount and currency with that key,
 * and POSTs a form of order, billing and delivery fields to the gateway. Control runs onCreate,
 * then loadRsaKey, then the Volley callback, then renderView. renderView encrypts on the IO
 * dispatcher and switches to Main to drive the WebView. PaymentWebViewClient hides the progress
 * bar after each page, keeps links inside the view and closes the screen on one exit URL. Key
 * request failures end in an alert dialog.
 */
package com.pellefen.dg

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import io.flutter.embedding.android.FlutterActivity

import java.io.UnsupportedEncodingException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import utils.ParamUtils
import utils.RsaUtils

class RechargeActivity : FlutterActivity() {
    /**
     * These fields are filled from intent extras in onCreate and become null when an extra is
     * absent. renderView reads them to build the posted form, so they must be set before the key
     * request returns.
     */
    private var amount: String? = ""
    private var orderId: String? = ""
    private var customerIdentifier: String? = ""
    private var name: String? = ""
    private var email: String? = ""
    private var pinCode: String? = ""
    private var address: String? = ""
    private var mobileNo: String? = ""
    private var city: String? = ""
    private var state: String? = ""
    private var country: String? = ""
    /**
     * Holds the encrypted amount and currency. It is written on the IO thread and read on Main,
     * and it goes into the form as enc_val.
     */
    private var encVal: String? = ""
    /**
     * Assigned only when the key request returns a non-empty body, so it is never read before that
     * point.
     */
    private lateinit var response: String
    private var mp1: String? = ""
    private var mp2: String? = ""
    private var mp3: String? = ""
    private var mp4: String? = ""
    private var mp5: String? = ""
    private lateinit var rechargeWebView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var requestQueue: RequestQueue
    /**
     * Builds and queues a POST for the order's key. Volley runs the listeners on the main thread,
     * which lets them touch the progress bar and dialogs directly.
     */
    private fun loadRsaKey(orderId: String?) {
        val getRsaRequest: Request<String> = object : StringRequest(Request.Method.POST, "https://portal.example/pg/android_response_handler/GetRSA.php", Response.Listener<String> { x ->
            Log.d("RechargeActivity", "getRSAKey: $x")
            // A null or empty body counts as a failure and is reported the same way as a network
            // error.
            if (x != null && x != "") {
                response = x
                // Only a body containing the literal "!ERROR!" marker is shown to the user. Any
                // other body is treated as the key.
                if (response.contains("!ERROR!")) {
                    progressBar.visibility = View.INVISIBLE
                    showError(response)
                } else {
                    renderView(response)
                }
            } else {
                progressBar.visibility = View.INVISIBLE
                showError("No response")
            }
        }, Response.ErrorListener { progressBar.visibility = View.INVISIBLE; showError("No response") }) {
            // Volley sends this map as the form-encoded body of the POST. The order id comes from
            // the captured argument, not the field.
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["YOUR_ACCESS_CODE"] = "YOUR_ACCESS_CODE"
                params["order_id"] = orderId.toString()
                params["Set-Cookie"] = "HttpOnly;Secure;SameSite=Strict"
                return params
            }
        }
        // Uses a 30000 ms socket timeout with Volley's default retry count and backoff multiplier.
        getRsaRequest.setRetryPolicy(DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        // A new queue is created on each call, and onDestroy stops the most recent one.
        requestQueue = Volley.newRequestQueue(this@RechargeActivity)
        requestQueue.add(getRsaRequest)
    }

    private fun renderView(response: String) {
        Log.d("RechargeActivity", "renderView: $response")
        lifecycleScope.launch(Dispatchers.IO) {
            // A body containing "ERROR" without the bang markers passes the check in loadRsaKey
            // but fails here. Nothing is posted, and the progress bar stays visible.
            if (ParamUtils.checkNull(response) != "" && !ParamUtils.checkNull(response).contains("ERROR")) {
                val rsaKey = response
                val vEncVal = StringBuilder("")
                vEncVal.append(ParamUtils.addToPostParams("amount", amount))
                vEncVal.append(ParamUtils.addToPostParams("currency", "INR"))
                // drop the trailing separator before encrypting
                // Set before switching to Main, so enc_val in the form below is already filled.
                encVal = RsaUtils.encrypt(vEncVal.substring(0, vEncVal.length - 1), rsaKey)
                // The WebView may only be touched on the main thread, hence the switch from IO.
                launch(Dispatchers.Main) {
                    rechargeWebView.setWebViewClient(PaymentWebViewClient(this@RechargeActivity))
                    // For example, a null amount extra is turned into a string by checkNull before
                    // trimming. The value is sent in clear as amount next to the encrypted
                    // enc_val.
                    val vAmount: String = ParamUtils.checkNull(this@RechargeActivity.amount).trim()
                    try {
                        val data = "access_code=" + Uri.encode("YOUR_ACCESS_CODE", "UTF-8") + "&merchant_id=" + Uri.encode("YOUR_MERCHANT_ID", "UTF-8") + "&order_id=" + Uri.encode(orderId, "UTF-8") + "&redirect_url=" + Uri.encode("https://portal.example/Pg_responseController/responseMobileAPP/success", "UTF-8") +
                                "&billing_name=" + Uri.encode(name, "UTF-8") + "&billing_address=" + Uri.encode(address, "UTF-8") + "&billing_city=" + Uri.encode(city, "UTF-8") + "&billing_state=" + Uri.encode(state, "UTF-8") + "&billing_country=" + Uri.encode(country, "UTF-8") +
                                "&billing_zip=" + Uri.encode(pinCode, "UTF-8") + "&billing_tel=" + Uri.encode(mobileNo, "UTF-8") + "&billing_email=" + Uri.encode(email, "UTF-8") + "&delivery_name=" + Uri.encode(name, "UTF-8") +
                                "&delivery_address=" + Uri.encode(address, "UTF-8") + "&delivery_city=" + Uri.encode(city, "UTF-8") + "&delivery_state=" + Uri.encode(state, "UTF-8") + "&delivery_country=" + Uri.encode(country, "UTF-8") +
                                "&delivery_zip=" + Uri.encode(pinCode, "UTF-8") + "&delivery_tel=" + Uri.encode("", "UTF-8") + "&delivery_email=" + Uri.encode("", "UTF-8") + "&merchant_param1=" + Uri.encode("Example Company", "UTF-8") +
                                "&merchant_param2=" + Uri.encode(mp2, "UTF-8") + "&merchant_param3=" + Uri.encode(mp3, "UTF-8") + "&merchant_param4=" + Uri.encode(mp4, "UTF-8") + "&merchant_param5=" + Uri.encode(mp5, "UTF-8") +
                                "&customer_identifier=" + Uri.encode(customerIdentifier, "UTF-8") + "&cancel_url=" + Uri.encode("https://portal.example/Pg_responseController/responseMobileAPP/cancel", "UTF-8") +
                                "&enc_val=" + Uri.encode(encVal, "UTF-8") + "&currency=" + Uri.encode("INR", "UTF-8") + "&amount=" + Uri.encode(vAmount, "UTF-8")
                        // postUrl expects the body as raw bytes in
                        // application/x-www-form-urlencoded form, so the query-style string is
                        // encoded as UTF-8 here.
                        val postData: ByteArray = data.toByteArray(Charsets.UTF_8)
                        // This navigates the view, and each page it then loads passes through
                        // PaymentWebViewClient.
                        rechargeWebView.postUrl("https://secure.ccavenue.com/transaction/initTrans", postData)
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * This nested class can reach the activity's private progressBar and rechargeWebView through
     * the stored reference.
     */
    private class PaymentWebViewClient(rechargeActivity: RechargeActivity) : WebViewClient() {
        private val activity: RechargeActivity

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Runs for every finished page, including redirects inside the gateway flow, so the
            // spinner is hidden after the first page loads.
            activity.progressBar.visibility = View.INVISIBLE
            // on the gateway's response page, hand the page HTML to window.HTMLOUT
            if (url != null && url.contains("/ccavResponseHandler.jsp")) {
                // A javascript: URL runs the script in the page that is currently loaded. It wraps
                // the html element's inner markup in head tags before passing it on.
                activity.rechargeWebView.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');")
            }
        }

        /**
         * Always returns true, so the WebView never handles a navigation by default. Each URL is
         * either reloaded explicitly in the same view or ends the activity.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            if (request?.url.toString().contains("http://google.com")) {
                activity.finish()
            } else {
                view?.loadUrl(request?.url.toString())
            }
            return true
        }

        init {
            activity = rechargeActivity
        }
    }

    private fun showError(response: String) {
        // The dialog is built on the activity's context, so the caller must still be on the main
        // thread, as the Volley listeners are.
        val alertDialog = AlertDialog.Builder(getContext()).create()
        alertDialog.setTitle("Error!!!")
        // Newlines are removed, not replaced by spaces, so "Bad\norder" is shown as "Badorder".
        val message: String = if (response.contains("\n")) {
            response.replace("\n", "")
        } else {
            response
        }
        alertDialog.setMessage(message)
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK") { dialog, which -> dialog.dismiss() }
        alertDialog.show()
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // android.R.id.home finishes the screen, matching the toolbar's navigation click.
            android.R.id.home -> {
                this.finish()
                return true
            }
        }
        return super.onContextItemSelected(item)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recharge)
        val myToolbar = findViewById<Toolbar>(R.id.rechargeToolBar)
        myToolbar.setNavigationIcon(R.drawable.ic_back_24)
        myToolbar.setNavigationOnClickListener { finish() }

        // Draws the status bar background in the app's dark primary colour, which needs the
        // system-bar flag set first.
        val window: Window = activity.window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark))
        amount = getIntent().getStringExtra("amount")
        orderId = getIntent().getStringExtra("orderId")
        customerIdentifier = getIntent().getStringExtra("customerIdentifier")
        name = getIntent().getStringExtra("name")
        email = getIntent().getStringExtra("email")
        pinCode = getIntent().getStringExtra("pinCode")
        address = getIntent().getStringExtra("address")
        mobileNo = getIntent().getStringExtra("mobileNo")
        city = getIntent().getStringExtra("city")
        state = getIntent().getStringExtra("state")
        country = getIntent().getStringExtra("country")
        mp1 = getIntent().getStringExtra("mp1")
        mp2 = getIntent().getStringExtra("mp2")
        mp3 = getIntent().getStringExtra("mp3")
        mp4 = getIntent().getStringExtra("mp4")
        mp5 = getIntent().getStringExtra("mp5")
        // The views must be found before loadRsaKey, because its callbacks and renderView use
        // these lateinit fields.
        rechargeWebView = findViewById(R.id.rechargeWebView)
        progressBar = findViewById(R.id.progress_circular)
        val webSettings: WebSettings = rechargeWebView.getSettings()
        // The gateway pages and the injected javascript: URL in onPageFinished both need
        // JavaScript. DOM storage is also enabled for the gateway pages.
        webSettings.setJavaScriptEnabled(true)
        webSettings.setLoadsImagesAutomatically(true)
        rechargeWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY)
        webSettings.setDomStorageEnabled(true)
        loadRsaKey(orderId)
    }

    override fun onResume() {
        super.onResume()
        // Passing true clears disk files as well as memory cache, and this happens on every
        // resume.
        rechargeWebView.clearCache(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the key request queue so that its callbacks do not reach a destroyed activity's
        // views.
        requestQueue.stop()
    }
}
