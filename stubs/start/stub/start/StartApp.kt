// Start command's host: stands in for the Android device. It starts the stub backend, points the app's settings
// at it, launches the app under Robolectric from its launcher and prints what each screen shows.
package stub.start

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.jallador.dialogeon.StubRule
import com.jallador.dialogeon.waitFor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val stub = StubRule()

    @Test fun start() {
        println("stub backend: ${stub.backend.httpBaseUrl()} ${stub.backend.wsUrl()}")
        var next: Intent? = stub.context.packageManager.getLaunchIntentForPackage(stub.context.packageName)
        while (next != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<Activity>
            val screen = Robolectric.buildActivity(type, next).setup().get()
            next = null
            runCatching { waitFor(5_000) { next = shadowOf(screen).nextStartedActivity; next != null } }
            println("== ${type.simpleName}")
            show(screen.window.decorView)
        }
    }

    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is WebView -> println("  web page: ${shadowOf(view).lastLoadedUrl}")
            is TextView -> if (view.text.isNotBlank()) println("  ${view.text}")
            is ViewGroup -> for (i in 0 until view.childCount) show(view.getChildAt(i))
        }
    }
}
