/*
 * Chooses among installed WhatsApp packages using a caller-supplied list and an optional
 * remembered pick. It also names packages for a chooser and builds a prefilled send link. The
 * Decision tells the caller whether to open a package, ask the member, or report that none is
 * installed.
 */
package my.com.valvilin.mobile.rules

import java.net.URLEncoder

/**
 * Which WhatsApp to open: the consumer app or WhatsApp Business.
 *
 * Pure decision; the caller supplies the installed packages.
 */
object WhatsAppChoice {
  const val CONSUMER = "com.whatsapp"
  const val BUSINESS = "com.whatsapp.w4b"

  sealed interface Decision {
    /** Open [packageName], no ambiguity. */
    data class Open(val packageName: String) : Decision
    /** Several are installed and no remembered choice applies — ask.
     *  The payload is what the member may choose between. */
    data class Ask(val packages: List<String>) : Decision
    /** None is installed. */
    data object NotInstalled : Decision
  }

  /**
   * [remembered] is the member's earlier pick (null when none). It is
   * honoured only while that package is still installed.
   */
  fun decide(installed: List<String>, remembered: String?): Decision {
    if (installed.isEmpty()) return Decision.NotInstalled
    // A single installed package is opened even when the remembered pick differs.
    if (installed.size == 1) return Decision.Open(installed.single())
    // With several installed and a remembered pick that is no longer among them, this falls
    // through to Ask with the full list.
    if (remembered != null && remembered in installed) return Decision.Open(remembered)
    return Decision.Ask(installed)
  }

  /** The name a chooser offers — never a bare package string. */
  fun label(pkg: String): String =
    if (pkg == BUSINESS) "WhatsApp Business" else "WhatsApp"

  /**
   * The api.whatsapp.com send link for [phone]'s digits with [text] prefilled.
   */
  fun link(phone: String, text: String): String {
    val number = phone.filter { it.isDigit() }
    // URLEncoder is form-style (+ for space); the link uses %20 instead.
    val encoded = URLEncoder.encode(text, "UTF-8").replace("+", "%20")
    // For example, phone +60 12-345 6789 with text "Hi there" gives
    // phone=60123456789&text=Hi%20there. A literal plus in the text is already encoded as %2B, so
    // the replace only changes spaces.
    return "https://api.whatsapp.com/send?phone=$number&text=$encoded"
  }
}
