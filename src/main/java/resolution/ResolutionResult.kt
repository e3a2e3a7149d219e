package resolution

import feature.GroupableFeature
import featuregroup.FeatureGroup

/** How a feature group request was resolved. */
sealed class ResolutionResult

data class ResolutionSupported(val featureGroup: FeatureGroup) : ResolutionResult()

class ResolutionUnsupported private constructor() : ResolutionResult() {
    companion object {
        @JvmField
        val INSTANCE = ResolutionUnsupported()
    }
}

/** A feature whose use case, named by [requiredUseCases], is missing. */
data class UseCaseMissing(val requiredUseCases: String, val feature: GroupableFeature) : ResolutionResult()
