/*
 * Launches MainActivity through a launcher-style intent after granting the storage permission,
 * then prints how many rows its list has and each row's name and description. It then draws the
 * whole window into a bitmap and saves it as a PNG, so the screen can be looked at after the run.
 */
package com.renrero.powertools;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: launches MainActivity as the launcher does (MAIN/LAUNCHER, with the permissions the
 * installer grants a target-25 app), prints its rows and writes target/start.png.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The permission is granted before the activity is built, so any permission check made
        // while setup() runs the activity's lifecycle already finds it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        // setup() runs create, start and resume; visible() attaches the window so the decor view
        // is laid out with a real size, since createBitmap below throws on a zero width or height.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().visible().get();

        ListView list = activity.findViewById(R.id.main_list_view);
        System.out.println("Power Tools: " + list.getAdapter().getCount() + " rows");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The cast expects the adapter to hold ActionItem rows; any other item type throws
            // ClassCastException here.
            ActionItem item = (ActionItem) list.getAdapter().getItem(i);
            System.out.println("  " + item.s_name + " - " + item.s_description);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode on the class makes this draw produce actual pixels, so the saved
        // PNG shows the screen.
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // The quality value 100 has no effect, because PNG is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/start.png");
    }
}
