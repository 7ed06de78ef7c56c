/*
 * Runs a screen-and-torch strobe: a background thread loops, switching the camera torch through
 * MainActivity.flashController and posting white and black paints of the background view to the UI
 * thread, then sleeping for a delay taken from the slider. onActivityCreated wires the widgets,
 * draws the idle gradient and starts the loop at once. After that, the play button stops or
 * restarts the loop through setStrobing, and onDestroy stops it and clears
 * MainActivity.modeActive. The fields frequency and whiteScreen are written on the UI thread and
 * read by the strobe thread on every cycle, so slider and screen-toggle changes apply from the
 * next flash.
 */
package com.weldavo.ledstrobo;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.weldavo.ledstrobo.camera.RandomUtil;

public class StrobeFragment extends Fragment {

    // View Widgets
    FloatingActionButton playButton;

    FloatingActionButton seekBarToggleButton;
    FloatingActionButton screenToggleButton;
    TextView velocityText;

    // Other state
    int screenWidth;
    int screenHeight;
    /**
     * Slider progress; the rate used is frequency + 1, so progress 0 still gives computeDelay a
     * nonzero divisor and shows as 1 Hz.
     */
    int frequency = 4; // Flashing frequency
    /**
     * Flipped by the play button; the click handler passes its value from before the flip to
     * setStrobing.
     */
    Boolean running = false; // Start/stop flashing

    // The view that this fragment's strobe thread paints
    private View backgroundView = null;
    StrobeRunnable strobeRunnable = null;
    Thread strobeThread = null;
    /**
     * When false, the strobe loop leaves the background alone and only the torch flashes; the loop
     * reads it on every cycle.
     */
    boolean whiteScreen = true;
    //Color

    int blackColor = Color.BLACK;
    int whiteColor = Color.WHITE;
    boolean seekBarVisible = false;

    // Runnable that is responsible for the strobing logic. It runs on a separate
    // Thread to avoid blocking the UI thread
    private class StrobeRunnable implements Runnable {
        /**
         * Volatile so a stop set on the UI thread is seen by the loop thread; it is checked only
         * at the top of each cycle, so a cycle already under way completes first.
         */
        volatile boolean stopRequested = false;

        /**
         * Milliseconds between flashes for freq flashes per second; integer division truncates,
         * e.g. freq 3 gives 333, and freq must not be 0.
         */
        int computeDelay(int freq) {
            return 1000 / freq;
        }

        @Override
        public void run() {
            try {
                // One cycle is a 10 ms on phase plus an off phase of computeDelay(1 + frequency);
                // with the default frequency 4 that is 10 + 200 = 210 ms.
                while (!stopRequested) {
                    if(MainActivity.flashEnabled) {
                        MainActivity.flashController.turnOn();
                    }

                    if(whiteScreen){
                        setBackgroundColorOnUi(Color.WHITE);
                    }



                    Thread.sleep(10);
                    if(MainActivity.flashEnabled) {
                        MainActivity.flashController.turnOff();
                    }
                    if(whiteScreen) {
                        setBackgroundColorOnUi(Color.BLACK);
                    }
                    // frequency is read again on each cycle, so a slider move takes effect from
                    // the next off phase.
                    Thread.sleep(computeDelay(1 + frequency));
                }
            } catch (Throwable e) {
                // Any error ends the strobe loop, and the torch is switched off
                if(MainActivity.flashEnabled) {
                    MainActivity.flashController.turnOff();
                }
            }
        }
    }

    // Sets the background color of the view (on UI thread)
    private void setBackgroundColorOnUi(final int color) {
        // Views may only be changed on the UI thread, so the paint is posted there and lands
        // asynchronously, while the strobe thread carries on with its cycle.
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A paint that arrives after a stop is dropped, so the restored gradient stays.
                if (strobeThread != null) {
                    backgroundView.setBackgroundColor(color);
                }
            }
        });
    }

    // Starts/stops the strobe Runnable/Thread based on the current UI state
    private void setStrobing(boolean value) {
        // Starting always makes a new runnable and thread. Stopping only sets the flag and drops
        // the thread reference, so the old thread runs until it next checks the flag, and the null
        // strobeThread makes setBackgroundColorOnUi ignore any late paints.
        if (value) {
            strobeRunnable = new StrobeRunnable();
            strobeThread = new Thread(strobeRunnable);
            strobeThread.start();
        } else if (!value && strobeThread != null) {
            strobeRunnable.stopRequested = true;
            strobeThread = null;
        }
    }

    public void releaseMainFlag(){
        MainActivity.modeActive = false;
    }

    public void applyBackground(View view){
        // The shorter screen side sets the gradient radius, e.g. a 1080x1920 screen gives a radius
        // of 1080 px; a side of 10 px or less falls back to a flat fill in the gradient's start
        // color.
        int menor = Math.min(screenWidth, screenHeight);
        System.out.println(menor);

        if(menor <= 10f){
            view.setBackgroundColor(Color.parseColor("#232365"));
        }
        else{
            GradientDrawable gd = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    new int[] {Color.parseColor("#232365"), Color.BLACK});

            gd.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            gd.setGradientRadius(menor);
            // Centered in the view, so the first color sits in the middle and fades to black at
            // the radius.
            gd.setGradientCenter(0.5f,0.5f);

            view.setBackgroundDrawable(gd);
        }

    }

    public StrobeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // backgroundView is both the strobe target and the touch area that hides the slider; it
        // has to be set before setStrobing starts the thread that paints it.
        backgroundView = getView().findViewById(R.id.my_view);


        velocityText = (TextView)getView().findViewById(R.id.textView_velocity);
        // The shown rate is frequency + 1, the same value used as the divisor in computeDelay.
        velocityText.setText("Frecuency: " + (frequency+1) + " Hz");

        // Load screen dimensions for the background gradient
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        final SeekBar seekBar = (SeekBar)getView().findViewById(R.id.seekBar);

        ImageView fabIconNew = (ImageView) getView().findViewById(R.id.imageView);
        fabIconNew.setImageResource( R.drawable.strobe);

        // Handle the user touching the strobe view to hide the slider
        View.OnClickListener strobeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBar.setVisibility(SeekBar.INVISIBLE);
                seekBarVisible = false;
            }
        };
        backgroundView.setOnClickListener(strobeListener);



        // Listen to slider changes
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Written on the UI thread; the strobe thread picks it up on its next cycle.
                frequency = progress;
                velocityText.setText("Frecuency: " + (frequency+1) + " Hz");
            }
        });

        // Setup the FAB (Play / Stop)
        playButton = (FloatingActionButton)getView().findViewById(R.id.fab1);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Called with the state from before the toggle: true stops the running loop and
                // false starts a new one.
                setStrobing(running);

                if(running){
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    playButton.setImageResource(R.drawable.stop);
                    running = false;
                    // On stop, an interstitial shows when a 1 to 100 roll is at most the
                    // percentage held in probability_interstitial_stop, e.g. 30 gives about a 30%
                    // chance, and only when the ad has loaded.
                    if(RandomUtil.randomInt(1,100) <= Integer.valueOf(getResources().getString(R.string.probability_interstitial_stop)) && MainActivity.interstitialAd.isLoaded()) {
                        MainActivity.interstitialAd.show();
                    }

                    MainActivity.statusView.setVisibility(View.INVISIBLE);

                }
                else{
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    playButton.setImageResource(R.drawable.play);
                    running = true;
                    MainActivity.statusView.setVisibility(View.VISIBLE);

                }
                // Repaints the gradient after either toggle, since the strobe loop may have left
                // the view white or black.
                applyBackground(backgroundView);

            }
        });

        // Setup the FAB (slider)
        seekBarToggleButton = (FloatingActionButton)getView().findViewById(R.id.fab2);
        seekBarToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(!seekBarVisible){
                    seekBar.setVisibility(SeekBar.VISIBLE);
                    seekBarVisible = true;
                }
                else{
                    seekBar.setVisibility(SeekBar.INVISIBLE);
                    seekBarVisible = false;
                }

            }
        });

        // Setup the FAB (screen_click)
        screenToggleButton = (FloatingActionButton)getView().findViewById(R.id.fab3);
        screenToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(whiteScreen){
                    whiteScreen = false;
                    screenToggleButton.setImageResource(R.drawable.screen);
                    // Restores the gradient when screen flashing is switched off, because the last
                    // strobe paint may have left the view white or black.
                    applyBackground(backgroundView);
                }
                else{

                    screenToggleButton.setImageResource(R.drawable.screen2);
                    whiteScreen = true;

                }

            }
        });

        applyBackground(backgroundView);

        // Strobing starts as soon as the view is ready, with no play press, and the screen is kept
        // on while it runs.
        setStrobing(true);
        this.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        playButton.setImageResource(R.drawable.stop);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_mode, container, false);
    }

    @Override
    public void onDestroy() {
        // This stops the strobe thread and clears the shared mode flag in MainActivity before the
        // fragment is torn down.
        setStrobing(false);
        releaseMainFlag();
        super.onDestroy();
    }
}
