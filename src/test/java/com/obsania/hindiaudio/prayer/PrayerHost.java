package com.obsania.hindiaudio.prayer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * The host's part of a device for the tests and the start: Robolectric plays no audio, so each raw
 * prayer's length is read from its WAV and handed to ShadowMediaPlayer under the data source that
 * MediaPlayer.create gives it, then the screen is opened as a caller would open it.
 */
final class PrayerHost {

    static ActivityController<Activity_PrayerDetail> open(String title, String fileName, String number) {
        registerMedia();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_PrayerDetail.class)
                .putExtra("title", title).putExtra("gfilename", fileName).putExtra("bnumber", number);
        return Robolectric.buildActivity(Activity_PrayerDetail.class, intent).setup();
    }

    static void registerMedia() {
        Context context = RuntimeEnvironment.getApplication();
        Resources resources = context.getResources();
        for (int n = 1; n <= 12; n++) {
            int resId = resources.getIdentifier("prayer_" + n, "raw", context.getPackageName());
            try (InputStream raw = new BufferedInputStream(resources.openRawResource(resId));
                 AudioInputStream wav = AudioSystem.getAudioInputStream(raw)) {
                AudioFormat format = wav.getFormat();
                int millis = (int) (wav.getFrameLength() * 1000 / format.getFrameRate());
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                        + context.getPackageName() + "/" + resId), new ShadowMediaPlayer.MediaInfo(millis, 0));
            } catch (Exception e) {
                throw new IllegalStateException("cannot read raw prayer_" + n, e);
            }
        }
    }
}
