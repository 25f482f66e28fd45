/*
 * Runs a whole export by hand through the channel and prints each reply. It checks support, asks
 * for the temporary directory, builds a video from frames named on the command line, and saves the
 * result to the gallery.
 */
package com.garlelio.picture_diary

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Does the Dart side's part of an export, with frames, size and rate from system properties:
 * mvn -q test -Dtest=ExportExample -Dframes=a.png,b.jpg -Dwidth=320 -Dheight=240
 */
@RunWith(RobolectricTestRunner::class)
class ExportExample {
    @Test
    fun export() {
        val channel = Channel()
        println("isVideoExportSupported -> " + channel.call("isVideoExportSupported"))
        val tempDir = channel.call("getTempVideoDirectory")
        println("getTempVideoDirectory -> $tempDir")

        // Absent properties drop out of the map, so the handler sees a missing key rather than a
        // null. The output defaults to video.mp4 in the temporary directory, and the frame rate
        // defaults to 30.
        val arguments = mapOf(
            "framePaths" to System.getProperty("frames")?.split(","),
            "outputPath" to (System.getProperty("output") ?: tempDir.value?.let { "$it/video.mp4" }),
            "frameRate" to (System.getProperty("frameRate")?.toDouble() ?: 30.0),
            "width" to System.getProperty("width")?.toInt(),
            "height" to System.getProperty("height")?.toInt()
        ).filterValues { it != null }
        val video = channel.call("createVideoFromFrames", arguments)
        println("createVideoFromFrames -> $video")
        // If creation failed, video.value is null, so the save call gets a null videoPath.
        println("saveVideoToGallery -> " + channel.call("saveVideoToGallery", mapOf("videoPath" to video.value)))
    }
}
