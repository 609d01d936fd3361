/*
 * Plays numbered prayer recordings with their lyrics, lets the user play, pause, seek and step
 * between prayers 1 and 12, and shows banner and interstitial ads. onCreate reads the starting
 * title, raw file name and number from the intent, creates the player and calls autostart.
 * goForward and goBackward release the player and rebuild it from the resource named prayer_N.
 * progressUpdater reposts itself every 100 ms to move the seek bar and the remaining-time label.
 * The fields paused and mediaPlayer are shared by the click listeners, the updater and
 * OnAudioFocus; a null mediaPlayer means the player has been released.
 */
package com.obsania.hindiaudio.prayer;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.concurrent.TimeUnit;

@SuppressWarnings("deprecation")
public class Activity_PrayerDetail extends AppCompatActivity {
    /**
     * paused drives the play button: true means the next click starts playback and the icon shows
     * play. playing is only written, by stopSong and the focus-gain path.
     */
    public boolean paused = true, playing;
    /**
     * One-based index of the current prayer, kept in 1..12 by goForward and goBackward;
     * prayerNames and lyrics are read at prayerNumber - 1.
     */
    public int prayerNumber = 1;
    public Handler handler = new Handler();
    /**
     * Raw resource id of the current recording, looked up by name; playClickListener recreates the
     * player from it after a focus loss.
     */
    public int resourceId = 0;

    /**
     * Both are in milliseconds as reported by MediaPlayer; duration is reread whenever a new
     * player is built and also becomes the seek bar maximum.
     */
    public double position = 0;
    public double duration = 0;
    public String title = "";
    public String fileName = "";
    public int startNumber = 1;
    public String[] prayerNames;
    public String[] lyrics;
    public TextView durationText, fullTimeText, lyricText;
    public LinearLayout topLayout, textLayout;
    public ImageView playButton, prevButton, nextButton;
    public SeekBar seekBar;

    public MediaPlayer mediaPlayer;

    private Handler handler2 = new Handler();
    private Handler handler1 = new Handler();
    public View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            goForward();
        }
    };
    public View.OnClickListener prevClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            goBackward();
        }
    };
    /**
     * Last remaining-time text; progressUpdater compares it with "0 : 0" to detect the end of a
     * track.
     */
    public String timeLabel = "0 : 0";
    public AdView adView;
    public PreferenceManager preferenceManager;
    public FrameLayout adContainer;
    /**
     * Loads an anchored adaptive banner sized to the screen width in dp, computed as widthPixels /
     * density, so 1080 px at density 2.625 gives 411. The banner is shown when the ad loads and
     * removed from the layout when it fails.
     */
    public void showBannerad() {
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.banner1));
        // adContainer must already be set, which onCreate does before calling this method.
        adContainer.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);

        adView.setAdSize(adSize);
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdClicked() {

            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdClosed() {

            }
        });
    }

    /**
     * Releases the player before finishing so playback stops with the screen, and nulls the field
     * so progressUpdater and the focus listener see no player afterwards.
     */
    public void onBackClick() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        onBackClick();
        super.onBackPressed();
    }

    /**
     * Runs on the main thread every 100 ms while a player exists; it stops rescheduling only once
     * mediaPlayer is null.
     */
    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (mediaPlayer != null) {
                position = mediaPlayer.getCurrentPosition();
                seekBar.setProgress((int) position);

                // Remaining time as minutes and leftover seconds without zero padding: with
                // duration 125000 and position 20000, the remainder of 105000 ms gives 1 minute
                // and 105 - 60 = 45 seconds, so the label reads "1 : 45".
                timeLabel = String
                        .format("%d : %d",
                                TimeUnit.MILLISECONDS.toMinutes((long) (duration - position)),
                                TimeUnit.MILLISECONDS.toSeconds((long) (duration - position))
                                        - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
                                        .toMinutes((long) (duration - position))));
                fullTimeText.setText(timeLabel);

                handler.postDelayed(progressUpdater, 100);
                // The label reads "0 : 0" once less than a second remains; for example, 500 ms
                // left gives 0 minutes and 0 seconds. The controls then reset, and an interstitial
                // may show if the gate in PreferenceManager is open; showing closes the gate and
                // startTimer reopens it 25 seconds later.
                if (timeLabel.equals("0 : 0")) {
                    playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause));
                    paused = true;
                    seekBar.setProgress(0);
                    try {
                        if (preferenceManager.getTimer().equals("true")) {
                            preferenceManager.setTimer("false");
                            preferenceManager.startTimer();
                            if (preferenceManager.mInterstitialAd2.isLoaded()) {
                                preferenceManager.mInterstitialAd2.show();
                            }
                        }
                        // Replacing the listener on each pass makes a closed interstitial request
                        // a fresh ad, so one is ready for the next show.
                        preferenceManager.mInterstitialAd2.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                AdRequest adRequest = new AdRequest.Builder().build();
                                preferenceManager.mInterstitialAd2.loadAd(adRequest);
                            }
                        });

                    } catch (Exception e) {
                        Log.e("Error", String.valueOf(e));
                    }
                }
                // Runs after the end-of-track branch, so a finished track ends with the play icon.
                if (paused) {
                    playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
                } else {
                    playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause));
                }
            }

        }
    };

    /**
     * Toggles between starting and pausing according to the paused flag.
     */
    public View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Exceptions from prepare are ignored. start then resumes from the current position,
            // or plays from the start when a focus loss has released the player.
            if (paused) {
                // A null player means a focus loss released it; create rebuilds it from
                // resourceId.
                if (mediaPlayer == null) {
                    mediaPlayer = MediaPlayer.create(Activity_PrayerDetail.this, resourceId);
                }
                try {
                    mediaPlayer.prepare();
                } catch (Exception e) {

                }
                mediaPlayer.start();
                position = mediaPlayer.getCurrentPosition();
                seekBar.setProgress((int) position);
                handler.postDelayed(progressUpdater, 100);
                playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause));
                paused = false;
            } else {
                // Pausing may show an interstitial when the gate allows. If the ad shows, paused
                // and the icon are set only when it closes, by the listener installed below.
                mediaPlayer.pause();
                try {
                    if (preferenceManager.getTimer().equals("true")) {
                        preferenceManager.setTimer("false");
                        preferenceManager.startTimer();

                        if (preferenceManager.mInterstitialAd2.isLoaded()) {
                            preferenceManager.mInterstitialAd2.show();
                        } else {
                            playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
                            paused = true;
                        }
                    } else {
                        playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
                        paused = true;
                    }

                    preferenceManager.mInterstitialAd2.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            AdRequest adRequest = new AdRequest.Builder().build();
                            preferenceManager.mInterstitialAd2.loadAd(adRequest);
                            playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
                            paused = true;
                        }
                    });

                } catch (Exception e) {
                    Log.e("Error", String.valueOf(e));
                }

            }


        }
    };

    /**
     * Starts the player that onCreate has just built and switches the controls to the playing
     * state; seekBar and playButton must already be assigned.
     */
    public void autostart() {

        try {
            mediaPlayer.prepare();
        } catch (Exception e) {

        }
        mediaPlayer.start();
        position = mediaPlayer.getCurrentPosition();
        seekBar.setProgress((int) position);
        handler.postDelayed(progressUpdater, 100);
        playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause));
        paused = false;
    }

    /**
     * Advances to the next prayer, up to number 12; at 12 nothing happens. The old player is
     * stopped and released before the new one is built, so only one plays at a time.
     */
    public void goForward() {

        if (prayerNumber < 12) {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }

            prayerNumber = prayerNumber + 1;
            // The recording is found by name: prayer 3 becomes fileName "prayer_3", which is
            // resolved to a raw resource id in this package.
            fileName = "prayer_" + prayerNumber;
            lyricText.setText(lyrics[prayerNumber - 1]);
            title = prayerNames[prayerNumber - 1];
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(title);
            }
            resourceId = getResources().getIdentifier(fileName, "raw", getPackageName());

            // Created from an android.resource URI built from the package name and the numeric
            // resource id.
            mediaPlayer = MediaPlayer.create(this,
                    new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                            .authority(getApplicationContext().getPackageName())
                            .appendPath(String.valueOf(resourceId)).build());
            try {
                mediaPlayer.prepare();
            } catch (Exception e) {

            }

            mediaPlayer.start();
            // The new track can differ in length, so the duration label and the seek bar maximum
            // are reset; 125000 ms shows "2 : 5".
            duration = mediaPlayer.getDuration();
            durationText.setText(String.format("%d : %d",
                    TimeUnit.MILLISECONDS.toMinutes((long) duration),
                    TimeUnit.MILLISECONDS.toSeconds((long) duration)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
                            .toMinutes((long) duration))));

            seekBar.setMax((int) duration);
            position = mediaPlayer.getCurrentPosition();
            seekBar.setProgress((int) position);
            handler.postDelayed(progressUpdater, 100);
            playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause));
            paused = false;
        }
    }

    /**
     * Mirror of goForward that steps down toward prayer 1; at 1 nothing happens.
     */
    public void goBackward() {
        if (prayerNumber > 1) {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
            prayerNumber = prayerNumber - 1;
            fileName = "prayer_" + prayerNumber;
            lyricText.setText(lyrics[prayerNumber - 1]);
            title = prayerNames[prayerNumber - 1];
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(title);
            }
            resourceId = getResources().getIdentifier(fileName, "raw", getPackageName());

            mediaPlayer = MediaPlayer.create(this,
                    new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                            .authority(getApplicationContext().getPackageName())
                            .appendPath(String.valueOf(resourceId)).build());
            try {
                mediaPlayer.prepare();
            } catch (Exception e) {

            }
            mediaPlayer.start();
            duration = mediaPlayer.getDuration();
            durationText.setText(String.format("%d : %d",
                    TimeUnit.MILLISECONDS.toMinutes((long) duration),
                    TimeUnit.MILLISECONDS.toSeconds((long) duration)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
                            .toMinutes((long) duration))));

            seekBar.setMax((int) duration);
            position = mediaPlayer.getCurrentPosition();
            seekBar.setProgress((int) position);
            handler.postDelayed(progressUpdater, 100);
            playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause));
            paused = false;
        }
    }

    /**
     * Builds the screen, reads the extras title, gfilename and bnumber, and starts the given
     * prayer. The order matters: preferenceManager and adContainer are set before showBannerad,
     * views and the seek bar are found before autostart uses them, and audio focus is requested
     * after playback has begun.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_prayer);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        preferenceManager = PreferenceManager.getInstance();
        adContainer = findViewById(R.id.ad_view_container);
        showBannerad();
        Intent detail = getIntent();
        // bnumber arrives as a string and is parsed to the one-based prayer number used to pick
        // the lyrics.
        title = detail.getExtras().getString("title");
        fileName = detail.getExtras().getString("gfilename");
        startNumber = Integer.parseInt(detail.getExtras().getString("bnumber"));

        durationText = findViewById(R.id.tvDuration);
        lyricText = findViewById(R.id.tv_prayerlyric);
        fullTimeText = findViewById(R.id.tvFulltime);
        playButton = findViewById(R.id.ivPlay);
        prevButton = findViewById(R.id.ivSkipPrev);
        nextButton = findViewById(R.id.ivSkipNext);
        textLayout = findViewById(R.id.llText);
        topLayout = findViewById(R.id.llTopView);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        prayerNames = getResources().getStringArray(R.array.prayername);
        lyrics = getResources().getStringArray(R.array.prayerlyrics);

        prayerNumber = startNumber;

        resourceId = getResources().getIdentifier("" + fileName, "raw", getPackageName());

        // create returns a player that is already prepared, so its duration is available before
        // start.
        mediaPlayer = MediaPlayer.create(this, resourceId);
        getSupportActionBar().setTitle(title);
        lyricText.setText(lyrics[prayerNumber - 1]);
        duration = mediaPlayer.getDuration();
        durationText
                .setText(String.format(
                        "%d : %d",
                        TimeUnit.MILLISECONDS.toMinutes((long) duration),
                        TimeUnit.MILLISECONDS.toSeconds((long) duration)
                                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
                                .toMinutes((long) duration))));

        seekBar = findViewById(R.id.my_seek_bar);
        seekBar.setMax((int) duration);
        seekBar.setPadding(0, 0, 0, 0);
        // While playing, a touch seeks to the bar's current progress; returning false leaves the
        // touch for the SeekBar to handle itself.
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        SeekBar sb = (SeekBar) v;
                        mediaPlayer.seekTo(sb.getProgress());
                    }
                }
                return false;
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The fromUser check skips setProgress calls from progressUpdater, which would
                // otherwise seek on every tick. After a focus loss there is no player to move.
                if (fromUser && mediaPlayer != null) {
                    mediaPlayer.seekTo(progress);
                }
            }
        });

        playButton.setOnClickListener(playClickListener);
        prevButton.setOnClickListener(prevClickListener);
        nextButton.setOnClickListener(nextClickListener);

        autostart();

        // The listener is kept in a field so onDestroy can abandon focus with the same object.
        focusChangeListener = new OnAudioFocus(this);
        audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_share, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home behaves like back; share sends the title, lyrics and a store link as plain text; rate
     * opens the store listing and shows a toast when no app can handle it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackClick();
                break;
            case R.id.action_share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, title + "\n\n"
                        + lyricText.getText().toString()
                        + "\n\n" +
                        " Prathana (Prayers) Hindi Audio : \n" +
                        "https://play.google.com/store/apps/details?id="
                        + getApplicationContext().getPackageName());
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                break;
            case R.id.action_rate:
                Uri uri = Uri
                        .parse("market://details?id="
                                + getApplicationContext().getPackageName());
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(myAppLinkToMarket);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(),
                            "Can't load play store", Toast.LENGTH_LONG).show();

                }
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    public AudioManager audioManager = null;
    public OnAudioFocus focusChangeListener;

    /**
     * Destroys the banner, releases the player and gives up audio focus; stopSong nulls
     * mediaPlayer, which also ends the progressUpdater chain.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
        stopSong();
        audioManager.abandonAudioFocus(focusChangeListener);
    }

    /**
     * Stops and releases the player and nulls the field; the null is how other code tells that no
     * player exists.
     */
    public void stopSong() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            playing = false;
            mediaPlayer = null;
        }
    }

    public void pauseSong() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    /**
     * Reacts to audio focus changes on the shared player. Gain restores full volume and resumes, a
     * permanent loss releases the player, a transient loss pauses it, and a duckable loss lowers
     * the volume to 10% while playing.
     */
    public class OnAudioFocus
            implements AudioManager.OnAudioFocusChangeListener {

        public Activity_PrayerDetail activity;

        public OnAudioFocus(Activity_PrayerDetail activity) {
            this.activity = activity;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (activity.mediaPlayer == null) {
                        if (mediaPlayer != null) {
                            activity.mediaPlayer.start();

                            playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause));
                            paused = false;
                        }
                    } else if (mediaPlayer != null) {
                        try {
                            // The volume may have been lowered to 0.1 by ducking, so it is
                            // restored before resuming.
                            mediaPlayer.setVolume(1f, 1f);
                            mediaPlayer.start();
                            playing = true;
                            playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause));
                            paused = false;
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (mediaPlayer == null) {
                        return;
                    }
                    // Releasing rather than pausing means the next play click rebuilds the player
                    // from resourceId and starts from the beginning.
                    stopSong();
                    playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
                    paused = true;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (activity.mediaPlayer.isPlaying()) {
                        activity.mediaPlayer.setVolume(0.1f, 0.1f);
                    }
                    break;
                // A transient loss only pauses, keeping the player so that focus gain can resume
                // from the same position.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        pauseSong();
                        playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
                        paused = true;
                    }
                    break;
                default:

            }
        }
    }

}
