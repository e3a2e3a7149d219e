package futures

import concurrent.Completer
import java.util.concurrent.CompletableFuture

/** A future whose completer is attached once, through [CompleterResolver.attachCompleter]. */
class ChainedFuture<T> : CompletableFuture<T>() {
    var completer: Completer<T>? = null
}
