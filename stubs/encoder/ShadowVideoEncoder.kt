// Stand-in for the device's H.264 encoder, for Robolectric runs: a shadow of MediaCodec built on
// Robolectric's pass-through ShadowMediaCodec. Its input Surface draws each frame into a Bitmap of
// the configured size and queues it, compressed as a JPEG, as one input buffer, so the encoded
// stream is the frames' JPEGs one after another.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import java.io.ByteArrayOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaCodec

@Implements(MediaCodec::class)
class ShadowVideoEncoder : ShadowMediaCodec() {
    @RealObject
    private lateinit var codec: MediaCodec

    @Implementation
    override fun __constructor__(name: String, nameIsType: Boolean, encoder: Boolean) {
        // Buffers big enough for one JPEG frame.
        if (encoder) addEncoder(name, CodecConfig(BUFFER_SIZE, BUFFER_SIZE) { input, output -> output.put(input) })
        super.__constructor__(name, nameIsType, encoder)
    }

    @Implementation
    protected fun createInputSurface(): Surface {
        val frame = Bitmap.createBitmap(
            inputFormat.getInteger(MediaFormat.KEY_WIDTH),
            inputFormat.getInteger(MediaFormat.KEY_HEIGHT),
            Bitmap.Config.ARGB_8888
        )
        return object : Surface(SurfaceTexture(false)) {
            override fun lockCanvas(inOutDirty: Rect?) = Canvas(frame)

            override fun unlockCanvasAndPost(canvas: Canvas) {
                val jpeg = ByteArrayOutputStream()
                frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg)
                queue(jpeg.toByteArray(), 0)
            }

            override fun release() = frame.recycle()
        }
    }

    @Implementation
    protected fun signalEndOfInputStream() {
        inputEnded = true
        // Ends input with an empty flagged buffer; the real call signals end of stream on the
        // input Surface.
        queue(ByteArray(0), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
    }

    private var inputEnded = false

    /** With holdOutputUntilEnd, answers nothing, not even the output format, before the end of input. */
    @Implementation
    override fun native_dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long): Int =
        if (holdOutputUntilEnd && !inputEnded) MediaCodec.INFO_TRY_AGAIN_LATER
        else super.native_dequeueOutputBuffer(info, timeoutUs)

    /**
     * Feeds frames in through input buffers. The real MediaCodec gives no input buffers once an
     * input Surface is in use, and takes frames from the Surface itself.
     */
    private fun queue(data: ByteArray, flags: Int) {
        val index = codec.dequeueInputBuffer(-1)
        codec.getInputBuffer(index)!!.put(data)
        codec.queueInputBuffer(index, 0, data.size, System.nanoTime() / 1000, flags)
    }

    companion object {
        /** Set by a test: output waits for the end of input, as on an encoder that buffers a few frames. */
        var holdOutputUntilEnd = false

        private const val BUFFER_SIZE = 4 shl 20
    }
}
