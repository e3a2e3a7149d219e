package app.capture

/** A failed capture step; [code] tells which step failed. */
class CaptureException(val code: Int, message: String, cause: Throwable) : Exception(message, cause)
