/*
 * Tells whether a camera use case is a video capture.
 */
package usecase

import app.capture.CameraUseCase
import featuregroup.UseCaseType

object UseCaseChecks {
    @JvmStatic
    fun isVideoCapture(useCase: CameraUseCase): Boolean = useCase.type == UseCaseType.VIDEO_CAPTURE
}
