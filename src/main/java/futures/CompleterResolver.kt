package futures

import concurrent.Completer

interface CompleterResolver<T> {
    /** Attaches [completer] and returns a tag for debugging. */
    fun attachCompleter(completer: Completer<T>): Any
}
