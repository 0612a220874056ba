/*
 * Drives MainActivity under Robolectric along a user's whole path: the system picker is answered
 * with a generated WAV file, the Player fragment is taken from FragmentManager, and its ExoPlayer
 * is stepped by idling the playback looper and the main looper in turn. Every test calls start()
 * first, and that call sets the controller and fragment fields that all other helpers read.
 * Gestures reach the fragment either straight through onScroll or as raw MotionEvents sent into
 * the PlayerView. The assertions cover seeking, volume, brightness, locking, full-screen state and
 * the player's lifecycle.
 */
package com.automation.world.mediaplayer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import com.google.android.exoplayer2.Player as ExoPlayer

@RunWith(RobolectricTestRunner::class)
class PlayerTest {

    /**
     * These fields are set only by start(), so they stay uninitialised until that call and any
     * earlier read throws.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var fragment: Player

    /** Starts the program, answers its picker with a 1 s WAV and returns the uri it was given. */
    private fun start(): Uri {
        // deleteOnExit removes the file when the JVM ends, not after each test.
        val wav = File.createTempFile("clip", ".wav").apply { deleteOnExit() }
        val samples = 8000
        // This is a 44-byte RIFF header for mono 16-bit PCM at 8000 Hz. 8000 samples of 2 bytes
        // make a 16000-byte data chunk, which lasts 1 s at 16000 bytes a second, and the RIFF size
        // is 36 + 16000 = 16036.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + 2 * samples).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(2 * samples)
        // The data chunk is all zero bytes, so the clip is silent.
        wav.writeBytes(header.array() + ByteArray(2 * samples))
        val uri = Uri.fromFile(wav)

        // setup() runs create, start and resume. With no saved state, onCreate asks for the
        // picker, and the shadow records that request instead of starting anything.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val shadow = shadowOf(controller.get())
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        assertEquals("video/*", request.intent.type)
        // This delivers RESULT_OK with the file uri to onActivityResult, which stores the uri and
        // queues a replace transaction.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        // commit() does not run the transaction at once, so it is run here before the fragment
        // list is read.
        controller.get().supportFragmentManager.executePendingTransactions()
        fragment = controller.get().supportFragmentManager.fragments.single() as Player
        return uri
    }

    /**
     * Each round runs what is queued on the playback looper, then moves the main looper's clock 10
     * ms. 1000 rounds give the 1 s clip up to 10 s of fake time before the test fails with the
     * player's error.
     */
    private fun playUntil(state: Int) {
        repeat(1000) {
            if (fragment.player.playbackState == state) return
            shadowOf(fragment.player.playbackLooper).idle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        fail("player never reached state $state: ${fragment.player.playerError}")
    }

    /**
     * downTime is 0 for every event, and the event time is the current fake uptime.
     */
    private fun touch(action: Int, x: Float, y: Float) =
        MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0)

    /** One scroll event of a drag from (x1, y1) to (x2, y2), as the gesture detector reports it. */
    private fun scroll(x1: Float, y1: Float, x2: Float, y2: Float) =
        fragment.onScroll(touch(MotionEvent.ACTION_DOWN, x1, y1), touch(MotionEvent.ACTION_MOVE, x2, y2), x1 - x2, y1 - y2)

    @Test
    fun startsAndPlaysThePickedFileFullScreen() {
        val uri = start()
        val prefs = controller.get().getSharedPreferences(fragment.prefs, Context.MODE_PRIVATE)
        assertEquals(uri.toString(), prefs.getString("selected_file", null))
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, fragment.playerView.resizeMode)
        assertEquals(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING, fragment.player.videoScalingMode)
        val actionBar = controller.get().supportActionBar!!
        val decor = controller.get().window.decorView

        // The clip is short: the states are seen as they come, after the Player's own listener.
        val seen = mutableMapOf<Int, Pair<Boolean, Int>>()
        fragment.player.addListener(object : ExoPlayer.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                seen[state] = actionBar.isShowing to decor.systemUiVisibility
            }
        })
        playUntil(ExoPlayer.STATE_ENDED)
        val (showing, flags) = seen[ExoPlayer.STATE_READY]!!
        assertFalse(showing)
        assertTrue(flags and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        assertTrue(flags and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0)
        // After ENDED, the test expects the action bar back and only LAYOUT_STABLE left within 200
        // ms of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(actionBar.isShowing)
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, decor.systemUiVisibility)

        // Recreated, the activity gets its Player back from FragmentManager and asks for nothing.
        controller.recreate()
        // null means recreate() asked for no new picker, because onCreate saw a non-null
        // savedInstanceState.
        assertNull(shadowOf(controller.get()).nextStartedActivityForResult)
        assertTrue(controller.get().supportFragmentManager.fragments.single() is Player)
    }

    @Test
    fun horizontalDragSeeks300MsPerEventPast120Px() {
        start()
        // At the end position a backward seek would show. A 100 px drag stays under the 120 px
        // threshold, so neither the position nor controllerHideOnTouch changes.
        playUntil(ExoPlayer.STATE_ENDED)
        val end = fragment.player.currentPosition
        scroll(200f, 100f, 100f, 100f)
        assertEquals(end, fragment.player.currentPosition)
        assertTrue(fragment.playerView.controllerHideOnTouch)

        // A real drag through the PlayerView: each move past 120 px is a further scroll event.
        val view = fragment.playerView
        // The moves put the finger 50, 130 and 150 px from the down point. Only the last two pass
        // 120 px, so two 300 ms steps back give end - 600.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 300f, 100f))
        for (x in listOf(250f, 170f, 150f)) view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, 100f))
        assertEquals(end - 600, fragment.player.currentPosition)
        // The test expects a seeking drag to leave controllerHideOnTouch turned off.
        assertFalse(fragment.playerView.controllerHideOnTouch)

        // A 130 px drag to the right seeks forward 300 ms, from end - 600 to end - 300.
        scroll(10f, 100f, 140f, 100f)
        assertEquals(end - 300, fragment.player.currentPosition)
    }

    @Test
    fun verticalDragOnTheRightStepsBrightness() {
        start()
        // Here x = 300 counts as the right side. A 200 px upward drag raises the brightness bar
        // one step, to 1 of 255, and the window gets screenBrightness 1/255.
        val bar = fragment.brightness_bar
        val window = controller.get().window
        scroll(300f, 300f, 300f, 100f)
        assertEquals(1, bar.secondaryProgress)
        assertEquals(1 / 255f, window.attributes.screenBrightness)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(View.VISIBLE, fragment.barProgressText.visibility)
        assertEquals("0", fragment.barProgressText.text.toString())
        assertEquals(R.drawable.brightness_24dp, shadowOf(fragment.barProgressText.compoundDrawablesRelative[0]).createdFromResId)

        // A downward drag of the same length steps back to 0, and screenBrightness follows to 0f.
        scroll(300f, 100f, 300f, 300f)
        assertEquals(0, bar.secondaryProgress)
        assertEquals(0f, window.attributes.screenBrightness)
    }

    @Test
    fun verticalDragOnTheLeftStepsVolume() {
        start()
        // A downward drag on the left lowers volume by one step of 0.01, from 1 to 0.99, and the
        // bar shows 99.
        scroll(20f, 100f, 20f, 300f)
        assertEquals(0.99f, fragment.player.volume, 0.0001f)
        assertEquals(99, fragment.volume_bar.secondaryProgress)
        assertEquals(View.VISIBLE, fragment.volume_bar.visibility)
        assertEquals("9", fragment.barProgressText.text.toString())
        assertEquals(R.drawable.volume_24dp, shadowOf(fragment.barProgressText.compoundDrawablesRelative[0]).createdFromResId)

        // The upward drag brings volume back to 1, the top of ExoPlayer's volume range.
        scroll(20f, 300f, 20f, 100f)
        assertEquals(1f, fragment.player.volume, 0.0001f)

        // A drag that starts on the exact midpoint changes neither volume nor brightness.
        val middle = (Resources.getSystem().displayMetrics.widthPixels / 2).toFloat()
        // A drag at exactly width / 2 falls on neither side, so volume stays 1 and brightness
        // stays 0.
        scroll(middle, 300f, middle, 100f)
        assertEquals(1f, fragment.player.volume, 0.0001f)
        assertEquals(0, fragment.brightness_bar.secondaryProgress)
    }

    @Test
    fun barsAndLabelHideTwoSecondsAfterASwipe() {
        start()
        // Both swipes happen at the same fake time. At 1.9 s the label is still visible, and at
        // 2.1 s the bars and the label are all GONE.
        scroll(20f, 300f, 20f, 100f)
        scroll(300f, 300f, 300f, 100f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertEquals(View.VISIBLE, fragment.barProgressText.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(View.GONE, fragment.volume_bar.visibility)
        assertEquals(View.GONE, fragment.brightness_bar.visibility)
        assertEquals(View.GONE, fragment.barProgressText.visibility)
    }

    @Test
    fun lockDisablesThePlayerViewUntilUnlocked() {
        start()
        val view = fragment.playerView
        assertEquals(View.GONE, fragment.unlockButton.visibility)
        // performClick returns true only when a click listener ran, so this also checks that
        // lock_button has one.
        assertTrue(fragment.lock_button.performClick())
        assertFalse(view.isEnabled)
        assertFalse(view.useController)
        assertEquals(View.VISIBLE, fragment.unlockButton.visibility)
        // Locked, a drag reaches no gesture.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 20f, 300f))
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 20f, 100f))
        // volume_bar was GONE before the drag, so its staying GONE shows that no volume gesture
        // ran.
        assertEquals(View.GONE, fragment.volume_bar.visibility)

        assertTrue(fragment.unlockButton.performClick())
        assertTrue(view.isEnabled)
        assertTrue(view.useController)
        assertEquals(View.GONE, fragment.unlockButton.visibility)
    }

    @Test
    fun playerStopsWhileHiddenGoesOnWhereItWasAndIsReleasedWithTheView() {
        start()
        // The thread is kept so its liveness can be checked after the fragment and player are
        // gone.
        val thread = fragment.player.playbackLooper.thread
        // If the thread is still alive after join(500) has waited its full time, pause alone did
        // not release the player.
        controller.pause()
        thread.join(500)
        assertTrue(thread.isAlive)
        // The seek sets the position that must survive stop. After stop, the player is expected to
        // be IDLE, not released.
        fragment.player.seekTo(500)
        controller.stop()
        assertEquals(ExoPlayer.STATE_IDLE, fragment.player.playbackState)

        // Back in front, the same clip goes on from where it was.
        controller.restart().resume()
        assertEquals(500, fragment.player.currentPosition)
        playUntil(ExoPlayer.STATE_ENDED)

        // Destroying the activity is expected to release the player, which ends its playback
        // thread within 5 s.
        controller.pause().stop().destroy()
        thread.join(5000)
        assertFalse(thread.isAlive)
    }
}
