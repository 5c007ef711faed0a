/* Stand-in for AndroidX Activity's ActivityResult (AndroidX is not served by any registry here). */
package androidx.activity.result;

import android.content.Intent;

public final class ActivityResult {
    private final Intent data;

    public ActivityResult(Intent data) {
        this.data = data;
    }

    public Intent getData() {
        return data;
    }
}
