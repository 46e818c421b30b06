package com.talratia

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import checkinserver.CheckInServer
import com.talratia.activities.LocatorActivity
import com.talratia.activities.Splash
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start: Splash, pointed at the check-in server stand-in by its urlBase extra, then each
 * screen that the app opens by itself. Each screen's name and texts are printed and its picture saved
 * under target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    private val server = CheckInServer()

    @Before
    fun startServer() = server.start()

    @After
    fun stopServer() = server.stop()

    @Test
    fun startShowsSplashThenLocator() {
        val intent = Intent(RuntimeEnvironment.getApplication(), Splash::class.java)
            .putExtra("urlBase", server.baseUrl)
        val splash = AppDriver.launch<Splash>(intent)
        AppDriver.show(splash, File("target/screens/1-Splash.png"))
        val next = AppDriver.follow<android.app.Activity>(splash)!!
        AppDriver.runUntil(3000) { false }
        AppDriver.show(next, File("target/screens/2-${next.javaClass.simpleName}.png"))
        assertEquals(LocatorActivity::class.java, next.javaClass)
    }
}
