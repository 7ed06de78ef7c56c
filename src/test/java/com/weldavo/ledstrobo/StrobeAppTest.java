/*
 * Exercises the strobe app through MainActivity, with DeviceCamera shadowing Camera. Each test
 * starts from a freshly set-up activity after DeviceCamera's static state is reset. The After hook
 * destroys the activity and waits for the strobe thread, so no running thread or held camera
 * spills into the next test. Tests drive the UI by clicking views, run the main looper by hand to
 * see what the strobe thread posts, and read the flash modes DeviceCamera recorded.
 */
package com.weldavo.ledstrobo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.weldavo.ledstrobo.camera.FlashController;
import com.weldavo.ledstrobo.camera.RandomUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceCamera.class)
public class StrobeAppTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    StrobeFragment fragment;

    @Before
    public void start() {
        // These statics outlive each test; a camera left held would make open() throw "camera in
        // use" during the next setup.
        DeviceCamera.held = null;
        DeviceCamera.flashModes.clear();
        // With no gate, setParameters never blocks on "torch".
        DeviceCamera.torchGate = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // By the time setup() returns the committed transaction has run, so the fragment is found
        // by its container id.
        fragment = (StrobeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @After
    public void leave() throws InterruptedException {
        // Captured before teardown so the join below still has the thread if the field is cleared.
        Thread strobe = fragment.strobeThread;
        // Some tests destroy the activity themselves and must not be driven through the lifecycle
        // again.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        if (strobe != null) {
            // Bounded so a stuck thread delays the suite instead of hanging it.
            strobe.join(1000);
        }
    }

    @Test
    public void startShowsStrobeScreenAndStrobes() {
        assertTrue(MainActivity.modeActive);
        assertTrue(MainActivity.flashEnabled);
        assertTrue(MainActivity.interstitialAd.isLoaded());
        assertEquals("Frecuency: 5 Hz", label());
        assertTrue(keepsScreenOn());
        assertTrue(fragment.strobeThread.isAlive());
    }

    @Test
    public void strobePaintsWhiteThenBlackAndPulsesTorch() throws InterruptedException {
        List<Integer> colours = paintsFor(500);
        int white = colours.indexOf(Color.WHITE);
        assertTrue(colours.toString(), white >= 0 && colours.subList(white, colours.size()).contains(Color.BLACK));
        // A copy, so the strobe thread's later adds cannot shift the list between indexOf and
        // subList.
        List<String> modes = new ArrayList<>(DeviceCamera.flashModes);
        int torch = modes.indexOf("torch");
        assertTrue(modes.toString(), torch >= 0 && modes.subList(torch, modes.size()).contains("off"));
    }

    @Test
    public void playButtonStopsAndRestartsStrobe() throws InterruptedException {
        // After a stop the test expects the play icon, a visible status view and keep-screen-on
        // set; after a restart, all three flip.
        stopStrobe();
        assertNull(fragment.strobeThread);
        assertIcon(R.drawable.play, R.id.fab1);
        assertEquals(View.VISIBLE, MainActivity.statusView.getVisibility());
        assertTrue(keepsScreenOn());

        click(R.id.fab1);
        assertTrue(fragment.strobeThread.isAlive());
        assertIcon(R.drawable.stop, R.id.fab1);
        assertEquals(View.INVISIBLE, MainActivity.statusView.getVisibility());
        assertFalse(keepsScreenOn());
        assertTrue(activity.findViewById(R.id.my_view).getBackground() instanceof GradientDrawable);
    }

    @Test
    public void adShowsOnSomeBranchPressesOnlyWhenLoaded() {
        int shows = adShowsIn(100); // probability_interstitial_stop is 30 (%)
        // With a 30 % chance per branch press the mean is 30 and the spread about 4.6, so 0 and 50
        // both lie far outside normal runs.
        assertTrue("shown " + shows + " of 100", shows > 0 && shows < 50);
        // A new ad that never had loadAd called reports not loaded, so none of the 40 presses may
        // log a show.
        MainActivity.interstitialAd = new InterstitialAd(activity);
        assertEquals(0, adShowsIn(40));

        Set<Integer> draws = new HashSet<>();
        // 200 draws must produce 1, 2 and 3, showing both bounds are inclusive; missing one has
        // odds near 3·(2/3)^200.
        for (int i = 0; i < 200; i++) {
            draws.add(RandomUtil.randomInt(1, 3));
        }
        assertEquals(new HashSet<>(Arrays.asList(1, 2, 3)), draws);
    }

    @Test
    public void sliderTogglesSetsFrequencyAndHidesOnTap() {
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        click(R.id.fab2);
        assertEquals(View.VISIBLE, seekBar.getVisibility());
        click(R.id.fab2);
        assertEquals(View.INVISIBLE, seekBar.getVisibility());

        seekBar.setProgress(9);
        assertEquals(9, fragment.frequency);
        // The label shows progress plus one: progress 9 reads as 10 Hz.
        assertEquals("Frecuency: 10 Hz", label());

        click(R.id.fab2);
        // Tapping the strobe view must hide an open slider.
        click(R.id.my_view);
        assertEquals(View.INVISIBLE, seekBar.getVisibility());
        click(R.id.fab2);
        assertEquals(View.VISIBLE, seekBar.getVisibility());
    }

    @Test
    public void whiteScreenToggleStopsAndResumesPainting() throws InterruptedException {
        click(R.id.fab3);
        assertIcon(R.drawable.screen, R.id.fab3);
        assertTrue(activity.findViewById(R.id.my_view).getBackground() instanceof GradientDrawable);
        // Drains paints posted before the toggle, so the next window should record none.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ArrayList<Integer>(), paintsFor(450));

        click(R.id.fab3);
        assertIcon(R.drawable.screen2, R.id.fab3);
        assertTrue(paintsFor(500).contains(Color.WHITE));
    }

    @Test
    public void flashControllerSwitchesTorchAttachesSurfaceAndReleases() throws InterruptedException {
        // Stopped first so the strobe thread cannot change the flash mode under these assertions.
        stopStrobe();
        FlashController flash = MainActivity.flashController;
        Camera camera = FlashController.camera;
        flash.turnOn();
        // DeviceCamera returns a fresh copy here, so this reads the mode that was actually
        // applied.
        assertEquals("torch", camera.getParameters().getFlashMode());
        flash.turnOff();
        assertEquals("off", camera.getParameters().getFlashMode());

        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        // Simulates surface creation by notifying every callback registered on the view's holder.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertSame(holder, shadowOf(camera).getPreviewDisplay());

        assertTrue(flash.hasFlash(activity));
        Camera.Parameters noFlash = camera.getParameters();
        // Removing the key from a copy changes nothing until setParameters applies it.
        noFlash.remove("flash-mode");
        camera.setParameters(noFlash);
        assertFalse(flash.hasFlash(activity));

        // Both the static field and DeviceCamera's held camera are expected to be cleared.
        flash.releaseCamera();
        assertNull(FlashController.camera);
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void leavingClearsModeActiveAndStopsStrobe() throws InterruptedException {
        click(R.id.fab3); // with the white screen off, no failed paint ends the loop
        Thread strobe = fragment.strobeThread;
        controller.pause().stop().destroy();
        assertFalse(MainActivity.modeActive);
        strobe.join(1000);
        assertFalse(strobe.isAlive());
    }

    @Test
    public void leavingWhileTorchTurnsOnLeavesItOff() throws InterruptedException {
        Thread strobe = fragment.strobeThread;
        // From now on the thread that sets "torch" blocks inside setParameters for up to 2 s.
        DeviceCamera.torchGate = new CountDownLatch(1);
        // Cleared so the wait below needs a torch set made after the gate exists.
        DeviceCamera.flashModes.clear();
        // DeviceCamera records the mode before awaiting, so once "torch" appears the strobe thread
        // is parked at the gate.
        while (!DeviceCamera.flashModes.contains("torch")) {
            Thread.sleep(1);
        }
        // Teardown happens while the torch switch is still in progress.
        controller.pause().stop().destroy();
        DeviceCamera.torchGate.countDown();
        strobe.join(1000);
        assertFalse(strobe.isAlive());
        // The last mode applied has to be "off", so the torch does not stay lit after leaving.
        assertEquals("off", DeviceCamera.flashModes.get(DeviceCamera.flashModes.size() - 1));
    }

    @Test
    public void backgroundGradientTakesShorterSideOrSolidWhenTiny() {
        View view = new View(activity);
        // Width 300 and height 200 give a radius of 200, the shorter side.
        fragment.screenWidth = 300;
        fragment.screenHeight = 200;
        fragment.applyBackground(view);
        assertEquals(200f, ((GradientDrawable) view.getBackground()).getGradientRadius(), 0f);

        // With a 10-pixel side the background becomes a solid colour instead of a gradient.
        fragment.screenHeight = 10;
        fragment.applyBackground(view);
        assertEquals(Color.parseColor("#232365"), ((ColorDrawable) view.getBackground()).getColor());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String label() {
        return ((TextView) activity.findViewById(R.id.textView_velocity)).getText().toString();
    }

    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private void assertIcon(int drawable, int button) {
        // Compares the resource each icon was loaded from, not the drawable object.
        assertEquals(drawable, shadowOf(((ImageView) activity.findViewById(button)).getDrawable()).getCreatedFromResId());
    }

    private void stopStrobe() throws InterruptedException {
        // Captured before the click, which is expected to null the field.
        Thread strobe = fragment.strobeThread;
        click(R.id.fab1);
        strobe.join(1000);
        assertFalse(strobe.isAlive());
    }

    // Runs what the strobe thread posts, one task at a time, and notes each colour painted
    private List<Integer> paintsFor(long millis) throws InterruptedException {
        List<Integer> colours = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        View strobeView = activity.findViewById(R.id.my_view);
        // Runs one task at a time so every intermediate colour is seen; a full idle would leave
        // only the last one.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            if (looper.isIdle()) {
                // Gives the strobe thread time to post while the queue is empty.
                Thread.sleep(1);
            } else {
                looper.runOneTask();
                if (strobeView.getBackground() instanceof ColorDrawable) {
                    colours.add(((ColorDrawable) strobeView.getBackground()).getColor());
                }
            }
        }
        return colours;
    }

    // Presses fab1 twice per branch press and counts the ads shown
    private int adShowsIn(int branchPresses) {
        ShadowLog.clear();
        // Each pair of clicks stops and then restarts the strobe, leaving it running as it
        // started.
        for (int i = 0; i < 2 * branchPresses; i++) {
            click(R.id.fab1);
        }
        // Each show logs once under this tag, and the clear above drops earlier logs.
        return ShadowLog.getLogsForTag("InterstitialAd").size();
    }
}
