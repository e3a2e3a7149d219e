package featuregroup

import feature.GroupableFeature

/** Features turned on together. */
data class FeatureGroup(val features: Set<GroupableFeature>)
