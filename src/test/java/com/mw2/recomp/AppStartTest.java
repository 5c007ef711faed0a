/*
 * Launches the main screen, prints each visible text, draws the window at 1280x720 into a PNG,
 * then checks the status, the footer and the play button. collectTexts walks the view tree
 * depth-first and gathers the texts.
 */
package com.mw2.recomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;

/**
 * Starts the app as its launcher does and shows the main screen. It is also the app's start command
 * (README): it prints the screen's visible texts and writes a screenshot to target/main-screen.png.
 */
public class AppStartTest extends LauncherTest {
    @Test
    public void startsOnTheMainScreen() throws Exception {
        MainActivity activity = launch();
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Main screen:\n" + texts);
        File shot = new File("target/main-screen.png").getAbsoluteFile();
        // Measuring and laying out at exactly the bitmap's size makes the drawn view fill the
        // 1280x720 bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
        Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + shot);

        assertFalse(activity.status.getText().toString().isEmpty());
        // The footer text is also the failure message, so a failed check shows what the footer
        // said.
        assertTrue(activity.footer.getText().toString(), activity.footer.getText().toString().contains("Vulkan 1.3"));
        assertEquals(View.VISIBLE, activity.play.getVisibility());
        // isShown also needs every ancestor visible, which getVisibility alone does not check.
        assertTrue(activity.play.isShown());
    }

    private static void collectTexts(View view, StringBuilder out) {
        // An INVISIBLE or GONE view is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are left out, and newlines become spaces so each text stays on one
            // indented line.
            if (text.length() > 0) out.append("  ").append(text.toString().replace('\n', ' ')).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), out);
        }
    }
}
