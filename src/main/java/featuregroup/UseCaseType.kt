/*
 * Names the kinds of camera use case that features are checked against.
 */
package featuregroup

enum class UseCaseType { PREVIEW, VIDEO_CAPTURE, IMAGE_CAPTURE }
