package concurrency.main

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

/**
 * Dispatcher running on an asynchronous handler of the main looper, or null when it could not be created.
 */
@JvmField
val dispatcher: HandlerDispatcher? = try {
    val handler = createHandler(Looper.getMainLooper(), true)
    handler.asCoroutineDispatcher()
} catch (t: Throwable) {
    null
}

/**
 * Gets an android [Handler] for [looper]. With [async] its messages are posted asynchronously:
 * through `Handler.createAsync` from API 28, before that through the hidden constructor if present.
 *
 * @param looper the looper the handler runs on
 * @param async true to post asynchronous messages, false otherwise
 */
fun createHandler(looper: Looper, async: Boolean): Handler =
    if (async) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, looper) as Handler
        } else {
            try {
                val constructor = Handler::class.java.getDeclaredConstructor(
                    Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType
                )
                constructor.newInstance(looper, null, true)
            } catch (e: NoSuchMethodException) {
                // Hidden constructor absent. Fall back to non-@hide version.
                Handler(looper)
            }
        }
    } else {
        Handler(looper)
    }

@Volatile
private var choreographer: Choreographer? = null
