package operation

/** One step of image processing. */
interface ImageOperation<I, O> {
    @Throws(Exception::class)
    fun apply(input: I): O
}
