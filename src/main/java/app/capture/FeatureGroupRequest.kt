package app.capture

import feature.GroupableFeature

/** The features that must be on together, and the use cases they run with. */
class FeatureGroupRequest(val requiredFeatures: Set<GroupableFeature>, val useCases: List<CameraUseCase>)
