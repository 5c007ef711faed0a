/*
 * The one setting that points the app's remote URLs (the perf endpoint, the update feed, the pack
 * download base) at another server: the system property "mw2.server", e.g. https://127.0.0.1:8443
 * for the stand-in server in stubs/server. Unset, every URL stays as the code writes it.
 */
package R

object RemoteBase {
    /**
     * [url] with its scheme and host replaced by the "mw2.server" base; the path stays, so
     * "https://github.com/a/b" becomes "https://127.0.0.1:8443/a/b".
     */
    @JvmStatic
    fun rebase(url: String): String {
        val base = System.getProperty("mw2.server") ?: return url
        return base.trimEnd('/') + "/" + url.substringAfter("://").substringAfter('/', "")
    }
}
