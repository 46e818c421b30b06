/*
 * Shows a splash screen, optionally animated, and then opens the next screen once the app's info
 * has been fetched. onResume posts startSplashSequence 1250 ms later on a Handler. That step
 * applies any "urlBase" extra, starts a throttled refresh, and then either plays the waiting and
 * playing animations (725 ms each) or goes straight to routeStartup. routeStartup polls
 * hasFetchedInfo until its retries run out, then shows a no-network dialog. onPause clears and
 * nulls the handler, so later posts through handler?. are dropped.
 */
package com.talratia.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import com.talratia.NCIApp
import com.talratia.R
import com.talratia.services.ServerClient

class Splash : Activity(), Animation.AnimationListener {
    private var handler: Handler? = null
    lateinit var playing: ImageView
    lateinit var waiting: ImageView
    lateinit var animation1: Animation
    lateinit var animation2: Animation
    private var animationsEnabled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.splash)
        handler = Handler()
        // When this is false, the lateinit views and animations are never assigned, so every later
        // use of them is guarded by the same flag.
        animationsEnabled = !resources.getBoolean(R.bool.no_animations)
        if (animationsEnabled) {
            playing = findViewById(R.id.playing)
            waiting = findViewById(R.id.waiting)
            animation1 = AnimationUtils.loadAnimation(this, R.anim.playing)
            animation1.reset()
            animation1.setAnimationListener(this)
            animation2 = AnimationUtils.loadAnimation(this, R.anim.waiting)
            animation2.reset()
            animation2.setAnimationListener(this)
        }
    }

    override fun onPause() {
        handler?.let {
            // Passing null removes every queued step, so a paused splash never animates or routes.
            // onResume builds a new handler and restarts the whole sequence.
            it.removeCallbacksAndMessages(null)
            handler = null
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (animationsEnabled) {
            animation1.reset()
            animation2.reset()
        }
        handler = Handler()
        handler?.postAtTime({ startSplashSequence() }, SystemClock.uptimeMillis() + 1250)
    }

    override fun onAnimationStart(animation: Animation) {
        // no-op
    }

    override fun onAnimationEnd(animation: Animation) {
        // no-op
    }

    override fun onAnimationRepeat(animation: Animation) {
        // no-op
    }

    protected fun startSplashSequence() {
        if (animationsEnabled) {
            waiting.startAnimation(animation1)
            handler?.postAtTime(
                { showPlayingAnimation() },
                SystemClock.uptimeMillis() + 725
            )
        }
        val baseUrl = intent.getStringExtra("urlBase")
        if (baseUrl != null) {
            // The override is set before the refresh below starts.
            ServerClient.baseUrlOverride = baseUrl
        }
        (application as? NCIApp)?.let { nciApp ->
            nciApp.throttledRefresh(nciApp.createServerService())
        }
        if (!animationsEnabled) {
            routeStartup(2)
        }
    }

    protected fun showPlayingAnimation() {
        playing.visibility = View.VISIBLE
        waiting.visibility = View.GONE
        playing.startAnimation(animation2)
        handler?.postAtTime({ routeStartup(2) }, SystemClock.uptimeMillis() + 725)
    }

    protected fun routeStartup(retries: Int) {
        // Starting from routeStartup(2), info is checked at 2, then at 1 after 3000 ms, and 3000
        // ms later the call with 0 shows the dialog. Pressing OK refetches and starts over at 2.
        if (retries == 0) {
            val dialog = AlertDialog.Builder(this)
            dialog.setTitle(R.string.no_network_title)
            dialog.setMessage(R.string.no_network_msg)
            dialog.setPositiveButton(R.string.ok) { _, _ ->
                val nciApp = application as? NCIApp
                nciApp?.fetchInfoMap(nciApp.createServerService())
                routeStartup(2)
            }
            dialog.show()
            return
        }
        val nciApp = application as? NCIApp
        // Without an NCIApp there is nothing to wait for, so startup proceeds at once.
        if (nciApp == null || nciApp.hasFetchedInfo()) {
            startNextActivity()
        } else {
            handler?.postAtTime(
                { routeStartup(retries - 1) },
                SystemClock.uptimeMillis() + 3000
            )
        }
    }

    protected fun startNextActivity() {
        val nciApp = application as? NCIApp
        val storeInfo = nciApp?.getStoreInfo(null)
        val filters = storeInfo?.getServiceFilters(null)
        val context = applicationContext
        // Null or empty service filters lead to LocatorActivity, and any filters lead to
        // VisitType. The finish() call below removes the splash from the back stack.
        val nextIntent = if (filters == null || filters.isEmpty()) {
            Intent(context, LocatorActivity::class.java)
        } else {
            Intent(context, VisitType::class.java)
        }
        startActivity(nextIntent)
        finish()
    }

    companion object
}
