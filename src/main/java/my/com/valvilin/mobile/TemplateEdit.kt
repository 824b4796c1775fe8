package my.com.valvilin.mobile

/**
 * A template's text, with the template's id when it has one.
 */
data class TemplateEdit(val id: Long?, val text: String)
