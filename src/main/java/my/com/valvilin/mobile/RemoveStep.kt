/*
 * Steps of the remove flow, with COUNTS as RemoveState's default step.
 */
package my.com.valvilin.mobile

enum class RemoveStep { COUNTS, EXPORT_FIRST, TYPE_WORD }
