/*
 * Test harness that makes Dart-side calls behave synchronously. Channel builds and starts a
 * MainActivity and sends each call through the engine's messenger on the video export channel,
 * with a fresh Reply. It then pumps the main Looper until that Reply is answered or a minute
 * passes. Reply records whichever of success, error or notImplemented arrives, and Channel.call
 * returns it for assertions.
 */
package com.garlelio.picture_diary

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What the Dart side gets back for one call. */
class Reply : MethodChannel.Result {
    /**
     * The polling loop in Channel.call reads this; it is volatile so that a write made on another
     * thread is seen there.
     */
    @Volatile var answered = false
    var value: Any? = null
    var errorCode: String? = null
    var errorMessage: String? = null

    override fun success(result: Any?) { value = result; answered = true }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode; this.errorMessage = errorMessage; answered = true
    }

    override fun notImplemented() { errorCode = "notImplemented"; answered = true }

    /**
     * A success shows its value. An error shows the code and message and drops a null message, so
     * notImplemented prints as just "notImplemented".
     */
    override fun toString() = if (errorCode == null) "success: $value" else listOfNotNull(errorCode, errorMessage).joinToString(": ")
}

/** Starts MainActivity and sends calls on its engine's video export channel, as the Dart side does. */
class Channel {
    /**
     * setup() takes the activity through create, start and resume, so onCreate has already built
     * the engine before any call.
     */
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun call(method: String, arguments: Map<String, Any?>? = null): Reply {
        val reply = Reply()
        activity.flutterEngine!!.dartExecutor.binaryMessenger
            .send("com.picture_diary/video_export", MethodCall(method, arguments), reply)
        // Replies from background work arrive through the main Looper.
        val deadline = System.currentTimeMillis() + 60_000
        while (!reply.answered && System.currentTimeMillis() < deadline) {
            // Each pass runs the main Looper's queued tasks, then sleeps briefly so background
            // threads can post theirs.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        check(reply.answered) { "no reply to $method" }
        return reply
    }
}
