/*
 * Shows a live camera preview on its texture surface. Once setSurfaceTextureCallback registers the
 * view as its own listener, the camera is opened and previewing whenever the surface is available,
 * and released when the surface is destroyed. The callback fires after the preview starts. Zoom
 * and autofocus act only while a camera is open; otherwise they do nothing or report no support.
 */
package com.cydelin.android.poolCare.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CameraView extends TextureView implements Camera.AutoFocusCallback, TextureView.SurfaceTextureListener {

    private static final String TAG = CameraView.class.getSimpleName();

    private SurfaceTextureCallback mCallback;
    private Camera mCamera;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Smooth zoom animates to the level when the device supports it; otherwise the level is
     * applied at once. The level is expected within 0 to getMaxZoom().
     */
    public void setCameraZoom(int newZoom) {
        if (null != mCamera) {
            Camera.Parameters params = mCamera.getParameters();
            if (params.isZoomSupported()) {
                if (params.isSmoothZoomSupported()) {
                    mCamera.startSmoothZoom(newZoom);
                } else {
                    params.setZoom(newZoom);
                    mCamera.setParameters(params);
                }
            }
        }
    }

    public boolean isZoomSupported() {
        Camera.Parameters params = null;
        if (null != mCamera) {
            params = mCamera.getParameters();
        }
        // False whenever no camera is open, such as before the surface exists or after it is
        // destroyed.
        return null != params ? params.isZoomSupported() : false;
    }

    public int getMaxZoom() {
        Camera.Parameters params = null;
        if (null != mCamera) {
            params = mCamera.getParameters();
        }
        // 0 when no camera is open.
        return null != params ? params.getMaxZoom() : 0;
    }

    public void autoFocus() {
        if (null != mCamera) {
            // Passes this view as the callback, so onAutoFocus below ends each focus run.
            mCamera.autoFocus(this);
        }
    }

    /**
     * Interface implementation for Camera.AutoFocusCallback
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // Ends the focus run whether or not it succeeded, so the next tap can start a new one.
        mCamera.cancelAutoFocus();
    }

    //region SurfaceTextureListener
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        try {
            // Opens the device's first back-facing camera; any failure from here through
            // startPreview lands in the catch below.
            mCamera = Camera.open();
            // Rotates the preview 90 degrees for a portrait display.
            mCamera.setDisplayOrientation(90);

            Camera.Parameters params = mCamera.getParameters();
            // Exposure compensation index 2, counted in the device's own exposure steps.
            params.setExposureCompensation(2);
            mCamera.setParameters(params);
            mCamera.setPreviewTexture(surface);
            mCamera.startPreview();
            // Runs only after startPreview returns, so the caller is told only once the preview is
            // running.
            if (null != mCallback) {
                mCallback.onSurfaceTextureReady();
            }
        } catch (Exception e) {
            String errorMsg = "Failed to start camera preview: " + e.getMessage();
            Log.e(TAG, errorMsg);
            FirebaseCrashlytics.getInstance().log(errorMsg);
            Toast.makeText(getContext(), "Failed to start camera. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (null != mCamera) {
            mCamera.stopPreview();
            mCamera.release();
            // Focus and zoom leave a released camera alone until the surface opens a new one.
            mCamera = null;
        }
        // Returning true lets the TextureView release the surface texture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
    //endregion SurfaceTextureListener

    /**
     * Interface callback when the camera preview is ready
     */
    public interface SurfaceTextureCallback {
        void onSurfaceTextureReady();
    }

    public void setSurfaceTextureCallback(SurfaceTextureCallback callback) {
        // The view listens to its own surface only after this call, so without it the camera never
        // opens.
        setSurfaceTextureListener(this);
        mCallback = callback;
        // If the surface already exists, its availability callback has already passed, so the
        // camera is started directly.
        if (isAvailable()) {
            onSurfaceTextureAvailable(getSurfaceTexture(), getWidth(), getHeight());
        }
    }

}
