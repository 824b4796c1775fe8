package my.com.valvilin.mobile.imports

/** Why a row of an imported file is skipped, with the text shown for it. */
enum class Skip(val label: String) {
    EMPTY("Empty row"),
    SHORTENED("Number shortened by Excel"),
    NOT_MOBILE("Not a mobile number"),
    DNC("On Do not call"),
    FULL("Over the 100,000 customer limit"),
}
