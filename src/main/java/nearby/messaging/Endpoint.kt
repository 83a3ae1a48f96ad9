/*
 * Holds an endpoint's id, its name and its stage: found, requesting this device, or connected.
 */
package nearby.messaging

data class Endpoint(val status: Status, val id: String, val name: String) {
    enum class Status { STATUS_FOUND, STATUS_REQUESTING_ME, STATUS_CONNECTED }
}
