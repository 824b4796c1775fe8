package my.com.valvilin.mobile.imports

/**
 * A problem shown to the user during import, with its own [title] for the dialog heading.
 */
class ImportProblem(message: String, val title: String = "Can't import this file") : Exception(message)
