/*
 * Tests MainActivity as a web shell that loads the stub backend's page with nativeShell=1. Intents
 * from a notification, a share, a data URL or a plain relaunch each decide the URL that is loaded.
 * Shared text and files are staged in NativeShareStore, and the page's metadata is read back to
 * check them. The root view is padded to the window insets. The legacy UserActionActivity is shown
 * forwarding its peer to the shell and finishing.
 */
package com.jallador.dialogeon

import android.content.Intent
import android.graphics.Insets
import android.net.Uri
import android.view.View
import android.view.WindowInsets
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Jobs 2 (web shell) and 4 (the legacy chat screen forwards to it). */
@RunWith(RobolectricTestRunner::class)
class WebShellTest {
    @get:Rule val stub = StubRule()
    /**
     * Every expected URL starts with this; peer parameters are appended after it with an
     * ampersand.
     */
    private val shellUrl get() = stub.backend.httpBaseUrl() + "/?nativeShell=1"

    private fun file(name: String, text: String) = sharedFile(name, text.toByteArray())
    private fun pendingShare() = JSONObject(NativeShareStore.consumePendingMetaJson(stub.context)!!)

    @Test fun notificationOpensItsPeerAndASharedTextAndFileAreStaged() {
        // The notification's content intent is read back through its shadow and launched. The name
        // Bob & Co arrives percent-encoded, with a space as %20 and & as %26.
        val open = shadowOf(ChatNotif.buildMessage(stub.context, "1007", "Bob & Co", "hi").contentIntent).savedIntent
        val controller = Robolectric.buildActivity(MainActivity::class.java, open).setup()
        assertEquals("$shellUrl&peerUserId=1007&peerName=Bob%20%26%20Co", loaded(controller.get()))

        controller.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, " look at this ").putExtra(Intent.EXTRA_STREAM, file("note.txt", "hello share")))
        // A share reloads the plain shell URL and drops the earlier peer; the shared text is
        // trimmed, and size 11 is the byte length of hello share.
        assertEquals(shellUrl, loaded(controller.get()))
        val share = pendingShare()
        assertEquals("look at this", share.getString("text"))
        val staged = share.getJSONArray("files").getJSONObject(0)
        assertEquals("note.txt", staged.getString("name"))
        assertEquals(11, staged.getInt("size"))
    }

    @Test fun runningShellReloadsOnlyForAPeerOrAShareAndPadsForTheKeyboard() {
        // Created without bytes, so the share includes a file the shell cannot read.
        val missing = sharedFile("gone.png")
        val private = Uri.fromFile(File(stub.context.filesDir, "secret.txt").apply { writeText("private") }) // not taken from another app
        val multiple = Intent(stub.context, MainActivity::class.java).setAction(Intent.ACTION_SEND_MULTIPLE)
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(file("a.txt", "A"), missing, private, file("b.txt", "BB")))
        val controller = Robolectric.buildActivity(MainActivity::class.java, multiple).setup()
        assertEquals(shellUrl, loaded(controller.get()))
        val files = pendingShare().getJSONArray("files")
        // The missing file and the app's own private file are dropped, and the two readable files
        // keep their order.
        assertEquals(listOf("a.txt", "b.txt"), (0 until files.length()).map { files.getJSONObject(it).getString("name") })

        // A peer named only in the data URL's query, then a plain relaunch that keeps the page.
        controller.newIntent(Intent(stub.context, MainActivity::class.java).setData(Uri.parse("$shellUrl&peerUserId=1008&peerName=Cy")))
        assertEquals("$shellUrl&peerUserId=1008&peerName=Cy", loaded(controller.get()))
        controller.newIntent(Intent(stub.context, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_PEER_USER_ID, "  "))
        // A blank peer extra does not change the page, so the URL from the data intent stays.
        assertEquals("$shellUrl&peerUserId=1008&peerName=Cy", loaded(controller.get()))

        val root = controller.get().findViewById<View>(R.id.shellRoot)
        // The window's insets as a resizing keyboard brings them (status bar on top, keyboard below).
        @Suppress("DEPRECATION")
        root.dispatchApplyWindowInsets(WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 24, 0, 600)).build())
        // The top inset (24) and the keyboard's bottom inset (600) become the root's padding.
        assertEquals(24 to 600, root.paddingTop to root.paddingBottom)
    }

    @Test fun legacyChatScreenForwardsThePeerToTheShellAndCloses() {
        val data = Uri.parse("https://web.messenger.example/chat")
        // The id is sent with spaces around it, and the forwarded URL shows it trimmed to 1005.
        val legacy = Robolectric.buildActivity(UserActionActivity::class.java, Intent(Intent.ACTION_VIEW, data)
            .putExtra(UserActionActivity.EXTRA_USER_ID, " 1005 ").putExtra(UserActionActivity.EXTRA_USER_NAME, "Ann Lee"))
        // Finishing in onCreate: the system goes straight to onDestroy.
        val screen = legacy.create().get()
        assertTrue(screen.isFinishing)
        // Destroyed before reading the started intent, as finishing in onCreate leads straight to
        // onDestroy.
        legacy.destroy()
        val forwarded = shadowOf(screen).nextStartedActivity
        assertEquals(MainActivity::class.java.name, forwarded.component!!.className)
        assertEquals(Intent.ACTION_VIEW to data, forwarded.action to forwarded.data)
        // The flags must be exactly these two, so the forward reuses a running shell instead of
        // stacking a new one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, forwarded.flags)
        assertEquals("$shellUrl&peerUserId=1005&peerName=Ann%20Lee",
            loaded(Robolectric.buildActivity(MainActivity::class.java, forwarded).setup().get()))

        // A blank name is not forwarded; the shell then names only the peer id.
        val unnamed = Robolectric.buildActivity(UserActionActivity::class.java,
            Intent().putExtra(UserActionActivity.EXTRA_USER_ID, "1006").putExtra(UserActionActivity.EXTRA_USER_NAME, " ")).create()
        // Read before destroy here, which shows the forwarded intent is already recorded once
        // create has run.
        val next = shadowOf(unnamed.get()).nextStartedActivity
        unnamed.destroy()
        assertEquals("$shellUrl&peerUserId=1006", loaded(Robolectric.buildActivity(MainActivity::class.java, next).setup().get()))
    }
}
