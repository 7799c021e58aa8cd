package provider

import provider.f_2

/**
 * A getter with no backing field, so each read calls f_2.o() again.
 */
val Default.instance: f_2 get() = f_2.o()
