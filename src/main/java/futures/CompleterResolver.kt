package futures

import concurrent.Completer

interface CompleterResolver<T> {
    /** Attaches [callback] and returns a tag for debugging. */
    fun attachCompleter(callback: Completer<T>): Any
}
