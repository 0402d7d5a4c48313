/*
 * Prints any value to standard output with a marker prefix, splitting it on newlines and wrapping
 * long lines; the public entry point does nothing with its argument.
 */
package unnamed

internal object MLog {

    private const val PRETEXT = "=======>>>"
    private const val LINE_MAX_LENGTH = 80

    // Debug output is switched off; calls are no-ops.
    fun d(any: Any?) {
    }


    private fun log(any: Any?) {
        any?.toString()?.split("\n")?.forEach { it ->
            if (it.length > LINE_MAX_LENGTH) {
                val sb = StringBuilder()
                it.forEachIndexed { index, c ->
                    sb.append(c)
                    // A 170-character line breaks after indices 80 and 160, giving pieces of 81,
                    // 80 and 9 characters.
                    if (index != 0 && index % LINE_MAX_LENGTH == 0) {
                        sb.append("\n")
                    }
                }
                // Only the first wrapped piece gets the prefix.
                println(PRETEXT + sb)
            } else
                println(PRETEXT + it)
        } ?: run {
            // Reached only for a null value, which prints as the prefix followed by "null".
            println(PRETEXT + any)
        }
    }
}
