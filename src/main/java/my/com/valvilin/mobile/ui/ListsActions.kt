package my.com.valvilin.mobile.ui

import java.time.Instant
import my.com.valvilin.mobile.local.SoloList
import my.com.valvilin.mobile.rules.FieldInput

/** Callback bundle for the Lists screen; every callback defaults to a no-op. */
class ListsActions(
    val openList: (SoloList) -> Unit = {},
    val closeList: () -> Unit = {},
    val search: (String) -> Unit = {},
    val newList: () -> Unit = {},
    val newListInForm: () -> Unit = {},
    val renameList: (SoloList) -> Unit = {},
    val deleteList: (SoloList) -> Unit = {},
    val confirmDialog: (String) -> Unit = {},
    val closeDialog: () -> Unit = {},
    val openAdd: () -> Unit = {},
    val closeAdd: () -> Unit = {},
    val pickList: (Long) -> Unit = {},
    val add: (String, String, String, String, Boolean, () -> Unit) -> Unit = { _, _, _, _, _, _ -> },
    val openCustomer: (Long) -> Unit = {},
    val closeCustomer: () -> Unit = {},
    val saveCustomer: (String?, String, Instant?, Map<String, FieldInput>) -> Unit = { _, _, _, _ -> },
    val callNow: (Long) -> Unit = {},
    val callList: (SoloList) -> Unit = {},
    val callingListId: () -> Long? = { null },
    val whatsapp: (Long) -> Unit = {},
    val whatsappDone: (String?) -> Unit = {},
    // Import contacts
    val openImport: () -> Unit = {},
    val closeImport: () -> Unit = {},
    val contactsAllowed: (Boolean) -> Unit = {},
    val importPickList: (Long) -> Unit = {},
    val importSearch: (String) -> Unit = {},
    val importLabel: (String?) -> Unit = {},
    val toggleContact: (String) -> Unit = {},
    val selectAllShown: (Boolean) -> Unit = {},
    val importSelected: () -> Unit = {},
    val openFile: () -> Unit = {},
)
