package my.com.valvilin.mobile.data

/** Outcome of comparing the installed version against the server's latest. */
enum class UpdateNeed { NONE, OPTIONAL, REQUIRED }
