package recording

/** A recording in progress; [finished] once it is finalized with [finishCode]. */
class Recording {
    var finished = false
        private set
    var finishCode: Int? = null
        private set

    fun finish(code: Int) {
        finished = true
        finishCode = code
    }
}

/** Records video; [encoderError] is the last encoder failure, if any. */
class VideoRecorder(val stopErrorCode: Int) {
    var encoderError: Throwable? = null
    var activeRecording: Recording? = null

    /** Marks the active recording finished with [code]; it stays the active recording. */
    fun finalizeRecording(code: Int) {
        activeRecording?.finish(code)
    }
}
