package my.com.valvilin.mobile.backup

import java.io.IOException

/** Google Drive has to be connected again before it can be used. */
class DriveNeedsGoogle : IOException("Connect Google Drive again.")
