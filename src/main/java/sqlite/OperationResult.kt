package sqlite

import java.io.Serializable

/** The result of a database operation. */
interface OperationResult {
    fun error(message: String?, details: HashMap<*, *>?)

    fun success(result: Serializable?)
}
