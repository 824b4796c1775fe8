/*
 * Reports a Drive failure as an IOException carrying the given message.
 */
package my.com.valvilin.mobile.backup

import java.io.IOException

class DriveProblem(message: String) : IOException(message)
