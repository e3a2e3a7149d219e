package formatspec

/** The spec of an internal image format. */
data class FormatSpec(val format: Int) {
    companion object {
        @JvmStatic
        fun of(format: Int): FormatSpec = FormatSpec(format)
    }
}
