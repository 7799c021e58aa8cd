/*
 * Holds one Provider, built when the companion loads; the private constructor stops any other.
 */
package provider

/**
 * The default instance; getDefault() answers the same one on every read.
 */
class Provider private constructor() {
    companion object {
        private val default = Provider()

        @JvmStatic
        fun getDefault(): Provider = default
    }
}
