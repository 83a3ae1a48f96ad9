/*
 * Two message modes, text strings or raw bytes, chosen when the plugin is built.
 */
package nearby.messaging

enum class Mode { STRING, BYTES }
