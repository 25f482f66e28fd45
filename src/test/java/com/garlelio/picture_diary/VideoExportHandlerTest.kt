/*
 * Robolectric tests of the video export channel as MainActivity serves it, each driving calls
 * through Channel and checking reply values or error codes. The encoding tests write solid-colour
 * PNG frames and run createVideoFromFrames through ShadowVideoEncoder. They then split the output
 * into its per-frame JPEGs to check the frame count, size and centre colour. The gallery tests
 * read MediaStore back through the activity's content resolver.
 */
package com.garlelio.picture_diary

import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.provider.MediaStore
import java.io.File
import kotlin.math.abs
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ShadowVideoEncoder

@RunWith(RobolectricTestRunner::class)
class VideoExportHandlerTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Lazy, so each test builds its activity only at its first call.
     */
    private val channel by lazy { Channel() }

    @Test
    fun startedActivityServesTheChannel() {
        assertEquals(true, channel.call("isVideoExportSupported").value)
        // A method the handler does not know must answer notImplemented, which Reply records as
        // that error code.
        assertEquals("notImplemented", channel.call("exportGif").errorCode)
    }

    @Test
    fun tempVideoDirectoryIsCreatedInCache() {
        val dir = File(channel.activity.cacheDir, "video_export")
        assertEquals(dir.absolutePath, channel.call("getTempVideoDirectory").value)
        assertTrue(dir.isDirectory)
    }

    @Test
    fun framesAreEncodedInOrder() {
        val output = File(folder.root, "video.mp4").path
        val reply = create(listOf(frame(Color.RED), frame(Color.GREEN), frame(Color.BLUE)), 320, 240, output)
        assertEquals(output, reply.value)
        // Each 64x48 frame must come out at 320x240, in the order given.
        assertFrames(output, 320, 240, Color.RED, Color.GREEN, Color.BLUE)
    }

    @Test
    fun formatReportedOnlyAfterEndOfInputStillStartsTheMuxer() {
        // Holds back all encoder output, including the format change, until end of input, so the
        // format first appears only then and must still start the muxer.
        ShadowVideoEncoder.holdOutputUntilEnd = true
        try {
            val output = File(folder.root, "video.mp4").path
            assertEquals(output, create(listOf(frame(Color.RED)), 320, 240, output).value)
            assertFrames(output, 320, 240, Color.RED)
        } finally {
            // The flag lives in the companion object, so it is reset here or it would carry into
            // later tests.
            ShadowVideoEncoder.holdOutputUntilEnd = false
        }
    }

    @Test
    fun unreadableFramesAreSkippedAndSizeIsStandardized() {
        // A file that decodes to no image must be dropped, which leaves two frames.
        val unreadable = folder.newFile().apply { writeText("not an image") }.path
        val output = File(folder.root, "video.mp4").path
        create(listOf(frame(Color.RED), unreadable, frame(Color.BLUE)), 1081, 50, output)
        // The requested 1081x50 is expected as 1072x64, both multiples of 16 (67 and 4 times 16).
        assertFrames(output, 1072, 64, Color.RED, Color.BLUE)
    }

    @Test
    fun failureInsideCreationAnswersVideoCreationError() {
        // The output's parent folder does not exist, so the failure inside creation must answer
        // VIDEO_CREATION_ERROR.
        val reply = create(listOf(frame(Color.RED)), 320, 240, File(folder.root, "missing/video.mp4").path)
        assertEquals("VIDEO_CREATION_ERROR", reply.errorCode)
    }

    @Test
    fun missingArgumentsAnswerInvalidArguments() {
        // Height is left out, so this otherwise complete call must be refused; a save with no
        // videoPath must be refused too.
        val arguments = mapOf("framePaths" to listOf(frame(Color.RED)), "outputPath" to "v.mp4", "frameRate" to 30.0, "width" to 320)
        assertEquals("INVALID_ARGUMENTS", channel.call("createVideoFromFrames", arguments).errorCode)
        assertEquals("INVALID_ARGUMENTS", channel.call("saveVideoToGallery", mapOf()).errorCode)
    }

    @Test
    fun savedVideoIsPublishedUnderMovies() {
        val video = folder.newFile().apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        assertEquals(true, channel.call("saveVideoToGallery", mapOf("videoPath" to video.path)).value)

        val resolver = channel.activity.contentResolver
        val columns = arrayOf(
            MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.RELATIVE_PATH, MediaStore.Video.Media.IS_PENDING
        )
        // The cursor's columns follow the columns array: id, name, type, relative path, pending.
        resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null, null, null)!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertTrue(it.getString(1).matches(Regex("exported_video_\\d+\\.mp4")))
            assertEquals("video/mp4", it.getString(2))
            assertTrue(it.getString(3).startsWith("Movies"))
            // An IS_PENDING of 0 means the entry was finished and made visible.
            assertEquals(0, it.getInt(4))
            val uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, it.getLong(0))
            assertArrayEquals(video.readBytes(), resolver.openInputStream(uri)!!.use { stream -> stream.readBytes() })
        }
    }

    @Test
    fun missingVideoFileAnswersFalseAndAddsNoEntry() {
        // A path with no file must answer false rather than an error, and must leave MediaStore
        // empty.
        assertEquals(false, channel.call("saveVideoToGallery", mapOf("videoPath" to folder.root.path + "/none.mp4")).value)
        val cursor = channel.activity.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)
        assertEquals(0, cursor!!.use { it.count })
    }

    private fun create(frames: List<String>, width: Int, height: Int, output: String) = channel.call(
        "createVideoFromFrames",
        mapOf("framePaths" to frames, "outputPath" to output, "frameRate" to 30.0, "width" to width, "height" to height)
    )

    /**
     * Writes a solid 64x48 PNG of the colour to a new temp file and returns its path.
     */
    private fun frame(colour: Int): String {
        val file = folder.newFile()
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.path
    }

    /** The encoder stand-in writes each frame as a JPEG, one after another: splits them at their start markers. */
    private fun assertFrames(path: String, width: Int, height: Int, vararg colours: Int) {
        val bytes = File(path).readBytes()
        // Collects the index of every FF D8 FF sequence, which begins each JPEG; positions too
        // close to the end to hold three bytes are skipped.
        val starts = bytes.indices.filter {
            it + 2 < bytes.size && bytes[it] == 0xFF.toByte() && bytes[it + 1] == 0xD8.toByte() && bytes[it + 2] == 0xFF.toByte()
        }
        // There must be one start per expected colour. Appending the file size turns the starts
        // into ranges: starts 0 and 500 with size 900 give 0..500 and 500..900, each paired with a
        // colour.
        assertEquals(colours.size, starts.size)
        (starts + bytes.size).zipWithNext().zip(colours.toList()).forEach { (range, colour) ->
            val frame = BitmapFactory.decodeByteArray(bytes, range.first, range.second - range.first)
            assertEquals(width to height, frame.width to frame.height)
            // JPEG is lossy, so at the centre pixel the blue, green and red bytes (shifts 0, 8,
            // 16) need only lie within 15 of the colour's.
            val pixel = frame.getPixel(width / 2, height / 2)
            for (shift in intArrayOf(0, 8, 16)) {
                assertTrue(abs((pixel shr shift and 255) - (colour shr shift and 255)) < 16)
            }
        }
    }
}
