/*
 * Drives the camera torch through the legacy android.hardware.Camera API and keeps the opened
 * camera in a static field that all instances share. The constructor releases any camera left from
 * before, registers the caller's surface callback, opens the camera and builds two parameter sets,
 * one in torch mode and one with the flash off. turnOn and turnOff apply one of these sets and
 * restart the preview, swallowing runtime errors so a failing camera just stops flashing.
 * onSurfaceCreated attaches the preview surface holder once it is given one.
 */
package com.weldavo.ledstrobo.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class FlashController {

    // State
    public static Camera camera = null;
    SurfaceHolder holder;
    boolean flashAvailable = false;
    Camera.Parameters torchParameters;
    Camera.Parameters offParameters;

    // Returns true when the camera cannot be opened (e.g. it is already in use)
    public static boolean isCameraInUse() {
        // Probes by opening and at once releasing a second handle; any failure to open, including
        // one caused by this class still holding the camera, counts as in use.
        Camera testCamera = null;
        try {
            testCamera = Camera.open();
        } catch (RuntimeException e) {
            return true;
        } finally {
            // close test camera
            if (testCamera != null) {
                testCamera.release();
            }
        }
        return false;
    }

    public FlashController(SurfaceView view, SurfaceHolder.Callback cb) {
        Log.i("Flash", "constructor");

        // Clears any camera left in the static field by an earlier instance before a new one is
        // opened.
        releaseCamera();
        try {
            view.getHolder().addCallback(cb);
            camera = Camera.open();
        }
        catch(Throwable e){
            e.printStackTrace();
        }
        if(camera != null) {
            try {
                // holder is still null at this point, so no preview surface is attached yet;
                // onSurfaceCreated sets it later.
                camera.setPreviewDisplay(this.holder);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try{
                // Both parameter sets are built once here, so turnOn and turnOff only apply them;
                // if the driver rejects a flash mode, flashAvailable stays false.
                torchParameters = camera.getParameters();
                torchParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                offParameters = camera.getParameters();
                offParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                flashAvailable = true;
            }
            catch(RuntimeException e){
            }
        }
    }

    public void turnOn() {
        try {
            if (camera != null) {
                camera.setParameters(torchParameters);
                // Errors are swallowed so a camera failure never reaches the strobe loop; with no
                // camera this call does nothing.
                camera.startPreview();
            }
        } catch (RuntimeException e) {

        }
    }

    public void onSurfaceCreated(SurfaceHolder holder) {
        Log.i("Flash", "surfaceCreated");
        this.holder = holder;

        try {
            camera.setPreviewDisplay(this.holder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean hasFlash(Context context) {
        System.out.println("Entre aqui 1");
        if (camera != null) {
            System.out.println("Entre aqui 2");
            try{
                Camera.Parameters parameters = camera.getParameters();
                // A null flash mode means the camera reports no flash; an error while reading the
                // parameters also counts as no flash.
                if (parameters.getFlashMode() == null) {
                    // natively doesn't have a flash mode
                    System.out.println("Entre aqui 3");
                    return false;
                }
            }
            catch(RuntimeException e){
                System.out.println("Entre aqui 4");
                return false;
            }
            return true;
        }
        return false;
    }

    public void turnOff() {
        try {
            if (camera != null) {
                camera.setParameters(offParameters);
                camera.startPreview();
            }
        } catch (RuntimeException e) {

        }
    }

    public void onSurfaceChanged() {
        Log.i("Flash", "surfaceChanged");
    }

    public void onSurfaceDestroyed() {
        Log.i("Flash", "surfaceDestroyed");
    }

    public void releaseCamera() {
        Log.i("Flash", "freeCam");
        // The camera is released only when the probe fails to open it, which is the case while
        // this class holds it.
        if (isCameraInUse()) {
            if (camera != null){
                try {
                    camera.stopPreview();
                    holder = null;
                    camera.release();
                } catch (Exception e) {}
                // The static field is cleared even if stopping or releasing threw, so later calls
                // see no camera.
                camera = null;
            }
        }
    }

}
