package launcher

/**
 * Reading of log lines for the log report: which lines mark a crash, the level of a line, the
 * addresses that differ between otherwise equal lines, and the cleaned text shown for a line.
 */
object LogDigest {
    /** Text that only a crash writes into a log (Java's and the native runtime's crash headers). */
    val crashMarkers = listOf(
        "FATAL EXCEPTION", "Fatal signal", "*** *** ***", "SIGSEGV", "SIGABRT", "SIGBUS", "SIGILL", "SIGFPE"
    )

    /** Hex addresses, such as 0x7f3a21c0. */
    val addressRegex = Regex("0x[0-9a-fA-F]+")

    private val errorRegex = Regex("^[EF]/|\\b(error|fatal)\\b", RegexOption.IGNORE_CASE)
    private val warningRegex = Regex("^W/|\\bwarn(ing)?\\b", RegexOption.IGNORE_CASE)
    private val escapeRegex = Regex("\u001b\\[[0-9;]*[A-Za-z]")

    /**
     * 'E' for an error line, 'w' for a warning line, null for any other line. A line is an error
     * when it starts with an Android "E/" or "F/" tag or holds the word error or fatal; a warning
     * when it starts with "W/" or holds the word warn or warning. Errors are checked first.
     */
    fun levelOf(line: String): Char? = when {
        errorRegex.containsMatchIn(line) -> 'E'
        warningRegex.containsMatchIn(line) -> 'w'
        else -> null
    }

    /**
     * The line as a report shows it: terminal colour codes and other control characters dropped,
     * tabs as spaces, trimmed, and cut to 240 characters.
     */
    fun clean(line: String): String {
        val text = escapeRegex.replace(line, "").replace('\t', ' ').filter { !it.isISOControl() }.trim()
        return if (text.length > 240) text.take(239) + "\u2026" else text
    }
}
