/*
 * Stand-in for AndroidX AppCompat's AppCompatActivity (AndroidX is not served by any registry here): a platform
 * Activity with the Activity Result API that the launcher's screens call. A launcher starts its contract's intent
 * for a result; the result comes back through onActivityResult to the registered callback.
 */
package androidx.appcompat.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import java.util.ArrayList;
import java.util.List;

public class AppCompatActivity extends Activity {
    private final List<Registration<?, ?>> registrations = new ArrayList<>();

    public <I, O> ActivityResultLauncher<I> registerForActivityResult(
            ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        Registration<I, O> registration = new Registration<>(0xA000 + registrations.size(), contract, callback);
        registrations.add(registration);
        return registration;
    }

    // Without nullability annotations, as in AppCompat, so Kotlin sees a platform type.
    @Override
    public <T extends View> T findViewById(int id) {
        return super.findViewById(id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Registration<?, ?> registration : registrations) {
            if (registration.requestCode == requestCode) {
                registration.deliver(resultCode, data);
            }
        }
    }

    private final class Registration<I, O> extends ActivityResultLauncher<I> {
        final int requestCode;
        final ActivityResultContract<I, O> contract;
        final ActivityResultCallback<O> callback;

        Registration(int requestCode, ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
            this.requestCode = requestCode;
            this.contract = contract;
            this.callback = callback;
        }

        @Override
        public void launch(I input) {
            startActivityForResult(contract.createIntent(AppCompatActivity.this, input), requestCode);
        }

        void deliver(int resultCode, Intent data) {
            callback.onActivityResult(contract.parseResult(resultCode, data));
        }
    }
}
