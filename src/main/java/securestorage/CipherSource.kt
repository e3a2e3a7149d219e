package securestorage

/** Gives a cipher for a key name. */
interface CipherSource {
    fun obtain(key: String): Any
}
