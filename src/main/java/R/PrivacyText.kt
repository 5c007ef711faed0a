package R

/**
 * The privacy statement of the perf reports in short, for the info dialog; [link] is the full
 * statement.
 */
object PrivacyText {
    @JvmField
    val link: String = PerfReporter.privacyUrl

    /** What is sent and when; the statement at [link] is the one that counts. */
    fun summary(link: String): String =
        "Performance reports are sent only if you agree, and only after you have played. Each report " +
            "covers one game session: its length, the device model, chip and Android version, the " +
            "app version, the graphics driver and how hot the device got, with a random id that " +
            "changes every month. Nothing identifies you, your files or your account, and declining " +
            "deletes the reports not yet sent. This summary shortens the statement at " + link + "."
}
