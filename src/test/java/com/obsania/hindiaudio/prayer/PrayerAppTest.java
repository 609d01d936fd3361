/*
 * Exercises the app class and the prayer detail screen on Robolectric's paused main looper. Every
 * screen is opened through PrayerHost, which gives the media player real lengths for the raw
 * prayers, and is then driven by clicks, menu items, touch events and audio focus callbacks.
 * Posted work such as ad callbacks and progress ticks runs only when idle is called, so assertions
 * placed before and after an idle pin down when a change happens. Checks read the activity's
 * fields and the shadows of its player, audio manager and drawables directly.
 */
package com.obsania.hindiaudio.prayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PrayerAppTest {

    /**
     * The cast requires the manifest's application class to be PreferenceManager; Robolectric
     * builds a fresh one for each test.
     */
    private final PreferenceManager app = (PreferenceManager) RuntimeEnvironment.getApplication();

    /**
     * The number is 1-based: open(3) takes the name at index 2, which the tests expect to be
     * "Prayer of Thanks", with file prayer_3 and extra "3".
     */
    private static Activity_PrayerDetail open(int number) {
        String name = RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.prayername)[number - 1];
        return PrayerHost.open(name, "prayer_" + number, "" + number).get();
    }

    /**
     * idle(0) runs only what is already due; a positive value also moves the clock and runs
     * delayed tasks that fall due on the way.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static boolean shows(ImageView view, int drawable) {
        return shadowOf(view.getDrawable()).getCreatedFromResId() == drawable;
    }

    /**
     * Comparing the resource URI checks which raw prayer was loaded, not just that something
     * plays.
     */
    private void assertPlays(Activity_PrayerDetail screen, int raw) {
        assertEquals(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + raw),
                shadowOf(screen.mediaPlayer).getDataSource());
        assertTrue(screen.mediaPlayer.isPlaying());
    }

    @Test
    public void startOpensPreferencesAndLoadsBothInterstitials() {
        assertSame(app, PreferenceManager.getInstance());
        assertSame(app.getSharedPreferences("prayerpref", Context.MODE_PRIVATE), app.preferences);
        assertEquals(app.getString(R.string.fullpagead1), app.mInterstitialAd1.getAdUnitId());
        assertEquals(app.getString(R.string.fullpagead2), app.mInterstitialAd2.getAdUnitId());
        // Both loads finish in tasks posted to the main looper, so they count as loaded only after
        // this idle.
        idle(0);
        assertTrue(app.mInterstitialAd1.isLoaded() && app.mInterstitialAd2.isLoaded());
    }

    @Test
    public void countersKeepTheirValuesUnderTheirOwnKeysAcrossARestart() {
        app.setCounter(4);
        app.setListBackCounter(7);
        app.setDetBackCounter(9);
        // Startup runs again on the same instance, so the values must come back from the
        // preferences file.
        app.onCreate();
        assertEquals(4, app.getCounter());
        assertEquals(7, app.getListBackCounter());
        assertEquals(9, app.getDetBackCounter());
        // The list back counter must be stored under pbackCount in the prayerpref file, not only
        // kept in memory.
        assertEquals(7, app.getSharedPreferences("prayerpref", Context.MODE_PRIVATE).getInt("pbackCount", 0));
    }

    @Test
    public void detailScreenShowsThePrayerAndPlaysAtOnce() {
        Activity_PrayerDetail screen = open(3);
        assertEquals("Prayer of Thanks", screen.getSupportActionBar().getTitle());
        assertEquals(app.getResources().getStringArray(R.array.prayerlyrics)[2], screen.lyricText.getText());
        // Prayer 3 lasts 5000 ms: the seek bar's max is that length in milliseconds, while the
        // text shows it as 0 minutes and 5 seconds.
        assertEquals("0 : 5", screen.durationText.getText().toString());
        assertEquals(5000, screen.seekBar.getMax());
        assertTrue(screen.mediaPlayer.isPlaying());
        assertTrue(shows(screen.playButton, R.drawable.ic_pause));
    }

    @Test
    public void playButtonPausesWithAnInterstitialPacedByTheTimerAndResumes() {
        Activity_PrayerDetail screen = open(3);
        screen.playButton.performClick();
        assertFalse(screen.mediaPlayer.isPlaying());
        // show() marks the interstitial unloaded at once, so false here proves that the pause
        // showed it.
        assertFalse("shown", app.mInterstitialAd2.isLoaded());
        assertEquals("false", app.getTimer());
        // The icon changes only when the ad's closed callback runs, which waits for the next idle.
        assertTrue("paused only once closed", shows(screen.playButton, R.drawable.ic_pause));
        idle(0);
        assertTrue(screen.paused && shows(screen.playButton, R.drawable.ic_play));
        // The reload requested on close also completes within this idle, because tasks posted
        // while idling run too.
        assertTrue("loaded again", app.mInterstitialAd2.isLoaded());

        screen.playButton.performClick();
        assertTrue(screen.mediaPlayer.isPlaying() && shows(screen.playButton, R.drawable.ic_pause));
        screen.playButton.performClick();
        assertFalse(screen.mediaPlayer.isPlaying());
        // The timer is still "false" from the first pause, so this pause shows no ad and the ad
        // stays loaded.
        assertTrue("none shown", app.mInterstitialAd2.isLoaded());
        assertTrue(screen.paused && shows(screen.playButton, R.drawable.ic_play));

        // The timer turns "true" 25 seconds after the first pause's ad: at 24,900 ms it still
        // reads "false", and at 25,000 it flips.
        idle(24900);
        assertEquals("false", app.getTimer());
        idle(100);
        assertEquals("true", app.getTimer());
    }

    @Test
    public void bannerOfScreenWidthSitsInItsContainerAndShowsOnceLoaded() {
        Activity_PrayerDetail screen = open(1);
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        assertSame(screen.adView, screen.adContainer.getChildAt(0));
        assertEquals(app.getString(R.string.banner1), screen.adView.getAdUnitId());
        // The banner width is in dp, the screen width in pixels divided by density and truncated;
        // for example, 1080 px at density 2.75 gives 392.
        assertEquals((int) (metrics.widthPixels / metrics.density), screen.adView.getAdSize().getWidth());
        assertEquals(View.VISIBLE, screen.adView.getVisibility());
    }

    @Test
    public void nextAndPreviousMoveBetweenPrayersOneToTwelveOnly() {
        Activity_PrayerDetail screen = open(3);
        screen.nextButton.performClick();
        assertPlays(screen, R.raw.prayer_4);
        assertEquals("Prayer for Peace", screen.getSupportActionBar().getTitle());
        assertEquals(app.getResources().getStringArray(R.array.prayerlyrics)[3], screen.lyricText.getText());
        screen.prevButton.performClick();
        assertPlays(screen, R.raw.prayer_3);
        assertEquals("Prayer of Thanks", screen.getSupportActionBar().getTitle());

        // At prayer 12, next must neither create a new player nor change the number; at prayer 1,
        // previous likewise keeps the number and the title.
        Activity_PrayerDetail last = open(12);
        Object player = last.mediaPlayer;
        last.nextButton.performClick();
        assertSame(player, last.mediaPlayer);
        assertEquals(12, last.prayerNumber);
        Activity_PrayerDetail first = open(1);
        first.prevButton.performClick();
        assertEquals(1, first.prayerNumber);
        assertEquals("Morning Prayer", first.getSupportActionBar().getTitle());
    }

    @Test
    public void progressFollowsThePlayerAndTheEndShowsPlayAndAnAd() {
        Activity_PrayerDetail screen = open(1);
        idle(500);
        // After 500 ms of prayer 1, the remaining-time text reads 0 minutes 2 seconds.
        assertEquals("0 : 2", screen.fullTimeText.getText().toString());
        // The seek bar follows the player on a periodic tick, so it may lag by up to 100 ms.
        assertEquals("a tick behind at most", screen.mediaPlayer.getCurrentPosition(), screen.seekBar.getProgress(), 100);
        // Playback has ended by now: completion resets the bar to 0, shows the play icon and shows
        // an ad, so the timer reads "false".
        idle(3000);
        assertTrue(shows(screen.playButton, R.drawable.ic_play));
        assertEquals(0, screen.seekBar.getProgress());
        assertEquals("false", app.getTimer());
    }

    /**
     * The touch presses at the left edge, moves to half the width and releases, all at one
     * timestamp; the bar maps x to progress after its padding, so the middle lands near half of
     * max, not exactly on it.
     */
    private static void dragToTheMiddle(SeekBar bar) {
        float y = bar.getHeight() / 2f;
        float x = bar.getWidth() / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle(0);
    }

    @Test
    public void draggingTheSeekBarMovesThePlayer() {
        Activity_PrayerDetail screen = open(6);
        dragToTheMiddle(screen.seekBar);
        // The tolerance implies prayer 6 lasts about 8000 ms, half of which is 4000.
        assertEquals(4000, screen.seekBar.getProgress(), 200);
        // Releasing the bar seeks the player exactly to the bar's progress.
        assertEquals(screen.seekBar.getProgress(), screen.mediaPlayer.getCurrentPosition());
    }

    @Test
    public void shareAfterNextSendsTheNewPrayersNameLyricAndStoreLink() {
        Activity_PrayerDetail screen = open(3);
        screen.nextButton.performClick();
        // clickMenuItem goes through the activity's options-item handling, as a tap on the menu
        // would.
        shadowOf(screen).clickMenuItem(R.id.action_share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // After next, the text must begin with the new prayer's name, a blank line and lyric index
        // 3, so the share follows the current prayer rather than the one the screen opened with.
        assertTrue(text, text.startsWith("Prayer for Peace\n\n" + screen.lyrics[3]));
        assertTrue(text, text.endsWith("details?id=com.obsania.hindiaudio.prayer"));
    }

    @Test
    public void rateOpensTheStoreOrToastsWhereNoneCanTakeIt() {
        Activity_PrayerDetail screen = open(1);
        shadowOf(screen).clickMenuItem(R.id.action_rate);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://details?id=com.obsania.hindiaudio.prayer", view.getDataString());
        // From here on, startActivity throws when no activity resolves the intent, so the second
        // rate must catch that and show the toast instead.
        shadowOf(app).checkActivities(true);
        shadowOf(screen).clickMenuItem(R.id.action_rate);
        assertEquals("Can't load play store", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAndHomeReleaseThePlayerAndCloseTheScreen() {
        Activity_PrayerDetail back = open(1);
        back.onBackPressed();
        assertNull(back.mediaPlayer);
        assertTrue(back.isFinishing());
        Activity_PrayerDetail home = open(2);
        // The shadow is taken first because the field is null once the player is released.
        ShadowMediaPlayer player = shadowOf(home.mediaPlayer);
        shadowOf(home).clickMenuItem(android.R.id.home);
        assertNull(home.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertTrue(home.isFinishing());

        // The controller is kept so that destroy() can be called without going through back or
        // home.
        ActivityController<Activity_PrayerDetail> turned = PrayerHost.open("Prayer for Peace", "prayer_4", "4");
        Activity_PrayerDetail gone = turned.get();
        player = shadowOf(gone.mediaPlayer);
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(gone.audioManager).getLastAudioFocusRequest().listener;
        turned.destroy();
        assertEquals("released without back too", ShadowMediaPlayer.State.END, player.getState());
        // The listener handed back when focus is abandoned must be the same object that requested
        // it.
        assertSame(focus, shadowOf(gone.audioManager).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void audioFocusChangesPauseDuckResumeAndRelease() {
        Activity_PrayerDetail screen = open(4);
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(screen.audioManager).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(screen.mediaPlayer.isPlaying());
        assertTrue(shows(screen.playButton, R.drawable.ic_play));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(screen.mediaPlayer.isPlaying());
        assertTrue(shows(screen.playButton, R.drawable.ic_pause));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking lowers the volume to 0.1 rather than pausing.
        assertEquals(0.1f, shadowOf(screen.mediaPlayer).getLeftVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("full again", 1f, shadowOf(screen.mediaPlayer).getLeftVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // A permanent loss releases the player and clears the field, unlike the transient cases.
        assertNull(screen.mediaPlayer);
        assertTrue(shows(screen.playButton, R.drawable.ic_play));
        // The seek bar must accept a drag while no player exists, and the next play builds a new
        // player on the same prayer_4 file.
        dragToTheMiddle(screen.seekBar);
        screen.playButton.performClick();
        assertPlays(screen, R.raw.prayer_4);
        assertTrue(shows(screen.playButton, R.drawable.ic_pause));
    }
}
