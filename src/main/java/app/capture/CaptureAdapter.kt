/*
 * Each CaptureAdapter instance plays one role, picked by the integer kind, and keeps its one
 * collaborator in target, which most instance methods cast to the type they need. The roles span
 * future and completer callbacks, a versioned data-store state, camera frame processing that turns
 * YUV or JPEG packets into JPEG image packets, feature-group resolution against camera info, list
 * layout measurements, platform channel handlers, PDF opening, bitmap compression and building
 * engine flags from an intent. Companion functions build configured instances or do stateless
 * work. An instance must be created with the kind and target a method expects before that method
 * is called, because a mismatched target fails the cast with a ClassCastException.
 */
package app.capture

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.net.Uri
import android.util.Size
import android.util.SparseIntArray
import android.view.View
import android.widget.EditText
import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk
import camerainfo.CameraInfoSource
import camerainfo.QuirkSet
import channel.CallHandler
import channel.ChannelCall
import channel.ChannelResult
import channel.MessageHandler
import channel.TextCodec
import checks.StateChecks
import codec.EncodeFailedException
import com.shockwave.pdfium.PdfDocument
import com.shockwave.pdfium.PdfiumCore
import concurrent.Completer
import concurrent.FutureCallback
import connectivity.ConnectivityChecker
import exif.ExifParser
import feature.FeatureType
import feature.GroupableFeature
import featuregroup.FeatureGroup
import featuregroup.UseCaseType
import formats.FormatMapper
import formatspec.FormatSpec
import futures.ChainedFuture
import futures.CompleterResolver
import imagesave.SaveOptions
import imaging.ImagingUtils
import layout.BoundsCallback
import layout.ListLayoutManager
import layout.ListLayoutParams
import messaging.ReplySink
import operation.ImageOperation
import pdf.DocumentSource
import pipeline.CaptureInput
import processing.ImagePacket
import recording.VideoRecorder
import resolution.ResolutionResult
import resolution.ResolutionSupported
import resolution.ResolutionUnsupported
import resolution.UseCaseMissing
import securestorage.CipherSource
import securestorage.CipherStorage
import sqlite.OperationResult
import store.DataState
import store.FinalState
import store.ReadErrorState
import store.StoreAccess
import store.StoreState
import store.UninitializedState
import stream.MutableValueStream
import stream.StreamCollector
import stream.ValueStream
import streamimpl.CheckedCollector
import support.ExifData
import support.Logger
import textinput.EditTextHelper
import usecase.UseCaseChecks
import usecase.UseCaseConfigException
import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.OutputStream
import java.io.Serializable
import java.nio.Buffer
import java.nio.ByteBuffer
import java.security.NoSuchAlgorithmException
import java.util.Arrays
import java.util.Objects
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.NoSuchPaddingException
import kotlin.coroutines.coroutineContext

/**
 * Kind chooses the branch inside onSuccess and onFailure and decides what the secondary
 * constructors put in target; target is mutable because some roles fill or replace it after
 * construction, as fromIntent and onMessage do.
 */
class CaptureAdapter(@JvmField val kind: Int, @JvmField var target: Any?) :
    CompleterResolver<Any?>,
    StoreAccess<Any?>,
    OperationResult,
    FutureCallback<Any?>,
    DocumentSource,
    ImageOperation<Any?, Any?>,
    CipherSource,
    CallHandler,
    BoundsCallback,
    ValueStream<Any?>,
    MessageHandler {

    // Leaves the target unset.
    constructor(kind: Int, flag: Boolean) : this(kind, null)

    /**
     * Kind 3 starts a MutableValueStream at the uninitialized state, which getCurrentState and
     * updateState then read and swap; every kind other than 3 and 21 gets an AtomicInteger
     * starting at zero.
     */
    constructor(kind: Int) : this(kind, null) {
        when (kind) {
            3 -> target = MutableValueStream(UninitializedState.INSTANCE)
            21 -> target = SparseIntArray()
            else -> target = AtomicInteger(0)
        }
    }

    /**
     * For kind 14 target becomes the quirk looked up in the set, which may be null; any other kind
     * wraps a nested kind-14 adapter, and buildImageFrame later reads that nested adapter's target
     * to decide whether to trim the JPEG.
     */
    constructor(quirks: QuirkSet, kind: Int) : this(kind, null) {
        when (kind) {
            14 -> target = quirks.get(IncorrectJpegMetadataQuirk::class.java)
            else -> target = CaptureAdapter(quirks, 14)
        }
    }

    /**
     * Kind 10 keeps a helper built around the given text field.
     */
    constructor(text: EditText) : this(10, null) {
        this.target = EditTextHelper(text)
    }

    /**
     * Kind 25 stores the suspending block that collect runs against a checked collector.
     */
    constructor(block: suspend (StreamCollector<Any?>) -> Unit) : this(25, null) {
        this.target = block
    }

    companion object {
        /**
         * Builds an instance of kind 26 holding the engine flags requested by the intent extras.
         */
        @JvmStatic
        fun fromIntent(intent: Intent): CaptureAdapter {
            // Only extras that are present and enabled add a flag, so an empty intent gives an
            // empty set.
            val flags = ArrayList<String>()
            if (intent.getBooleanExtra("trace-startup", /* defaultValue= */ false)) {
                flags.add("--trace-startup")
            }
            if (intent.getBooleanExtra("start-paused", /* defaultValue= */ false)) {
                flags.add("--start-paused")
            }
            // Zero, the default, and negative ports add no flag; for example a port of 8181 adds
            // "--vm-service-port=8181".
            val vmServicePort = intent.getIntExtra("vm-service-port", /* defaultValue= */ 0)
            if (vmServicePort > 0) {
                flags.add("--vm-service-port=$vmServicePort")
            }
            if (intent.getBooleanExtra(
                    "disable-service-auth-codes",  /* defaultValue= */ false
                )
            ) {
                flags.add("--disable-service-auth-codes")
            }
            if (intent.getBooleanExtra(
                    "endless-trace-buffer",  /* defaultValue= */ false
                )
            ) {
                flags.add("--endless-trace-buffer")
            }
            if (intent.getBooleanExtra("use-test-fonts",  /* defaultValue= */ false)) {
                flags.add("--use-test-fonts")
            }
            if (intent.getBooleanExtra("enable-dart-profiling",  /* defaultValue= */ false)) {
                flags.add("--enable-dart-profiling")
            }
            if (intent.getBooleanExtra("profile-startup",  /* defaultValue= */ false)) {
                flags.add("--profile-startup")
            }
            if (intent.getBooleanExtra(
                    "enable-software-rendering",  /* defaultValue= */ false
                )
            ) {
                flags.add("--enable-software-rendering")
            }
            if (intent.getBooleanExtra(
                    "skia-deterministic-rendering",  /* defaultValue= */ false
                )
            ) {
                flags.add("--skia-deterministic-rendering")
            }
            if (intent.getBooleanExtra("trace-skia",  /* defaultValue= */ false)) {
                flags.add("--trace-skia")
            }
            // The allowlist is passed on as given, with no check of its contents.
            val allowlist = intent.getStringExtra("trace-skia-allowlist")
            if (allowlist != null) {
                flags.add("--trace-skia-allowlist=$allowlist")
            }
            if (intent.getBooleanExtra("trace-systrace",  /* defaultValue= */ false)) {
                flags.add("--trace-systrace")
            }
            // This flag and the next depend only on whether the extra exists, not on its value.
            if (intent.hasExtra("trace-to-file")) {
                flags.add("--trace-to-file=" + intent.getStringExtra("trace-to-file"))
            }
            if (intent.hasExtra("profile-microtasks")) {
                flags.add("--profile-microtasks")
            }
            // Unlike the other booleans, this one is forwarded both ways once the extra is
            // present, so an explicit false still reaches the engine as "--enable-impeller=false".
            if (intent.hasExtra("enable-impeller")) {
                if (intent.getBooleanExtra(
                        "enable-impeller",  /* defaultValue= */ false
                    )
                ) {
                    flags.add("--enable-impeller=true")
                } else {
                    flags.add("--enable-impeller=false")
                }
            }
            if (intent.getBooleanExtra("enable-vulkan-validation",  /* defaultValue= */ false)) {
                flags.add("--enable-vulkan-validation")
            }
            if (intent.getBooleanExtra(
                    "dump-skp-on-shader-compilation",  /* defaultValue= */ false
                )
            ) {
                flags.add("--dump-skp-on-shader-compilation")
            }
            if (intent.getBooleanExtra("cache-sksl",  /* defaultValue= */ false)) {
                flags.add("--cache-sksl")
            }
            if (intent.getBooleanExtra("purge-persistent-cache",  /* defaultValue= */ false)) {
                flags.add("--purge-persistent-cache")
            }
            if (intent.getBooleanExtra("verbose-logging",  /* defaultValue= */ false)) {
                flags.add("--verbose-logging")
            }
            if (intent.hasExtra("dart-flags")) {
                flags.add("--dart-flags=" + intent.getStringExtra("dart-flags"))
            }

            // Flags are stored as a HashSet, so duplicates collapse and toArgumentArray does not
            // keep the order in which they were added.
            val adapter = CaptureAdapter(26, false)
            adapter.target = HashSet(flags)
            return adapter
        }

        /** Counts the partitions needed to hold [numItems] items, [partitionSize] at most each. */
        @JvmStatic
        fun countPartitions(numItems: Int, partitionSize: Int): Int {
            // numSingles counts items in the open partition and is reset once it fills; with 7
            // items and size 3 the loop closes two partitions, leaves 1 item open, and the
            // trailing partition makes the result 3.
            var numSingles = 0
            var numPartitions = 0
            for (i in 0 until numItems) {
                numSingles++
                if (numSingles == partitionSize) {
                    numPartitions++
                    numSingles = 0
                } else if (numSingles > partitionSize) {
                    numPartitions++
                    numSingles = 1
                }
            }
            // A zero remainder means the last partition was already counted when it filled, so no
            // extra one is needed; zero items give zero partitions.
            if (numSingles == 0) {
                return numPartitions
            }

            ++numPartitions

            return numPartitions
        }

        /**
         * Encodes the packet's YUV image into JPEG within its crop rect, then reads Exif back from
         * the encoded bytes and rebuilds the geometry for the cropped output; encode failures
         * raise code 1 and Exif read failures raise code 0.
         */
        @JvmStatic
        @Throws(CaptureException::class)
        fun encodeYuvToJpeg(input: CaptureInput): ImagePacket {
            val packet = input.packet
            val image = packet.data as CapturedImage
            val inputCropRect = packet.cropRect
            val jpegBytes: ByteArray
            try {
                // The crop is applied during encoding, so the JPEG holds only the crop region at
                // the requested quality; the rotation is passed along to the encoder.
                jpegBytes = ImagingUtils.encodeYuvToJpeg(
                    image,
                    inputCropRect,
                    input.jpegQuality,
                    packet.rotationDegrees
                )
            } catch (e: EncodeFailedException) {
                throw CaptureException(
                    1,
                    "Failed to encode the image to JPEG.",
                    e
                )
            }

            val jpegImageMetadata: ExifData

            try {
                // Exif is parsed from the newly encoded bytes, not the source packet, so the
                // metadata matches the JPEG that is returned.
                val inputStream = ByteArrayInputStream(jpegBytes)

                jpegImageMetadata = ExifData(ExifParser(inputStream))
            } catch (e: IOException) {
                throw CaptureException(
                    0,
                    "Failed to extract Exif from YUV-generated JPEG",
                    e
                )
            }

            // Transform crop rect and matrix to the JPEG coordinate
            val outputSize = Size(
                inputCropRect.width(),
                inputCropRect.height()
            )
            // Because the bytes already hold only the crop region, the output crop covers the
            // whole image from the origin.
            val outputCropRect = Rect(
                0, 0,
                inputCropRect.width(),
                inputCropRect.height()
            )

            val outputMatrix = Matrix(packet.transform)
            // Shifting the transform by the old crop origin maps source coordinates into the
            // cropped JPEG; for a crop of (10, 20, 110, 220) the output is 100 by 200 and the
            // matrix is translated by (-10, -20).
            outputMatrix.postTranslate(
                -inputCropRect.left.toFloat(),
                -inputCropRect.top.toFloat()
            )

            return ImagePacket(
                jpegBytes,
                jpegImageMetadata,
                ImageFormat.JPEG,
                outputSize,
                outputCropRect,
                packet.rotationDegrees,
                outputMatrix,
                packet.captureResult
            )
        }

        /**
         * Maps the raw format first and wraps the resulting spec in a kind-19 adapter.
         */
        @JvmStatic
        fun ofFormat(format: Int): CaptureAdapter {
            val inferredFormat = FormatMapper.map(format)
            return CaptureAdapter(19, FormatSpec.of(inferredFormat))
        }

        /**
         * Checks whether the use case that the feature needs is among [useCases].
         *
         * Returns null if it is, or a [UseCaseMissing] naming the needed use case otherwise.
         */
        @JvmStatic
        fun checkFeatureConflict(
            feature: GroupableFeature,
            useCases: List<CameraUseCase>
        ): UseCaseMissing? {
            // Dynamic range, frame rate range and stabilization need a preview or video capture
            // use case, while image format needs still capture; for example an image-format
            // feature with only a preview present yields a UseCaseMissing naming IMAGE_CAPTURE.
            val imageCaptureExists = useCases.any { it is StillCaptureUseCase }

            val previewOrVideoExists =
                useCases.any { it is PreviewUseCase || UseCaseChecks.isVideoCapture(it) }

            // The when covers every FeatureType without an else branch, so adding a type means
            // adding a branch here.
            val errorMessage = when (feature.featureType()) {
                FeatureType.DYNAMIC_RANGE, FeatureType.FPS_RANGE, FeatureType.VIDEO_STABILIZATION -> {
                    if (previewOrVideoExists) {
                        null
                    } else {
                        UseCaseType.PREVIEW.toString() + " or " + UseCaseType.VIDEO_CAPTURE
                    }
                }

                FeatureType.IMAGE_FORMAT -> {
                    if (imageCaptureExists) {
                        null
                    } else {
                        UseCaseType.IMAGE_CAPTURE.toString()
                    }
                }
            }
            if (errorMessage != null) {
                return UseCaseMissing(errorMessage, feature)
            }
            return null
        }

    }

    /** Returns the collected flags as an array. */
    fun toArgumentArray(): Array<String> {
        // Only valid on an instance built by fromIntent, whose target is the flag set.
        @Suppress("UNCHECKED_CAST")
        val flags = target as HashSet<String>
        return flags.toTypedArray()
    }

    override fun onSuccess(result: Any?) {
        when (kind) {
            // Kind 0 ignores success; its failure path in onFailure closes the held image instead.
            0 -> return
            12 -> {
                @Suppress("UNCHECKED_CAST")
                val completer = target as Completer<Any?>
                // If setting the value throws, the completer is failed with that throwable so it
                // never stays pending.
                try {
                    completer.set(result)
                } catch (t: Throwable) {
                    completer.setException(t)
                }
                return
            }

            else -> {
                Logger.debug("Recorder", "Encodings end successfully.")
                val recorder = target as VideoRecorder
                // The recording is finalized with whatever stop error code the recorder already
                // holds.
                recorder.finalizeRecording(recorder.stopErrorCode)
                return
            }
        }
    }

    override fun attachCompleter(completer: Completer<Any?>): Any {
        @Suppress("UNCHECKED_CAST")
        val chain = target as ChainedFuture<Any?>
        // A chain accepts only one completer; a second attach fails this check instead of
        // replacing the first.
        StateChecks.checkState("The result can only set once!", chain.completer == null)
        chain.completer = completer

        // The returned string is only a label for the completer and carries no result.
        return "FutureChain[$chain]"
    }

    override fun error(message: String?, details: HashMap<*, *>?) {
        // Every error is forwarded with the fixed code "sqlite_error", and the message and details
        // pass through as given.
        return (target as ChannelResult).error(
            "sqlite_error",
            message,
            details
        )
    }

    @Throws(NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    override fun obtain(key: String): Any {
        // Opens the cipher storage under the given key with a null second argument, passing on its
        // checked exceptions.
        return (target as CipherStorage).open(key, null)
    }

    override fun onFailure(t: Throwable) {
        when (kind) {
            0 -> {
                (target as CapturedImage).close()
                return
            }

            12 -> {
                @Suppress("UNCHECKED_CAST")
                (target as Completer<Any?>).setException(t)
                return
            }

            else -> {
                val recorder = target as VideoRecorder
                // Failure is only expected while a recording is active; the check throws
                // otherwise, before the non-null assertion below is reached.
                StateChecks.checkState(
                    "In-progress recording shouldn't be null",
                    recorder.activeRecording != null
                )
                // A recording that has already finished is left alone, so a late failure does not
                // finalize it twice.
                if (!recorder.activeRecording!!.finished) {
                    Logger.debug(
                        "Recorder",
                        "Encodings end with error: $t"
                    )
                    // The finalize code is 8 when the recorder has no encoder error recorded and 6
                    // when it has one.
                    recorder.finalizeRecording(if (recorder.encoderError == null) 8 else 6)
                }
                return
            }
        }
    }

    override suspend fun updateData(transform: suspend (Any?) -> Any?): Any? {
        @Suppress("UNCHECKED_CAST")
        return (target as StoreAccess<Any?>).updateData(transform)
    }

    /**
     * Routes a capture packet by format: YUV_420_888 is encoded to JPEG, JPEG and JPEG_R are
     * copied as they are, and any other format throws IllegalArgumentException.
     */
    @Throws(Exception::class)
    override fun apply(input: Any?): Any? {
        val captureInput = input as CaptureInput
        val packet = captureInput.packet
        val image = packet.data as CapturedImage
        try {
            val format = packet.format
            return if (format == ImageFormat.YUV_420_888) {
                encodeYuvToJpeg(captureInput)
            } else {
                if (format != ImageFormat.JPEG && format != ImageFormat.JPEG_R) {
                    throw IllegalArgumentException("Unexpected format: $format")
                }
                buildImageFrame(captureInput, format)
            }
        } finally {
            // The source image is closed on every path, including thrown errors; both branches
            // have already copied its bytes by then, so the returned packet does not depend on the
            // image.
            image.close()
        }
    }

    override fun getData(): ValueStream<Any?> {
        @Suppress("UNCHECKED_CAST")
        return (target as StoreAccess<Any?>).getData()
    }

    override fun onMessage(message: ByteBuffer?, reply: ReplySink?) {
        // The decoded message replaces target whatever it held before, and the reply sink is never
        // used.
        target = TextCodec.decode(message)
    }

    override fun childAt(i: Int): View {
        return (target as ListLayoutManager).childAt(i)
    }

    fun getCurrentState(): StoreState? {
        // Returns the latest state of a kind-3 stream without waiting on it.
        return (target as MutableValueStream<*>).current() as StoreState?
    }

    override fun getAvailableSpace(): Int {
        val layoutManager = target as ListLayoutManager
        // Available space is the layout width minus only the end padding.
        return layoutManager.layoutWidth - layoutManager.endPadding()
    }

    override fun getItemCount(): Int {
        val layoutManager = target as ListLayoutManager
        return layoutManager.startPadding()
    }

    override fun success(result: Serializable?) {
        return (target as ChannelResult).success(result)
    }

    @Throws(FileNotFoundException::class)
    override fun createDocument(context: Context, pdfiumCore: PdfiumCore, password: String?): PdfDocument {
        // The Uri in target is opened read-only and the descriptor goes to Pdfium along with the
        // optional password.
        return pdfiumCore.newDocument(
            context.contentResolver.openFileDescriptor(target as Uri, "r"), password
        )
    }

    override suspend fun collect(collector: StreamCollector<Any?>) {
        // The checked collector is bound to the caller's coroutine context and released in
        // finally, even if the block throws or is cancelled.
        val checkedCollector = CheckedCollector(collector, coroutineContext)
        try {
            @Suppress("UNCHECKED_CAST")
            (target as suspend (StreamCollector<Any?>) -> Unit)(checkedCollector)
        } finally {
            checkedCollector.release()
        }
    }

    override fun onMethodCall(call: ChannelCall, result: ChannelResult) {
        // Only the "check" method is handled; every other method name answers notImplemented.
        if ("check" == call.method) {
            val connectivityManager = (target as ConnectivityChecker).manager
            val activeNetwork =
                connectivityManager.activeNetwork
            val caps =
                connectivityManager.getNetworkCapabilities(
                    activeNetwork
                )
            // The capabilities of the currently active network are turned into a reply value and
            // sent back as a success.
            val res = ConnectivityChecker.describeCapabilities(caps)
            result.success(res)
        } else {
            result.notImplemented()
        }
    }

    /**
     * Compresses the bitmap into the stream (PNG for format 0, JPEG otherwise) and closes it.
     */
    @Throws(IOException::class)
    fun compressBitmap(stream: OutputStream, options: SaveOptions) {
        // use closes the stream whether compress succeeds or throws; the quality value is passed
        // through for both formats.
        stream.use {
            val format = options.format
            val quality = options.quality
            if (format == 0) {
                (target as Bitmap).compress(
                    Bitmap.CompressFormat.PNG,
                    quality,
                    stream
                )
            } else {
                (target as Bitmap).compress(
                    Bitmap.CompressFormat.JPEG,
                    quality,
                    stream
                )
            }
        }
    }

    /**
     * Copies the JPEG bytes out of the image's first plane; when the quirk is present it may also
     * drop leading bytes before the real start of the image, and the packet's Exif must not be
     * null or requireNonNull throws.
     */
    fun buildImageFrame(input: CaptureInput, format: Int): ImagePacket {
        val packet = input.packet
        val inputImage = packet.data as CapturedImage

        val finalJpegBytes: ByteArray

        // The target holds an adapter whose target is the quirk, or null when it does not apply.
        if ((target as CaptureAdapter).target != null) {
            // Get original jpeg byte array.
            val buffer = inputImage.getPlanes()[0].getBuffer()
            // The full capacity of the buffer is copied after rewind, independent of its current
            // position.
            val capacity = buffer.capacity()
            val originalJpegBytes = ByteArray(capacity)
            (buffer as Buffer).rewind()
            buffer.get(originalJpegBytes)

            // Walk the marker segments after the SOI marker looking for Start of Scan.
            var positionFound = 0
            var startOfScanFound = false
            // Parsing starts at offset 2, just past the two-byte start-of-image marker, and stops
            // as soon as a byte at a segment start is not 0xFF.
            var segmentPosition = 2
            while (segmentPosition + 4 <= capacity
                && originalJpegBytes[segmentPosition] == 0xFF.toByte()
            ) {
                if (originalJpegBytes[segmentPosition + 1] == 0xDA.toByte()) {
                    startOfScanFound = true
                    break
                }
                // Obtain the length of the current segment and jump to next segment.
                val sectionLength =
                    ((originalJpegBytes[segmentPosition + 2].toInt() and 0xFF) shl 8) or
                            (originalJpegBytes[segmentPosition + 3].toInt() and 0xFF)
                // The two-byte big-endian length counts itself but not the marker, so the jump
                // adds 2; a segment at 2 with length 16 moves the next read to 20.
                segmentPosition += sectionLength + 2
            }

            // Without a readable Start of Scan, skip the padding up to the next SOI marker.
            if (!startOfScanFound) {
                // When the segment walk fails, the search looks for a later FF D8 pair; a match at
                // offset 10 means the first 10 bytes are dropped.
                positionFound = -1
                var position = 2
                while (position + 1 < capacity) {
                    if (originalJpegBytes[position] == 0xFF.toByte()
                        && originalJpegBytes[position + 1] == 0xD8.toByte()
                    ) {
                        positionFound = position
                        break
                    }
                    position++
                }
            }

            // A found start of scan leaves positionFound at 0, so the copy still runs up to the
            // buffer limit; only when no start-of-image marker turns up is the whole array kept.
            finalJpegBytes = if (positionFound != -1) {
                Arrays.copyOfRange(
                    originalJpegBytes,
                    positionFound,
                    buffer.limit()
                )
            } else {
                originalJpegBytes
            }
        } else {
            // Without the quirk the bytes are copied unchanged.
            val buffer = inputImage.getPlanes()[0].getBuffer()
            finalJpegBytes = ByteArray(buffer.capacity())
            (buffer as Buffer).rewind()
            buffer.get(finalJpegBytes)
        }

        return ImagePacket(
            finalJpegBytes,
            Objects.requireNonNull(packet.exif),
            format,
            packet.size,
            packet.cropRect,
            packet.rotationDegrees,
            packet.transform,
            packet.captureResult
        )
    }

    /**
     * Searches include-or-exclude combinations of the optional candidates, trying each one with it
     * before without it, so earlier candidates win; for [A, B] the order tried is {A, B}, {A},
     * {B}, then none, which can take up to 2^n support checks.
     */
    fun resolveFeatureGroup(
        request: FeatureGroupRequest,
        candidates: ArrayList<GroupableFeature>, // Candidate features, tried in priority order
        index: Int, // Index of the next candidate to try
        chosen: List<GroupableFeature> // Candidates chosen so far
    ): ResolutionResult {
        // Once every candidate has been decided, the required features plus the chosen ones form
        // the group that is tested against the camera info in target.
        if (index >= candidates.size) {
            val result = request.requiredFeatures + chosen

            Logger.debug(
                "DefaultFeatureGroupResolver", "getFeatureListResolvedByPriority: features = " + result + ", useCases = " +
                        request.useCases
            )

            val featureGroup = FeatureGroup(result)
            val cameraInfo = target as CameraInfoSource

            // Both exception types mean the combination is unsupported, so the search goes on to
            // the next combination instead of failing.
            try {
                ImagingUtils.checkFeatureGroupSupported(cameraInfo, request, featureGroup)
            } catch (e: IllegalArgumentException) {
                Logger.warn(
                    "CameraInfoInternal",
                    "CameraInfoInternal.isResolvedFeatureGroupSupported failed", e
                )
                return ResolutionUnsupported.INSTANCE
            } catch (e: UseCaseConfigException) {
                Logger.warn(
                    "CameraInfoInternal",
                    "CameraInfoInternal.isResolvedFeatureGroupSupported failed", e
                )
                return ResolutionUnsupported.INSTANCE
            }

            return ResolutionSupported(featureGroup)
        }

        val next = candidates[index]

        val withIt: List<GroupableFeature> = chosen + next

        val useThis = resolveFeatureGroup(request, candidates, index + 1, withIt)
        // The first supported group wins; if none is supported, including the one with no optional
        // features, the last branch returns ResolutionUnsupported.
        if (useThis is ResolutionSupported) {
            return useThis
        }

        return resolveFeatureGroup(request, candidates, index + 1, chosen)
    }

    /**
     * The edge includes the decoration inset and margin; a right of 100 with inset 4 and margin 8
     * gives 112.
     */
    override fun getRightPosition(view: View): Int {
        val llp = view.layoutParams as ListLayoutParams
        return view.right + llp.decorInsets.right + llp.rightMargin
    }

    /**
     * Mirrors the right edge by subtracting the left inset and margin.
     */
    override fun getLeftPosition(view: View): Int {
        val llp = view.layoutParams as ListLayoutParams
        return view.left - llp.decorInsets.left - llp.leftMargin
    }

    /**
     * Swaps in the new state with a compare-and-set loop that retries if another writer changed
     * the stream in between.
     */
    fun updateState(newState: StoreState) {
        @Suppress("UNCHECKED_CAST")
        val data = target as MutableValueStream<Any?>
        var oldState: Any?
        var state: StoreState?
        do {
            oldState = data.current()
            // Read errors and the uninitialized state always give way, a data state is replaced
            // only by a strictly higher version (version 3 over 3 keeps the current one), and a
            // final state never changes.
            val current = oldState as StoreState?
            state = when (current) {
                is ReadErrorState, UninitializedState.INSTANCE -> newState
                is DataState -> if (newState.version > current.version) newState else current
                is FinalState -> current
                else -> throw NoWhenBranchMatchedException()
            }
        } while (!data.compareAndSet(oldState, state))
    }

    fun clearPendingResult() {
        val capture = target as StillCaptureUseCase
        // The session value is taken and cleared under the lock so that only one caller sees a
        // non-null value.
        synchronized(capture.lockedValue) {
            val sessionId = capture.lockedValue.getAndSet(null)
            if (sessionId != null) {
                // A sync runs only when the cleared value differs from the current one; when
                // nothing was pending, the method does nothing more.
                if (sessionId != capture.currentValue()) {
                    capture.syncValue()
                }
                return
            }
        }
    }
}
