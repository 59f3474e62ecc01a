package com.yqritc.scalablevideoview;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/*
 * Stand-in for com.yqritc.scalablevideoview.ScalableVideoView (not served by any registry here): a
 * TextureView that plays a video with a MediaPlayer, scaled to cover the whole view (centre crop)
 * without distortion. The player is released when the view leaves its window.
 */
public class ScalableVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    private final MediaPlayer mediaPlayer = new MediaPlayer();

    public ScalableVideoView(Context context) {
        this(context, null);
    }

    public ScalableVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> scaleVideo());
    }

    /**
     * The video is a file of the app's assets, stored uncompressed (as aapt stores .mp4).
     */
    public void setAssetData(String assetName) throws IOException {
        try (AssetFileDescriptor descriptor = getContext().getAssets().openFd(assetName)) {
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        }
    }

    public void setLooping(boolean looping) {
        mediaPlayer.setLooping(looping);
    }

    /**
     * Prepares in the background; listener is called once the video can start.
     */
    public void prepare(MediaPlayer.OnPreparedListener listener) {
        mediaPlayer.setOnPreparedListener(listener);
        mediaPlayer.prepareAsync();
    }

    public void start() {
        mediaPlayer.start();
    }

    private void scaleVideo() {
        int videoWidth = mediaPlayer.getVideoWidth();
        int videoHeight = mediaPlayer.getVideoHeight();
        if (videoWidth == 0 || videoHeight == 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // The texture is stretched to the view; this brings the video back to its own proportions,
        // enlarged until it covers the view.
        float scale = Math.max(getWidth() / (float) videoWidth, getHeight() / (float) videoHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(videoWidth * scale / getWidth(), videoHeight * scale / getHeight(), getWidth() / 2f, getHeight() / 2f);
        setTransform(matrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        scaleVideo();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mediaPlayer.release();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        mediaPlayer.setSurface(new Surface(surfaceTexture));
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        mediaPlayer.setSurface(null);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
