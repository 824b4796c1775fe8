package my.com.valvilin.mobile.ui

import my.com.valvilin.mobile.imports.Field
import my.com.valvilin.mobile.imports.XlsxSheet

/** Callbacks for the file import. */
class FileImportActions(
    val close: () -> Unit = {},
    val pickSheet: (XlsxSheet) -> Unit = {},
    val headings: (Boolean) -> Unit = {},
    val pick: (Field, Int?) -> Unit = { _, _ -> },
    val newList: (Boolean) -> Unit = {},
    val listName: (String) -> Unit = {},
    val pickList: (Long) -> Unit = {},
    val `import`: () -> Unit = {},
    val askStop: () -> Unit = {},
    val keepGoing: () -> Unit = {},
    val confirmStop: () -> Unit = {},
    val saveSkipped: () -> Unit = {},
    val shareSkipped: () -> Unit = {},
    val done: () -> Unit = {},
)
