// Stand-in for Anko's async helpers (not served): the task runs on a background thread, the callback on the main
// thread while its receiver lives (for a fragment: while it is added).
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val executor = Executors.newCachedThreadPool()
private val mainHandler = Handler(Looper.getMainLooper())

fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return executor.submit<Unit> { context.task() }
}

/** Posts [f] to the main thread; returns false when the receiver is already gone. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    weakRef.get() ?: return false
    mainHandler.post {
        val receiver = weakRef.get()
        if (receiver != null && (receiver !is Fragment || receiver.isAdded)) f(receiver)
    }
    return true
}
