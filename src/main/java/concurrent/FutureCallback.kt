package concurrent

/** Told how a future ended. */
interface FutureCallback<T> {
    fun onSuccess(result: T)

    fun onFailure(t: Throwable)
}
