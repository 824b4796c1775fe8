/*
 * Wraps an IOException with a fixed, user-readable connection message and keeps the original as
 * its cause.
 */
package my.com.valvilin.mobile.data

import java.io.IOException

class NetworkException(cause: IOException) :
    Exception("No connection. Check the phone's internet.", cause)
