/*
 * Turns 0-based column indices into spreadsheet column letters.
 */
package my.com.valvilin.mobile.imports

/** String helpers for import columns. */
object ImportColumnsText {

    /** Excel-style column letter for a 0-based index: 0→A, 25→Z, 26→AA. */
    fun letter(i: Int): String = buildString {
        var n = i + 1
        // Decrementing before each digit gives base-26 letters with no zero digit. For example,
        // i=26 gives n=27, which yields A and then A, so "AA". A negative i gives "".
        while (n > 0) { n--; insert(0, ('A'.code + n % 26).toChar()); n /= 26 }
    }

}
