/*
 * Nine update stages; UpdateSnapshot.stage defaults to IDLE.
 */
package app.valtezo.vpn

enum class UpdateStage {
    IDLE,
    CHECKING,
    CURRENT,
    AVAILABLE,
    DOWNLOADING,
    READY,
    INSTALLING,
    ERROR,
    UNSUPPORTED,
}
