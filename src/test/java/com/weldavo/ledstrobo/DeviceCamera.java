package com.weldavo.ledstrobo;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test-side shadow: the camera as a device has it. getParameters hands back a fresh copy, open
 * fails while a camera is held, and each flash mode that is set is noted. While torchGate is set,
 * the thread that turns the torch on waits at it.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    static Camera held;
    @RealObject Camera camera;
    static final List<String> flashModes = Collections.synchronizedList(new ArrayList<String>());
    static volatile CountDownLatch torchGate;

    @Implementation
    protected static Camera open() {
        if (held != null) {
            throw new RuntimeException("camera in use");
        }
        held = ShadowCamera.open();
        return held;
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class,
                ClassParameter.from(Camera.class, null));
        copy.unflatten(super.getParameters().flatten());
        return copy;
    }

    @Implementation
    @Override
    protected void setParameters(Camera.Parameters parameters) {
        flashModes.add(parameters.getFlashMode());
        super.setParameters(parameters);
        CountDownLatch gate = torchGate;
        if (gate != null && "torch".equals(parameters.getFlashMode())) {
            try {
                gate.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Implementation
    @Override
    protected void release() {
        super.release();
        if (held == camera) { // a collected camera's finalizer releases it too
            held = null;
        }
    }
}
