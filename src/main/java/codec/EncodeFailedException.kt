package codec

/** An image that could not be encoded. */
class EncodeFailedException(message: String) : Exception(message)
