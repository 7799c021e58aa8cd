/*
 * Empty object that serves as the receiver for Provider extension properties.
 */
package provider

object Default
