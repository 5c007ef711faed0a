/* Stand-in for AndroidX Activity's ActivityResultLauncher (AndroidX is not served by any registry here). */
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {
    public abstract void launch(I input);
}
