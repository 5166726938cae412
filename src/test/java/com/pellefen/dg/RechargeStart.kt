/*
 * Helpers shared by the tests to open RechargeActivity and read what it did, plus a manual run
 * that opens it with extras taken from system properties. openRecharge takes the activity through
 * setup, so onCreate, onStart and onResume have all run before it returns. postedShadow,
 * errorDialog and spinnerHidden then read the recorded post, the latest alert dialog and the
 * progress spinner. awaitOutcome must come before any check that depends on the key server's
 * answer, because it idles the main looper so that work posted there runs.
 */
package com.pellefen.dg

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import portal.KeyServer

/** Opens RechargeActivity as the Flutter app does: an Intent whose string extras hold the order. */
fun openRecharge(extras: Map<String, String>): RechargeActivity {
    val intent = Intent(RuntimeEnvironment.getApplication(), RechargeActivity::class.java)
    extras.forEach { (key, value) -> intent.putExtra(key, value) }
    return Robolectric.buildActivity(RechargeActivity::class.java, intent).setup().get()
}

fun postedShadow(activity: RechargeActivity): PostingShadowWebView = Shadow.extract(activity.findViewById(R.id.rechargeWebView))

fun errorDialog() = ShadowAlertDialog.getLatestAlertDialog()

fun spinnerHidden(activity: RechargeActivity) = activity.findViewById<ProgressBar>(R.id.progress_circular).visibility == View.INVISIBLE

/** Runs the main looper until the screen posts its form or shows an error. */
fun awaitOutcome(activity: RechargeActivity, seconds: Int) {
    // For 30 seconds the deadline is now plus 30000 ms. The loop stops early once a post or any
    // alert dialog exists, and at the deadline it returns quietly, leaving the caller's assertions
    // to fail.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end && postedShadow(activity).postedUrl == null && errorDialog() == null) {
        // The sleep lets real time pass between idles, since the key server answers on its own
        // thread.
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** The README's start: with the key server stand-in up, opens the screen with each -Dextra.NAME as an extra. */
@RunWith(RobolectricTestRunner::class)
class RechargeStart {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        KeyServer.start()
        // A property such as -Dextra.orderId=order-7 becomes the extra orderId with the value
        // order-7; with no such properties the screen opens with no extras at all.
        val names = System.getProperties().stringPropertyNames().filter { it.startsWith("extra.") }
        val activity = openRecharge(names.associate { it.removePrefix("extra.") to System.getProperty(it) })
        awaitOutcome(activity, 70)
        val posted = postedShadow(activity)
        val dialog = errorDialog()
        // A recorded post is reported ahead of an error dialog if both exist.
        println(when {
            posted.postedUrl != null -> "Posted to ${posted.postedUrl}: ${String(posted.postedData!!)}"
            dialog != null -> "Error dialog: ${shadowOf(dialog).title}: ${shadowOf(dialog).message}"
            else -> "Still waiting for the key server"
        })
    }
}
