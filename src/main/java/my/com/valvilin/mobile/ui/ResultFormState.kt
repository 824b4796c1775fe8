/*
 * Exposes four caller-supplied Compose MutableState holders as plain read-write properties, so
 * reading or assigning a property reads or writes that shared state and recomposes anything
 * observing it.
 */
package my.com.valvilin.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import java.time.Instant
import my.com.valvilin.mobile.rules.FieldInput

/** Mutable form state for a call result: code, notes, callback time and field values. */
class ResultFormState(
    codeState: MutableState<String?>,
    notesState: MutableState<String>,
    callbackState: MutableState<Instant?>,
    fieldsState: MutableState<Map<String, FieldInput>>,
) {
    /**
     * The `by` delegation relies on the imported getValue and setValue extensions; without those
     * imports these properties do not compile.
     */
    var code by codeState
    var notes by notesState
    var callbackAt by callbackState
    var fieldValues by fieldsState
}
