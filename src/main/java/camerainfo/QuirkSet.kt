package camerainfo

/** The quirks that apply to a camera. */
class QuirkSet(private val quirks: List<Any>) {

    /** Returns the quirk of [type], or null when none applies. */
    fun <T> get(type: Class<T>): T? = quirks.firstOrNull { type.isInstance(it) }?.let { type.cast(it) }
}
