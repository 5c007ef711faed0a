/*
 * Immutable set of six strings describing a diagnosed crash. id, why, whyLog and keepKey are
 * rejected when null at construction, while title and message may be null.
 */
package R;

import kotlin.jvm.internal.Intrinsics;

public final class CrashDiagnosis {

    public final String keepKey;

    public final String title;

    public final String id;

    public final String whyLog;

    public final String why;

    public final String message;

    public CrashDiagnosis(String id, String title, String why, String whyLog, String message, String keepKey) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(why, "why");
        Intrinsics.checkNotNullParameter(whyLog, "whyLog");
        Intrinsics.checkNotNullParameter(keepKey, "keepKey");
        this.id = id;
        this.title = title;
        this.why = why;
        this.whyLog = whyLog;
        this.message = message;
        this.keepKey = keepKey;
    }
}
