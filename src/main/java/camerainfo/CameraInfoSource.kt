package camerainfo

import feature.GroupableFeature
import featuregroup.FeatureGroup

/** What a camera can run: the sets of features that it runs together. */
class CameraInfoSource(private val supportedCombinations: List<Set<GroupableFeature>>) {

    /** True when one supported set holds every feature of [group]. */
    fun isSupported(group: FeatureGroup): Boolean =
        supportedCombinations.any { it.containsAll(group.features) }
}
