/*
 * Application subclass that exposes itself through a static instance and holds the app's
 * preference counters, an in-memory ad gate and two preloaded interstitial ads. onCreate opens the
 * preferences, sets the instance, opens the gate and starts loading both ads; getInstance returns
 * null before that. Callers close the gate with setTimer("false"), and startTimer reopens it 25
 * seconds later.
 */
package com.obsania.hindiaudio.prayer;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.StrictMode;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class PreferenceManager extends Application {

	public SharedPreferences preferences;
	public SharedPreferences.Editor prefEditor;
    /**
     * Holds "true" or "false"; onCreate sets it to "true". "true" allows the next interstitial.
     */
    public String timer;
	public InterstitialAd mInterstitialAd1;
	public InterstitialAd mInterstitialAd2;
	public static PreferenceManager instance;

	public static PreferenceManager getInstance() {
		return instance;
	}

	/**
	 * Counters live in the prayerpref preferences under separate keys with a default of 0, and
	 * each setter commits synchronously.
	 */
	public int getCounter() {
		return preferences.getInt("pCount", 0);
	}

	public void setCounter(int i) {
		prefEditor.putInt("pCount", i);
		prefEditor.commit();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Installs a VM policy built with no checks or penalties enabled.
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());

		preferences = getSharedPreferences("prayerpref", MODE_PRIVATE);
		prefEditor = preferences.edit();
		prefEditor.commit();

		instance = this;
		setTimer("true");
		mInterstitialAd1 = new InterstitialAd(this);
		mInterstitialAd1.setAdUnitId(getResources().getString(R.string.fullpagead1));
		AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitialAd1.loadAd(adRequest);

		mInterstitialAd2 = new InterstitialAd(this);
		mInterstitialAd2.setAdUnitId(getResources().getString(R.string.fullpagead2));
		AdRequest adRequest2 = new AdRequest.Builder().build();
		mInterstitialAd2.loadAd(adRequest2);
    }

	public int getListBackCounter() {
		return preferences.getInt("pbackCount", 0);
	}

	public void setListBackCounter(int i) {
		prefEditor.putInt("pbackCount", i);
		prefEditor.commit();
	}

	public int getDetBackCounter() {
		return preferences.getInt("pdetCount", 0);
	}

	public void setDetBackCounter(int i) {
		prefEditor.putInt("pdetCount", i);
		prefEditor.commit();
	}

	public void setTimer(String s) {
		this.timer = s;
	}

	public String getTimer() {
		return timer;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
    /**
     * Reopens the gate after 25000 ms on the calling thread's looper. The flag is held only in
     * memory, so a restarted process starts with it open from onCreate.
     */
    public void startTimer() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                PreferenceManager.getInstance().setTimer("true");
            }
        }, 25000);
    }
}
