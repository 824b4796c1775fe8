package my.com.valvilin.mobile.local

/** Solo's version of a "problem": an exception that carries only a message. */
class SoloProblem(message: String) : Exception(message)
