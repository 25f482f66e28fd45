/*
 * Serves a Flutter method channel that turns a list of image files into an H.264 MP4 file and
 * copies a finished video into the device's shared video collection. A video request decodes each
 * image at a size rounded down to a multiple of 16 and draws it onto the encoder's input surface.
 * Encoded output is drained into a MediaMuxer after every frame, and again after end of input
 * until end of stream. The track index and the muxer-started flag pass through both drain methods
 * as a Pair, because the muxer starts only once, after the encoder reports its output format. Long
 * work runs in coroutines on the IO dispatcher, and the channel is answered on the main
 * dispatcher.
 */
package com.garlelio.picture_diary

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.Surface

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.io.File
import java.io.FileInputStream
import java.io.IOException

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds only the Context, used for the cache directory and the content resolver; each register
 * call creates a new instance.
 */
class VideoExportHandler(private val context: Context) : MethodCallHandler {
    companion object {
        private const val CHANNEL_NAME = "com.picture_diary/video_export"

        /**
         * Dart calls on the channel name reach this handler only after this runs; MainActivity
         * calls it from configureFlutterEngine.
         */
        fun register(flutterEngine: FlutterEngine, context: Context) {
            MethodChannel(
                flutterEngine.dartExecutor.binaryMessenger, CHANNEL_NAME
            ).setMethodCallHandler(VideoExportHandler(context))
        }
    }

    /**
     * Routes by method name: isVideoExportSupported answers true without checking the device, and
     * any unknown name gets notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "isVideoExportSupported" -> result.success(true)
            "createVideoFromFrames" -> handleCreateVideo(call, result)
            "saveVideoToGallery" -> handleSaveVideo(call, result)
            "getTempVideoDirectory" -> getTempVideoDirectory(result)
            else -> result.notImplemented()
        }
    }

    private fun handleCreateVideo(call: MethodCall, result: Result) {
        val framePaths = call.argument<List<String>?>("framePaths")
        val outputPath = call.argument<String?>("outputPath")
        val frameRate = call.argument<Double?>("frameRate")
        val width = call.argument<Int?>("width")
        val height = call.argument<Int?>("height")

        // A missing or null argument fails the call before any coroutine starts, so the caller
        // still gets exactly one reply.
        if (framePaths == null || outputPath == null || frameRate == null || width == null || height == null) {
            result.error("INVALID_ARGUMENTS", "Invalid arguments", null)
            return
        }

        // Encoding pauses about one frame duration per frame, so it runs on the IO dispatcher; the
        // reply is switched back to Main to answer the channel there.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val outputVideoPath = createVideo(
                    framePaths,
                    outputPath,
                    frameRate,
                    width,
                    height
                )

                withContext(Dispatchers.Main) {
                    result.success(outputVideoPath)
                }
            } catch (e: Exception) {
                // Any exception from createVideo, including a muxer stop failure it rethrows,
                // reaches Dart as VIDEO_CREATION_ERROR with its message.
                withContext(Dispatchers.Main) {
                    result.error("VIDEO_CREATION_ERROR", e.message, null)
                }
            }
        }
    }

    private fun handleSaveVideo(call: MethodCall, result: Result) {
        val videoPath = call.argument<String?>("videoPath")
        if (videoPath == null) {
            result.error("INVALID_ARGUMENTS", "Invalid arguments", null)
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // saveVideoToMediaStore catches its own exceptions and returns false, so a failed
                // copy arrives as success(false) rather than SAVE_ERROR.
                val success = saveVideoToMediaStore(videoPath)
                withContext(Dispatchers.Main) {
                    result.success(success)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    result.error("SAVE_ERROR", e.message, null)
                }
            }
        }
    }

    /**
     * Runs on the calling thread and returns a video_export folder under the app cache, creating
     * it and any missing parents on first use.
     */
    private fun getTempVideoDirectory(result: Result) {
        try {
            val tempDir = File(context.cacheDir, "video_export")
            if (!tempDir.exists()) {
                tempDir.mkdirs()
            }
            result.success(tempDir.absolutePath)
        } catch (e: Exception) {
            result.error("DIRECTORY_ERROR", e.message, null)
        }
    }

    /**
     * Rounds down to an even number, then down to a multiple of 16, with 64 as the floor: 1081
     * becomes 1080 and then 1072, while 50 becomes 48 and then 64.
     */
    private fun standardizeDimension(dimension: Int): Int {
        var dimension = dimension
        // 确保是偶数
        if (dimension % 2 != 0) {
            dimension--
        }

        // 然后确保是16的倍数
        val remainder = dimension % 16
        if (remainder != 0) {
            dimension -= remainder
        }

        // 防止过小
        if (dimension < 64) {
            dimension = 64
        }

        return dimension
    }

    /**
     * Picks a bit rate in bits per second by comparing the pixel count with ascending area limits:
     * 1072x1072 is 1,149,184 pixels, above 1280*720 but within 1920*1080, so it gets 4,000,000.
     */
    private fun bitrateFor(width: Int, height: Int): Int {
        val pixelCount = width * height
        return when {
            pixelCount <= 480 * 360 -> 800000  // 较小尺寸
            pixelCount <= 720 * 480 -> 1200000 // 中等尺寸
            pixelCount <= 1280 * 720 -> 2500000 // HD尺寸
            pixelCount <= 1920 * 1080 -> 4000000 // Full HD
            else -> 6000000 // 更大尺寸
        }
    }


    /**
     * Doubles the sample size while both halved source sides, divided by it, still reach the
     * request; a 4000x3000 source for 1072x800 stops at 2, because 1000x750 falls short, and so
     * decodes at 2000x1500.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2

            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /**
     * Deletes any old file at outputPath, encodes the frames at the standardized size and returns
     * outputPath unchanged; frames whose image cannot be decoded are left out.
     */
    @Throws(Exception::class)
    private fun createVideo(
        framePaths: List<String>,
        outputPath: String,
        frameRate: Double,
        width: Int,
        height: Int
    ): String {
        val outputFile = File(outputPath)
        if (outputFile.exists()) {
            outputFile.delete() // 删除已存在的文件
        }

        // 标准化尺寸以确保兼容性
        val adjustedWidth = standardizeDimension(width)
        val adjustedHeight = standardizeDimension(height)

        println("Original size: ${width}x${height}")
        println("Standardized size: ${adjustedWidth}x${adjustedHeight}")

        // The muxer exists before the encoder, so each encoder setup failure below releases it
        // before rethrowing.
        val muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

        val format =
            MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, adjustedWidth, adjustedHeight)
        // The surface color format means frames arrive through the surface from
        // createInputSurface, not through input buffers.
        format.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        )
        format.setInteger(
            MediaFormat.KEY_BIT_RATE,
            bitrateFor(adjustedWidth, adjustedHeight)
        )
        // The format takes a whole frame rate, so 29.97 becomes 30, while pacing below uses the
        // unrounded value.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate.roundToInt())
        // The interval is in seconds, so a key frame comes about once per second of video.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1) // 关键帧间隔
        format.setInteger(
            MediaFormat.KEY_BITRATE_MODE,
            MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR
        )
        format.setInteger(MediaFormat.KEY_COMPLEXITY, 2)

        val encoder: MediaCodec
        try {
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        } catch (e: IOException) {
            muxer.release()
            throw RuntimeException("无法创建H.264编码器: " + e.message, e)
        }

        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        } catch (e: Exception) {
            encoder.release()
            muxer.release()
            throw RuntimeException("编码器配置失败 (" + adjustedWidth + "x" + adjustedHeight + "): " + e.message, e)
        }

        // For surface input the surface has to be created after configure and before start.
        val codecInputSurface = encoder.createInputSurface()
        encoder.start()

        // Milliseconds between frames, truncated: 30.0 gives 33 and 24.0 gives 41.
        val frameDuration = (1000.0 / frameRate).toLong()
        // trackIndex stays -1 and muxerStarted stays false until a drain first sees the encoder's
        // output format.
        var trackIndex = -1
        var muxerStarted = false
        var muxerStopError: Exception? = null

        try {
            for (i in framePaths.indices) {
                // A null bitmap, from an unreadable file or a decode error, skips the frame, its
                // drain and its pause.
                val bitmap: Bitmap? = decodeScaledBitmap(framePaths[i], adjustedWidth, adjustedHeight)

                if (bitmap != null) {
                    drawFrame(codecInputSurface, bitmap, adjustedWidth, adjustedHeight)

                    // Draining without waiting after each frame writes any ready output; the
                    // updated track state is carried into the next call.
                    val result = drainEncoder(encoder, muxer, trackIndex, muxerStarted)
                    trackIndex = result.first
                    muxerStarted = result.second

                    // Recycled once posted, so only one decoded frame is held at a time.
                    bitmap.recycle()

                    // Frames are paced by wall-clock time, with no pause after the last frame.
                    if (i < framePaths.size - 1) {
                        Thread.sleep(frameDuration)
                    }
                }
            }

            // Ends surface input; the final drain then polls in 10 ms steps until the encoder
            // emits its end-of-stream buffer.
            encoder.signalEndOfInputStream()
            // Only the muxer state is still needed, by the cleanup below.
            muxerStarted = drainEncoderToEnd(encoder, muxer, trackIndex, muxerStarted).second
        } finally {
            // Cleanup errors do not replace an exception already thrown by the loop, and skip no
            // release after them.
            try {
                encoder.stop()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            encoder.release()
            codecInputSurface.release()

            try {
                // A run in which the encoder never reported a format never started the muxer, so
                // stop is skipped.
                if (muxerStarted) {
                    muxer.stop()
                }
            } catch (ex: Exception) {
                muxerStopError = ex
            }
            muxer.release()
        }

        // A file the muxer could not finish fails the call.
        muxerStopError?.let { throw it }
        return outputPath
    }

    /**
     * Decodes in two passes, first reading only the bounds and then decoding at the power-of-two
     * sample size. A result not already at the target size is stretched to exactly targetWidth by
     * targetHeight, without keeping the aspect ratio, and any error is printed and gives null.
     */
    private fun decodeScaledBitmap(
        imagePath: String,
        targetWidth: Int,
        targetHeight: Int
    ): Bitmap? {
        try {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(imagePath, options)

            options.inSampleSize = calculateInSampleSize(options, targetWidth, targetHeight)
            options.inJustDecodeBounds = false

            val originalBitmap = BitmapFactory.decodeFile(imagePath, options)

            if (originalBitmap != null &&
                (originalBitmap.width != targetWidth || originalBitmap.height != targetHeight)
            ) {
                val scaledBitmap =
                    Bitmap.createScaledBitmap(
                        originalBitmap,
                        targetWidth, targetHeight,
                        true
                    )
                // createScaledBitmap can return its source, so the original is recycled only when
                // it is a different object from the one returned.
                if (scaledBitmap != originalBitmap) {
                    originalBitmap.recycle()
                }
                return scaledBitmap
            }

            return originalBitmap
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Locks the whole surface, clears it to black and draws the bitmap stretched into width by
     * height; the finally block posts the frame to the encoder even if drawing throws.
     */
    private fun drawFrame(surface: Surface, bitmap: Bitmap, width: Int, height: Int) {
        val canvas: Canvas = surface.lockCanvas(null)
        try {
            canvas.drawColor(Color.BLACK)

            val srcRect = Rect(0, 0, bitmap.width, bitmap.height)
            val destRect = Rect(0, 0, width, height)

            canvas.drawBitmap(bitmap, srcRect, destRect, null)
        } finally {
            surface.unlockCanvasAndPost(canvas)
        }
    }

    /**
     * Polls with zero timeout, writes every ready sample and returns once nothing is ready; other
     * negative status codes are skipped and polling goes on. The returned Pair holds the possibly
     * updated track index and started flag.
     */
    private fun drainEncoder(
        encoder: MediaCodec,
        muxer: MediaMuxer,
        initialTrackIndex: Int,
        initialMuxerStarted: Boolean
    ): Pair<Int, Boolean> {
        val bufferInfo = MediaCodec.BufferInfo()
        var trackIndex = initialTrackIndex
        var muxerStarted = initialMuxerStarted

        while (true) {
            val outputBufferIndex: Int = encoder.dequeueOutputBuffer(bufferInfo, 0)

            if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Only the first format change adds the single track and starts the muxer, since
                // no track can be added after start.
                if (!muxerStarted) {
                    val newFormat = encoder.outputFormat
                    trackIndex = muxer.addTrack(newFormat)
                    muxer.start()
                    muxerStarted = true
                }
            } else if (outputBufferIndex >= 0) {
                val encodedData = encoder.getOutputBuffer(outputBufferIndex)
                    ?: throw RuntimeException("encoder.getOutputBuffer(" + outputBufferIndex + ") returned null")

                if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // A zero size makes the write below skip codec config data, while its buffer
                    // is still released.
                    bufferInfo.size = 0
                }

                if (bufferInfo.size != 0) {
                    // A sample that arrives before any track exists fails the encode with this
                    // exception.
                    if (!muxerStarted || trackIndex < 0) {
                        throw RuntimeException("muxer hasn't started or trackIndex is invalid")
                    }

                    // Limits the buffer to the valid bytes that bufferInfo reports.
                    encodedData.position(bufferInfo.offset)
                    encodedData.limit(bufferInfo.offset + bufferInfo.size)
                    muxer.writeSampleData(trackIndex, encodedData, bufferInfo)
                }

                // Every dequeued buffer goes back to the encoder, whether or not it was written.
                encoder.releaseOutputBuffer(outputBufferIndex, false)
            }
        }

        return Pair(trackIndex, muxerStarted)
    }

    /**
     * Handles output like drainEncoder, but waits up to 10,000 microseconds per poll and loops
     * until a buffer carries the end-of-stream flag, so all remaining output is written.
     */
    private fun drainEncoderToEnd(
        encoder: MediaCodec,
        muxer: MediaMuxer,
        initialTrackIndex: Int,
        initialMuxerStarted: Boolean
    ): Pair<Int, Boolean> {
        val bufferInfo = MediaCodec.BufferInfo()
        var encoderDone = false
        var trackIndex = initialTrackIndex
        var muxerStarted = initialMuxerStarted

        while (!encoderDone) {
            val outputBufferIndex: Int = encoder.dequeueOutputBuffer(bufferInfo, 10000)

            if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // A short stream may report its format only now, after the end of input.
                if (!muxerStarted) {
                    trackIndex = muxer.addTrack(encoder.outputFormat)
                    muxer.start()
                    muxerStarted = true
                }
            } else if (outputBufferIndex >= 0) {
                val encodedData = encoder.getOutputBuffer(outputBufferIndex)
                    ?: throw RuntimeException("encoder.getOutputBuffer(" + outputBufferIndex + ") returned null")

                // Codec config data reaches the muxer through the output format.
                if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    bufferInfo.size = 0
                }

                if (bufferInfo.size != 0) {
                    if (!muxerStarted || trackIndex < 0) {
                        throw RuntimeException("muxer hasn't started or trackIndex is invalid")
                    }

                    encodedData.position(bufferInfo.offset)
                    encodedData.limit(bufferInfo.offset + bufferInfo.size)
                    muxer.writeSampleData(trackIndex, encodedData, bufferInfo)
                }

                encoder.releaseOutputBuffer(outputBufferIndex, false)

                // The end-of-stream buffer is written first if it holds data, and then the loop
                // ends.
                if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    encoderDone = true
                }
            }
        }

        return Pair(trackIndex, muxerStarted)
    }

    /**
     * Copies the file into a new MediaStore video entry named with the current time in
     * milliseconds and returns true; on any failure it prints the error and returns false.
     */
    private fun saveVideoToMediaStore(videoPath: String): Boolean {
        var videoUri: Uri? = null
        try {
            val videoFile = File(videoPath)
            if (!videoFile.exists()) {
                throw IOException("Video file does not exist: $videoPath")
            }

            val contentValues = ContentValues()
            contentValues.put(
                MediaStore.Video.Media.DISPLAY_NAME,
                "exported_video_" + System.currentTimeMillis() + ".mp4"
            )
            contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")

            // On Android 10 and later the entry goes to the Movies folder and is marked pending,
            // which hides it until the copy is finished.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES)
                contentValues.put(MediaStore.Video.Media.IS_PENDING, 1)
            }

            val contentResolver: ContentResolver = context.contentResolver
            videoUri = contentResolver.insert(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                contentValues
            )

            if (videoUri == null) {
                throw IOException("Failed to create MediaStore entry")
            }

            // use closes both streams even when the copy throws.
            contentResolver.openOutputStream(videoUri).use { out ->
                if (out == null) {
                    throw IOException("Failed to open output stream")
                }

                FileInputStream(videoFile).use { input ->
                    input.copyTo(out)
                }
            }

            // Clearing first makes the update change only IS_PENDING, which publishes the entry.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentValues.clear()
                contentValues.put(MediaStore.Video.Media.IS_PENDING, 0)
                contentResolver.update(videoUri, contentValues, null, null)
            }

            return true
        } catch (e: Exception) {
            e.printStackTrace()
            // An entry whose copy failed is removed, so no broken video stays in the gallery.
            videoUri?.let { context.contentResolver.delete(it, null, null) }
            return false
        }
    }
}
