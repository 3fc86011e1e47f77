/*
 * Update state holding a stage, an optional release and progress, and message text.
 */
package app.valtezo.vpn

data class UpdateSnapshot(
    val stage: UpdateStage = UpdateStage.IDLE,
    val release: UpdateRelease? = null,
    val progress: Int? = null,
    val message: String = "",
)
