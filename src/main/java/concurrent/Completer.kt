package concurrent

import java.util.concurrent.CompletableFuture

/** Completes [future] with a value or a failure. */
class Completer<T>(val future: CompletableFuture<T> = CompletableFuture()) {
    fun set(value: T): Boolean = future.complete(value)

    fun setException(t: Throwable): Boolean = future.completeExceptionally(t)
}
