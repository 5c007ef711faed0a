package com.mw2.recomp;

import R.DialogActionListener;

import android.os.Build;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Asks for all-files access, which browsing the device's folders for disc images needs; the
 * dialog's positive button (DialogActionListener kind 3) opens the system screen that grants it.
 */
public final class FileBrowserActivity extends AppCompatActivity {
    public static final int initialFlag = 0;

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setMessage(R.string.file_access_needed);
            b.setPositiveButton(R.string.file_access_grant, new DialogActionListener(3, this));
            b.setNegativeButton(R.string.cancel, null);
            b.show();
        }
    }
}
