/*
 * Lists the columns an import can fill, each with a display label and a default-selection flag;
 * the first eight are selected by default and the last three are not.
 */
package my.com.valvilin.mobile.imports

/**
 * One column an import can fill. [picked] is whether it is selected by
 * default.
 */
enum class Field(val label: String, val picked: Boolean) {
    NAME("Name", true),
    PHONE("Phone", true),
    PRODUCT("Product", true),
    ORDER_NO("Order no", true),
    CHS_STATUS("CHS status", true),
    ORDER_STATUS("Order status", true),
    NET_MONTH("Net month", true),
    NOTES("Notes", true),
    PRODUCT_CODE("Product code", false),
    ORDER_DATE("Order date", false),
    OTHER_ORDERS("Other orders", false)
}
