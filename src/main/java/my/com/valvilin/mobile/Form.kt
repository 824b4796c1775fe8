package my.com.valvilin.mobile

/**
 * Where "Fill form" puts its result.
 */
enum class Form { ADD, IMPORT }
