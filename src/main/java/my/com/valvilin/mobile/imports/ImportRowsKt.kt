@file:JvmName("ImportRowsKt")

package my.com.valvilin.mobile.imports

import java.util.Locale

/** Format an int with thousands separators in the US locale. */
fun n(v: Int): String = String.format(Locale.US, "%,d", v)
