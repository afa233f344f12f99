/*
 * Two tests of the wallpaper changer. The first puts two PNGs and a text file in the external
 * storage root, opens WallpaperActivity from the hub's Wallpaper Changer row, and picks that
 * folder through the dirchooser activity. It then sets the mode and interval, leaves through the
 * home item, and sends AlarmReceiver ticks, checking which bitmap the WallpaperManager shadow
 * holds. The second shows that a saved picture count stands until refresh recounts a folder that
 * no longer exists.
 */
package com.renrero.powertools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.os.Environment;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class WallpaperActivityTest {

    @Test
    public void tickAfterTheIntervalSetsTheNextPicture() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before any activity is built, so the screens and the receiver
        // find storage access allowed.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The folder chooser opens at the storage root.
        File folder = Environment.getExternalStorageDirectory();
        // mkdirs makes sure the folder exists before the images are written into it.
        folder.mkdirs();
        // Told apart by their widths.
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "a.png"));
        // The upper-case extension is still picked up, since the second tick below sets the
        // 40-pixel-wide picture.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "b.PNG"));
        // notes.txt is never set: the ticks cycle only between the two images.
        new File(folder, "notes.txt").createNewFile();

        // The hub is built first so its row tap can supply the Intent that launches
        // WallpaperActivity.
        MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
        WallpaperActivity screen = Robolectric.buildActivity(WallpaperActivity.class,
                MainActivityTest.tap(hub, R.id.main_list_view, "Wallpaper Changer")).setup().get();
        // The chooser intent the screen starts is captured and run in a real
        // DirectoryChooserActivity. Confirming there picks its starting folder, and receiveResult
        // hands that result back to the screen.
        screen.onSelectFolderClicked(null);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        DirectoryChooserActivity picker = Robolectric.buildActivity(DirectoryChooserActivity.class, chooser).setup().get();
        picker.findViewById(net.rdrei.android.dirchooser.R.id.btnConfirm).performClick();
        shadowOf(screen).receiveResult(chooser, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ((Spinner) screen.findViewById(R.id.spinner_wallpaper_mode)).setSelection(2);
        ((SeekBar) screen.findViewById(R.id.seekBar_interval)).setProgress(0);
        // Lets posted work from the spinner and seek bar changes run before leaving the screen.
        ShadowLooper.idleMainLooper();
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        File file = new File(utils.s_app_folder_path, "wallpaper.txt");
        WallpaperManager manager = WallpaperManager.getInstance(app);
        Intent tick = new Intent(app, AlarmReceiver.class);
        // A tick right after the settings were saved sets nothing, because the settings file's
        // time is too recent for the interval to have passed.
        new AlarmReceiver().onReceive(app, tick);
        assertNull(shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM));

        for (int width : new int[]{30, 40, 30}) {
            // Backdating wallpaper.txt by five minutes makes each tick find the interval passed.
            file.setLastModified(System.currentTimeMillis() - 5 * 60000);
            new AlarmReceiver().onReceive(app, tick);
            // Widths 30, 40, 30 show the pictures taken in turn, wrapping back to the first after
            // two.
            assertEquals(width, shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
        }
        // trim drops the line break after the saved line; the line starts with the chosen folder's
        // path.
        assertEquals(folder.getPath() + "::2::0::2::1::false::0", new String(Files.readAllBytes(file.toPath())).trim());
    }

    @Test
    public void refreshWithTheSavedFolderGoneCountsNoPictures() throws Exception {
        utils.s_app_folder_path = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
        File gone = new File(utils.s_app_folder_path, "gone");
        // Saves settings naming a folder that was never created.
        Files.write(new File(utils.s_app_folder_path, "wallpaper.txt").toPath(), (gone.getPath() + "::1::2::3::0::false::0\r\n").getBytes());
        WallpaperActivity screen = Robolectric.buildActivity(WallpaperActivity.class).setup().get();
        // At start the screen shows the count from the saved line (3), without looking at the
        // missing folder.
        assertEquals("Total Pictures: 3", ((TextView) screen.findViewById(R.id.lb_picture_count)).getText().toString());

        // Refresh recounts the folder, and a missing folder gives 0.
        screen.findViewById(R.id.refreshbutton).performClick();
        assertEquals("Total Pictures: 0", ((TextView) screen.findViewById(R.id.lb_picture_count)).getText().toString());
    }
}
