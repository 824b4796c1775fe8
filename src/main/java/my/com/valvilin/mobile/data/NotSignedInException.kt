/*
 * Exception carrying a fixed message that asks the user to log in.
 */
package my.com.valvilin.mobile.data

class NotSignedInException : Exception("Please log in")
