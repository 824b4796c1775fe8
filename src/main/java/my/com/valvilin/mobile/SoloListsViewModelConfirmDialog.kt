/*
 * Applies a confirmed list dialog: it creates, renames or deletes the list inside Graph.local,
 * then updates state and refreshes, or on any exception keeps the dialog open with the error.
 */
package my.com.valvilin.mobile

import kotlinx.coroutines.flow.update

internal suspend fun SoloListsViewModel.confirmDialog(
    d: ListDialog,
    name: String,
) {
    try {
        // Set only by the New branch, so useNewList runs only after a create succeeds.
        var newId: Long? = null
        val msg = Graph.local {
            when (d) {
                is ListDialog.New -> {
                    newId = data.createList(name)
                    "List \"${name.trim()}\" made."
                }

                is ListDialog.Rename -> {
                    data.renameList(d.list.id, name)
                    "List renamed."
                }

                is ListDialog.Delete -> {
                    data.deleteList(d.list.id)
                    "List \"${d.list.name}\" deleted."
                }
            }
        }
        // Closes the open list when it is the one just deleted, so state stops pointing at it.
        if (d is ListDialog.Delete && _state.value.open?.id == d.list.id) closeList()
        _state.update { it.copy(dialog = null, saved = msg) }
        changed()
        newId?.let { useNewList(it) }
        refresh()
    } catch (e: Exception) {
        // Puts the same dialog back with only its error changed, so the user can retry.
        _state.update { st ->
            st.copy(
                dialog = when (d) {
                    is ListDialog.New -> d.copy(error = e.message ?: "Something went wrong. Try again.")
                    is ListDialog.Rename -> d.copy(error = e.message ?: "Something went wrong. Try again.")
                    is ListDialog.Delete -> d.copy(error = e.message ?: "Something went wrong. Try again.")
                },
            )
        }
    }
}
