/*
 * Checks two members of concurrency.main: dispatcher runs coroutines on the main looper's thread,
 * and createHandler's flag decides whether its messages are asynchronous.
 */
package concurrency.main

import android.os.Looper
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainThreadHandlerTest {
    @Test
    fun dispatcherRunsCoroutineOnMainLooper() {
        var ranOn: Thread? = null
        @Suppress("OPT_IN_USAGE")
        GlobalScope.launch(dispatcher!!) { ranOn = Thread.currentThread() }
        // Robolectric's main looper is paused, so idle() runs the queued coroutine; without it
        // ranOn would stay null.
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(Looper.getMainLooper().thread, ranOn)
    }

    @Test
    fun asyncHandlerPostsAsynchronousMessages() {
        val looper = Looper.getMainLooper()
        // The flag is read after sendToTarget, so it is the one the handler set when queueing the
        // message.
        assertTrue(createHandler(looper, true).obtainMessage().also { it.sendToTarget() }.isAsynchronous)
        assertFalse(createHandler(looper, false).obtainMessage().also { it.sendToTarget() }.isAsynchronous)
    }
}
