/*
 * Tests how CaptureAdapter matches features to use cases and resolves feature groups on a camera
 * that runs only {hdr, fps60} and {hdr, stabilization, jpegR}. It also checks that
 * clearPendingResult reapplies a still-capture value only when the value changed while locked.
 */
package app.capture

import camerainfo.CameraInfoSource
import feature.FeatureType
import feature.GroupableFeature
import featuregroup.FeatureGroup
import featuregroup.UseCaseType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import resolution.ResolutionSupported
import resolution.ResolutionUnsupported
import resolution.UseCaseMissing

@RunWith(RobolectricTestRunner::class)
class FeatureGroupTest {
    private val hdr = GroupableFeature("hdr", FeatureType.DYNAMIC_RANGE)
    private val fps60 = GroupableFeature("fps60", FeatureType.FPS_RANGE)
    private val stabilization = GroupableFeature("stabilization", FeatureType.VIDEO_STABILIZATION)
    private val jpegR = GroupableFeature("jpegR", FeatureType.IMAGE_FORMAT)
    /**
     * hdr pairs with fps60 or with stabilization and jpegR, but no supported set holds both fps60
     * and stabilization.
     */
    private val camera = CaptureAdapter(0, CameraInfoSource(listOf(setOf(hdr, fps60), setOf(hdr, stabilization, jpegR))))

    /**
     * Wraps the required features and use cases into a request; the two trailing arguments are the
     * same for every test.
     */
    private fun resolve(required: Set<GroupableFeature>, useCases: List<CameraUseCase>, vararg candidates: GroupableFeature) =
        camera.resolveFeatureGroup(FeatureGroupRequest(required, useCases), arrayListOf(*candidates), 0, emptyList())

    @Test
    fun featureConflictNamesTheMissingUseCase() {
        val video = CameraUseCase(UseCaseType.VIDEO_CAPTURE)
        assertNull(CaptureAdapter.checkFeatureConflict(hdr, listOf(video)))
        assertNull(CaptureAdapter.checkFeatureConflict(stabilization, listOf(PreviewUseCase())))
        // fps60 needs a preview or a video use case, so a lone still capture leaves it missing,
        // and both types are named.
        assertEquals(
            UseCaseMissing("PREVIEW or VIDEO_CAPTURE", fps60),
            CaptureAdapter.checkFeatureConflict(fps60, listOf(StillCaptureUseCase(0)))
        )
        assertNull(CaptureAdapter.checkFeatureConflict(jpegR, listOf(StillCaptureUseCase(0))))
        // jpegR needs image capture, so a video use case alone is reported missing.
        assertEquals(UseCaseMissing("IMAGE_CAPTURE", jpegR), CaptureAdapter.checkFeatureConflict(jpegR, listOf(video)))
    }

    @Test
    fun resolutionFavoursEarlierCandidatesTheCameraRuns() {
        // stabilization comes first, and {hdr, stabilization} is a supported set, so it is taken;
        // fps60 is left out because no set holds all three.
        assertEquals(
            ResolutionSupported(FeatureGroup(setOf(hdr, stabilization))),
            resolve(setOf(hdr), listOf(PreviewUseCase()), stabilization, fps60)
        )
    }

    @Test
    fun resolutionFailsOverAMissingUseCaseOrAnUnsupportedGroup() {
        // Required jpegR has no image capture use case, so the result is Unsupported rather than
        // UseCaseMissing.
        assertEquals(ResolutionUnsupported.INSTANCE, resolve(setOf(hdr, jpegR), listOf(PreviewUseCase())))
        // Both features have their use case, but no supported set holds fps60 and stabilization
        // together.
        assertEquals(ResolutionUnsupported.INSTANCE, resolve(setOf(fps60, stabilization), listOf(PreviewUseCase())))
    }

    @Test
    fun clearPendingResultResyncsOnlyAValueChangedUnderTheLock() {
        val changed = StillCaptureUseCase(1)
        // Locked at 1 and then changed to 2: the value differs from the lock, so it is resynced
        // and the lock cleared.
        changed.lockedValue.set(1)
        changed.changeValue(2)
        CaptureAdapter(0, changed).clearPendingResult()
        assertEquals(2, changed.appliedValue)
        assertNull(changed.lockedValue.get())

        val unchanged = StillCaptureUseCase(1)
        // Changed to 3 before being locked at 3: the value matches the lock, so appliedValue stays
        // 1.
        unchanged.changeValue(3)
        unchanged.lockedValue.set(3)
        CaptureAdapter(0, unchanged).clearPendingResult()
        assertEquals(1, unchanged.appliedValue)

        val unlocked = StillCaptureUseCase(1)
        // With no lock set, a changed value is not resynced.
        unlocked.changeValue(2)
        CaptureAdapter(0, unlocked).clearPendingResult()
        assertEquals(1, unlocked.appliedValue)
    }
}
