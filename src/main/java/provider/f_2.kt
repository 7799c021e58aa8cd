package provider

/**
 * The default instance; o() answers the same one on every read.
 */
class f_2 private constructor() {
    companion object {
        private val default = f_2()

        @JvmStatic
        fun o(): f_2 = default
    }
}
