/*
 * Keeps fixed composable lambdas for backup and restore actions: single unstyled Text labels with
 * a RowScope receiver, and one two-paragraph block of muted text with a ColumnScope receiver. Each
 * lambda is created once when the object initializes and is then shared by every caller, so it
 * stays the same instance across recompositions. None of them reads its receiver, which the
 * file-level Suppress acknowledges.
 */
@file:Suppress("UnusedReceiverParameter")

package my.com.valvilin.mobile.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSoloBackupScreensKt {
  val saveBackupTo: @Composable RowScope.() -> Unit =
      @Composable {
        // Ends in a single ellipsis character rather than three dots, as the Share label does.
        Text(text = "Save backup to…")
      }

  val restoreBackup: @Composable RowScope.() -> Unit =
      @Composable {
        Text(text = "Restore a backup")
      }

  val disconnectGoogleDrive: @Composable RowScope.() -> Unit =
      @Composable {
        Text(text = "Disconnect Google Drive")
      }

  val chooseBackupFile: @Composable RowScope.() -> Unit =
      @Composable {
        Text(text = "Choose the backup file")
      }

  val chooseAnotherBackup: @Composable RowScope.() -> Unit =
      @Composable {
        Text(text = "Choose another backup")
      }

  val cancel: @Composable RowScope.() -> Unit =
      @Composable {
        Text(text = "Cancel")
      }

  /**
   * Emits two Text calls in order, so a caller's Column stacks the data description above the
   * on-phone note.
   */
  val sectionText: @Composable ColumnScope.() -> Unit =
      @Composable {
        Text(
            text = "Your lists and customers, with their details, status and attempts. Each " +
                "customer's calls are summed up in one note, with your notes. Your Do not call " +
                "list and WhatsApp messages too.",
            color = Brand.muted,
        )
        Text(
            text = "Your Solo data stays on this phone.",
            color = Brand.muted,
        )
      }

  val share: @Composable RowScope.() -> Unit =
      @Composable {
        Text(text = "Share…")
      }

  val chooseNewPassphrase: @Composable RowScope.() -> Unit =
      @Composable {
        Text(text = "Choose a new passphrase")
      }

  val ok: @Composable RowScope.() -> Unit =
      @Composable {
        Text(text = "OK")
      }
}
