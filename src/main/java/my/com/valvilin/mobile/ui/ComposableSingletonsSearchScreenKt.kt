/*
 * Holds two fixed composable lambdas, each drawing one Text label in the theme's titleMedium
 * style, for any slot whose content takes a RowScope receiver. Being stored once in an object, the
 * same lambda instance is reused on every recomposition.
 */
@file:Suppress("UnusedReceiverParameter")

package my.com.valvilin.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSearchScreenKt {
  /**
   * The RowScope receiver is never read, which the file-level Suppress acknowledges.
   */
  val callNow: @Composable RowScope.() -> Unit =
      @Composable {
        Text(
            text = "Call now",
            style = MaterialTheme.typography.titleMedium,
        )
      }

  val whatsApp: @Composable RowScope.() -> Unit =
      @Composable {
        Text(
            text = "WhatsApp",
            style = MaterialTheme.typography.titleMedium,
        )
      }
}
