/*
 * Chooses which Drive backups go to the trash. It sorts them newest first, keeps the first KEEP,
 * may add the fullest recent one, and returns the rest in newest-first order.
 */
package my.com.valvilin.mobile.backup

/**
 * Decides which Drive backups are kept.
 *
 * The newest three are always kept. Beyond that, the backup with the most customers made
 * in the last 30 days is also kept, unless one of the three already has at least as many.
 * Everything else is returned for the trash.
 */
internal object DriveKeep {

    const val KEEP = 3

    const val GUARD_DAYS = 30L

    /** The files this rule would put in the trash. */
    fun toBin(backups: List<DriveClient.Backup>, now: Long): List<DriveClient.Backup> {
        val newest = backups.sortedByDescending { it.createdAt }
        val keep = newest.take(KEEP).toMutableSet()

        // The cutoff is now minus 30 × 86,400,000 ms, that is 2,592,000,000 ms. A backup made
        // exactly at the cutoff still counts, and among equally full ones the newest wins.
        val recent = newest.filter { it.createdAt >= now - GUARD_DAYS * 86_400_000 }
        val fullest = recent.maxWithOrNull(
            compareBy<DriveClient.Backup> { it.customers }.thenBy { it.createdAt },
        )
        // Only worth keeping if none of the newest ones holds as many customers already.
        if (fullest != null && keep.none { it.customers >= fullest.customers }) {
            keep.add(fullest)
        }
        return newest.filter { it !in keep }
    }
}
