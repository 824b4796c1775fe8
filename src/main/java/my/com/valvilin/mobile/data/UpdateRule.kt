/*
 * Turns a VersionInfo and the installed version code into an update decision, and decides when the
 * next check is due. The time constants are meant as due's maxAgeMs: DAILY is 86,400,000 ms and
 * SOON is 300,000 ms. AT_START is 0, so due is true whenever nowMs is not before lastCheckMs.
 */
package my.com.valvilin.mobile.data

/** Pure decision helpers for self-service updates. */
object UpdateRule {

    /**
     * NONE unless the server says an update is available.
     * REQUIRED when the installed code is below the server's hard floor
     * (`min_version_code`); OPTIONAL when merely below the latest.
     */
    fun need(installedCode: Int, info: VersionInfo?): UpdateNeed = when {
        // A null from UpdateApi.check lands here as NONE.
        info == null || !info.available -> UpdateNeed.NONE
        // The floor is tested before the latest. With min 7 and latest 9, installed 5 gives
        // REQUIRED, installed 8 gives OPTIONAL and installed 9 gives NONE.
        installedCode < info.minVersionCode -> UpdateNeed.REQUIRED
        installedCode < info.versionCode -> UpdateNeed.OPTIONAL
        else -> UpdateNeed.NONE
    }

    /** Hard floor: below [VersionInfo.minVersionCode] → the update can't be dismissed. */
    fun mustUpdate(installedCode: Int, info: VersionInfo?): Boolean =
        need(installedCode, info) == UpdateNeed.REQUIRED

    /** Daily version-check cadence. */
    const val DAILY = 24L * 60L * 60L * 1000L

    /**
     * Whether a version check is due, given when it was last done: true once
     * at least [maxAgeMs] has passed since [lastCheckMs].
     */
    fun due(lastCheckMs: Long, nowMs: Long, maxAgeMs: Long = DAILY): Boolean =
        (nowMs - lastCheckMs) >= maxAgeMs

    /** Start-of-call preflight freshness window (60 s). */
    const val BEFORE_CALL = 60_000L

    /** "Check again soon" quick-recheck interval. */
    const val SOON = 5L * 60L * 1000L

    /** App start freshness: always check at start/resume. */
    const val AT_START = 0L
}
