package R

/**
 * One snapshot of the on-device build: the stage it is in, the units of that stage done out of
 * total, the estimated seconds left (-1 when unknown) and whether a build is running.
 */
data class BuildProgress(
    @JvmField val stage: BuildStage = BuildStage.IDLE,
    @JvmField val total: Int = 0,
    @JvmField val done: Int = 0,
    @JvmField val etaSeconds: Long = -1L,
    @JvmField val running: Boolean = false,
)
