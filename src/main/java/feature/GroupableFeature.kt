package feature

/** The kind of a feature; the first three need a preview or video use case, the last image capture. */
enum class FeatureType { DYNAMIC_RANGE, FPS_RANGE, VIDEO_STABILIZATION, IMAGE_FORMAT }

/** A camera feature that can be turned on together with others. */
data class GroupableFeature(val name: String, private val type: FeatureType) {
    fun featureType(): FeatureType = type
}
