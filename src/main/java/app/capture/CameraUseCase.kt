package app.capture

import featuregroup.UseCaseType
import java.util.concurrent.atomic.AtomicReference

/** A use case bound to the camera; a video capture is one of type VIDEO_CAPTURE. */
open class CameraUseCase(val type: UseCaseType)

class PreviewUseCase : CameraUseCase(UseCaseType.PREVIEW)

/** Image capture: its current value, and the value last applied to the camera. */
class StillCaptureUseCase(private var value: Int) : CameraUseCase(UseCaseType.IMAGE_CAPTURE) {

    /** The value locked while a capture runs, or null when none is. */
    val lockedValue = AtomicReference<Int?>(null)

    /** The value last applied to the camera. */
    var appliedValue = value
        private set

    fun currentValue(): Int = value

    fun changeValue(newValue: Int) {
        value = newValue
    }

    fun syncValue() {
        appliedValue = value
    }
}
