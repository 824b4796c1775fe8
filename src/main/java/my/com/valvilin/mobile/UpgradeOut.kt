package my.com.valvilin.mobile

import java.io.File

// A file with its display name, and whether it is to be shared.
class UpgradeOut(val file: File, val name: String, val share: Boolean)
