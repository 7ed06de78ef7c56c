/*
 * Sets up the strobe screen: onCreate builds a FlashController over the layout's SurfaceView,
 * records whether the device has a flash, loads an interstitial ad and adds a StrobeFragment to
 * the container. The static fields are the state that other classes read and write, and the three
 * surface callbacks only forward to the flash controller.
 */
package com.weldavo.ledstrobo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.weldavo.ledstrobo.camera.FlashController;

public class MainActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    // Shared with StrobeFragment and its strobe thread
    public static FlashController flashController;
    public static boolean flashEnabled = false;
    public static boolean modeActive = false;
    public static InterstitialAd interstitialAd;
    public static View statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A static, so it keeps pointing at this activity's view until the next onCreate replaces
        // it.
        statusView = findViewById(R.id.statusView);

        // The surface callbacks below use flashController with no null check, so it has to be set
        // before the surface exists.
        flashController = new FlashController((SurfaceView) findViewById(R.id.surfaceView), this);
        flashEnabled = flashController.hasFlash(this);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.loadAd(new AdRequest.Builder().build());

        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, new StrobeFragment())
                .commit();
        // commit() only schedules the transaction, so the fragment is not yet attached when
        // modeActive turns true.
        modeActive = true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        flashController.onSurfaceCreated(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        flashController.onSurfaceChanged();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        flashController.onSurfaceDestroyed();
    }
}
