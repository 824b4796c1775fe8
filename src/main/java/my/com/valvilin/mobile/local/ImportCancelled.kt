package my.com.valvilin.mobile.local

/** Thrown when an import is stopped before anything was added. */
class ImportCancelled : Exception("Import stopped. Nothing was added.")
