package provider

/**
 * A getter with no backing field, so each read calls Provider.getDefault() again.
 */
val Default.instance: Provider get() = Provider.getDefault()
