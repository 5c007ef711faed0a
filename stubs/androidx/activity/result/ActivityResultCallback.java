/* Stand-in for AndroidX Activity's ActivityResultCallback (AndroidX is not served by any registry here). */
package androidx.activity.result;

public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
