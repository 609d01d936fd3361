/*
 * System properties choose the screen's extras, PrayerHost opens it as a caller would, the main
 * looper then runs two simulated seconds, and the printed fields and the PNG are both read from
 * the activity after that.
 */
package com.obsania.hindiaudio.prayer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start in its host, no test: mvn test -Dtest=AppStart [-Dbnumber=N] [-Dtitle=T].
 * Opens the screen on prayer N, plays a few seconds, prints what it shows and writes
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String number = System.getProperty("bnumber", "1");
        // The default is computed even when a title is given, so bnumber must always be a number
        // from 1 to the array's length; "3" picks the name at index 2.
        String title = System.getProperty("title", PreferenceManager.getInstance().getResources()
                .getStringArray(R.array.prayername)[Integer.parseInt(number) - 1]);
        Activity_PrayerDetail screen = PrayerHost
                .open(title, System.getProperty("gfilename", "prayer_" + number), number).get();
        // Advancing the clock lets the player's progress and the ad callbacks posted to the main
        // looper run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        System.out.println("Title:    " + screen.getSupportActionBar().getTitle());
        System.out.println("Lyric:    " + screen.lyricText.getText());
        System.out.println("Length:   " + screen.durationText.getText());
        System.out.println("Left:     " + screen.fullTimeText.getText());
        System.out.println("Button:   " + (shadowOf(screen.playButton.getDrawable()).getCreatedFromResId()
                == R.drawable.ic_pause ? "ic_pause (playing)" : "ic_play (paused)"));

        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size after setup; NATIVE graphics mode is
        // what makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen:   " + png.getAbsolutePath());
    }
}
