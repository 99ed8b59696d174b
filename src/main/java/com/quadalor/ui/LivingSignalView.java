package com.quadalor.ui;

import app.ui.LivingSignalObserver;
import app.ui.SpeechState;


import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;

/**
 * An animated blob whose shape, size and colour follow the speech state and the input level.
 *
 * <p>{@link #onAttachedToWindow} registers an observer on {@code Global.ANIMATOR_DURATION_SCALE};
 * {@link #onDetachedFromWindow} releases it.  With animations turned off system-wide, or when held
 * still, the view stops redrawing once it has settled.
 */
public class LivingSignalView extends View {
    public static final int NONE = 0;

    public long lastFrameNanos;

    /** 64 points of the current boundary. */
    public final float[] pointsX = new float[64];
    public final float[] pointsY = new float[64];
    public final Path blobPath = new Path();

    /** Indicates the current speech recognition state. */
    public SpeechState signalState = SpeechState.READY;
    public float targetLevel, smoothedLevel, phase, smoothedEnergy, wavePhase;
    public float pulse;
    public boolean reduceMotion;
    public boolean still;
    public float baseHue = 190f;
    public boolean hueSet;

    public final float[] hsvBuffer = new float[3];
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final int[] fillColors = new int[2];
    public final float[] fillStops = { 0.2f, 1f };

    public final int[] strokeColors = new int[4];
    public final float[] strokeStops = { 0f, 0.4f, 0.74f, 1f };
    public final Matrix shaderMatrix = new Matrix();
    public final LivingSignalObserver settingsObserver = new LivingSignalObserver(this, new Handler(Looper.getMainLooper()));

    /**
     * The shaders are rebuilt only when their colours change.  They are built around the origin
     * with radius {@code 1f} and placed with {@link Matrix#setScale} + {@link Matrix#postTranslate}.
     */
    public RadialGradient fillShader, strokeShader;
    public int lastFillColor;

    public LivingSignalView(Context context) {
        super(context);
        // The blob is decorative, so it is hidden from accessibility services.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        refreshReduceMotion();
    }

    public LivingSignalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        refreshReduceMotion();
    }

    /** Maps a raw input level to 0..1; levels at or below {@code 0.003F} count as silence. */
    public final void setInputLevel(float state) {
        // 0.003 maps to 0, 0.0136 maps to about 0.48, and anything from about 0.0252 up clamps to
        // 1.
        float z= (state - 0.003f) * 45f;
        if (z < 0f)
            z = 0f;
        else if (z > 1f)
            z= 1f;
        targetLevel = z;
        postInvalidateOnAnimation();
    }

    /** Reduced motion when the system animator duration scale is zero. */
    public final void refreshReduceMotion() {
        try {
            // A missing setting counts as 1, meaning normal motion. Any exception also leaves
            // motion on.
            reduceMotion = Settings.Global.getFloat(getContext().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
        } catch (Exception ignored) {
            reduceMotion = false;
        }
    }

    /** Takes a colour and uses its hue as the resting hue. */
    public final void setBaseColor(int color) {
        float[] hsv=hsvBuffer;
        Color.colorToHSV(color, hsv);
        baseHue = hsv[0];
        hueSet = true;
        postInvalidateOnAnimation();
    }

    public SpeechState getSignalState() {
        return signalState;
    }

    @Override public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // This resets the clock so the first frame after attach uses 0.016 s instead of the whole
        // detached gap.
        lastFrameNanos = 0;
        refreshReduceMotion();
        // Registered here and unregistered in onDetachedFromWindow. The two must stay paired, or
        // the observer would outlive the view.
        getContext().getContentResolver().registerContentObserver(Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE), false, settingsObserver);
        postInvalidateOnAnimation();
    }

    @Override public final void onDetachedFromWindow() {
        getContext().getContentResolver().unregisterContentObserver(settingsObserver);
        super.onDetachedFromWindow();
    }

    @Override public final void onDraw(Canvas canvas) {
        long now = System.nanoTime();
        // dt is capped at 0.05 s so a stalled frame cannot make the phases and smoothing jump.
        float dt= lastFrameNanos == 0 ? 0.016f : Math.min((now - lastFrameNanos) / 1_000_000_000f, 0.05f);
        lastFrameNanos = now;

        SpeechState state = signalState;
        boolean listening = state == SpeechState.LISTENING;
        boolean processing = state == SpeechState.PROCESSING;
        boolean reply=state == SpeechState.RESULT;
        boolean trouble=state == SpeechState.ERROR;

        /* ── Level ──────────────────────────────────────────────────────────────── */
        /* Only listening follows the input level. */
        float target = listening ? targetLevel : 0f;
        // The level rises quickly (0.6 of the gap each frame) and falls slowly (0.18). This is per
        // frame, not per second.
        smoothedLevel += (target - smoothedLevel) * (target > smoothedLevel ? 0.6f : 0.18f);
        /* Slow breathing phase; faster while listening or showing a result. */
        phase += dt * (listening || reply ? 2.6f : 1f);
        float idleBreath = (float)Math.sin(phase) * 0.5f + 0.5f;
        /* Reduced motion or held still: no breathing. */
        boolean halted = reduceMotion || still;
        float breath = halted ? 0f : (listening ? 0.05f : 0.14f);
        float energyTarget = processing ? 0.45f : reply ? 0.6f : trouble ? 0.2f : 0.14f;
        energyTarget += breath * idleBreath;
        if (listening)
            energyTarget += 0.9f * smoothedLevel;
        energyTarget = Math.max(0f, Math.min(1f, energyTarget));
        // This closes 10·dt of the gap each frame, about 0.16 at 60 fps. It is capped at 1 so a
        // large dt cannot overshoot.
        smoothedEnergy += (energyTarget - smoothedEnergy) * Math.min(1f, 10f * dt);

        if (halted) {
            /* At rest: no pulse. */
            pulse = 0f;
        } else {
            wavePhase += dt * (processing ? 3.2f : listening ? 1.4f : 0.5f);
            // The pulse decays by 4·dt of itself each frame, roughly 6.4 % at 60 fps.
            pulse -= pulse * Math.min(1f, dt * 4f);
        }

        /* ── Boundary ───────────────────────────────────────────────────────────── */
        int w=getWidth(), h=getHeight();
        float cx = w * 0.5f;
        float cy = h * 0.5f;
        float maxRadius = Math.min(w, h) * 0.5f;
        float s = maxRadius * 0.96f;
        // Example: at rest with energy 0.14, the factor is 0.46 + 0.0224 = 0.4824 of s. The factor
        // never exceeds 0.9.
        float base = Math.min(0.9f, 0.46f + 0.16f * smoothedEnergy + (listening ? 0.34f * smoothedLevel : 0)) * s;
        // A zero-sized view lands here and keeps requesting frames until it has a size.
        if (base < 1f) {
            /* Too small to draw yet. */
            postInvalidateOnAnimation();
            return;
        }

        /* ── Colour ─────────────────────────────────────────────────────────────────
            Fixed reds for an error; otherwise a hue per state. */
        float hue = listening ? 4f : processing ? 38f : reply ? 140f : (hueSet ? baseHue : 200f);
        float[] hsv = hsvBuffer;
        int fill;
        if (trouble) {
            fill = 0xFFE0564B;
        } else {
            hsv[0] = hue;
            hsv[1] = 0.72f;
            hsv[2] = 1f;
            fill = Color.HSVToColor(hsv);
        }
        int stroke;
        if (trouble) {
            stroke = 0xFFC24A40;
        } else {
            hsv[0] = hue;
            hsv[1] = 0.9f;
            hsv[2] = 0.9f;
            stroke = Color.HSVToColor(hsv);
        }

        /* The glow pales as the energy rises. */
        int glow;
        if (trouble) {
            glow = 0xFFF7D2CE;
        } else {
            hsv[0] = hue;
            hsv[1] = Math.max(0.1f, 0.24f - smoothedEnergy * 0.1f);
            hsv[2] = 1f;
            glow = Color.HSVToColor(hsv);
        }

        /* ── Shape: a sum of sines, no noise function. ──────────────────────────── */
        float breathAmp = reduceMotion ? 0f : 0.01f;
        float flowAmp = reduceMotion ? 0f : (processing ? 0.022f : 0.005f);
        float pulseAmp = reduceMotion ? 0f : 0.14f * pulse;

        float rmax = base;
        for (int i = 0; i < 64; i++) {
            float angle=(float)(2.0 * Math.PI * i / 64);
            float r = breathAmp * (float)(Math.sin(0.5 * phase + 5 * angle + 2.1) * 0.5
                    + (Math.sin(4 * angle - 0.9 * phase + 1.3) * 0.7 + Math.sin(0.7 * phase + 3 * angle)))
                    + flowAmp * (float)Math.sin(6 * angle + wavePhase)
                    + pulseAmp * (float)Math.sin(12 * angle - wavePhase);
            // Clamping keeps each radius between 0.45 and 1.7 times base, so the shape never folds
            // through the centre.
            r = (Math.max(-0.55f, Math.min(0.7f, r)) + 1f) * base;
            if (r > rmax)
                rmax = r;
            pointsX[i] = cx + (float)Math.cos(angle) * r;
            pointsY[i] = cy + (float)Math.sin(angle) * r;
        }

        /* Catmull-Rom through the points, drawn as cubic Béziers. */
        Path path = blobPath;
        path.reset();
        path.moveTo(pointsX[0], pointsY[0]);
        for (int i = 0; i < 64; i++) {
            // Neighbours wrap modulo 64, and (i + 63) % 64 is the point before i. This makes the
            // path close smoothly.
            int p=(i + 63) % 64, nxt=(i + 1) % 64, n2=(i + 2) % 64;
            // Dividing by 6 turns Catmull-Rom tangents into cubic Bézier control points.
            float c1x = pointsX[i] + (pointsX[nxt] - pointsX[p]) / 6f;
            float c1y = pointsY[i] + (pointsY[nxt] - pointsY[p]) / 6f;
            float c2x = pointsX[nxt] - (pointsX[n2] - pointsX[i]) / 6f;
            float c2y = pointsY[nxt] - (pointsY[n2] - pointsY[i]) / 6f;
            path.cubicTo(c1x, c1y, c2x, c2y, pointsX[nxt], pointsY[nxt]);
        }
        path.close();

        /* Glow radius: 1.8 times the outermost point, capped at the drawable radius. */
        float gradientR = Math.min(rmax * 1.8f, s);

        /* ── Fill ───────────────────────────────────────────────────────────────────
            The glow shader is rebuilt only when its colour changes. */
        if (fillShader == null || fill != lastFillColor) {
            // The fill goes from alpha 0x55 at the centre to fully transparent at the edge, in the
            // same colour.
            fillColors[0] = 0x55000000 | (fill & 0x00FFFFFF);
            fillColors[1] = fill & 0x00FFFFFF;
            // The shader spans radius 1 at the origin. The matrix below scales and moves it every
            // frame, so it need not be rebuilt when the size changes.
            fillShader = new RadialGradient(0, 0, 1, fillColors.clone(), fillStops, Shader.TileMode.CLAMP);
            lastFillColor = fill;
        }
        Shader rg=fillShader;
        Matrix matrix=shaderMatrix;
        matrix.setScale(gradientR, gradientR);
        matrix.postTranslate(cx, cy);
        rg.setLocalMatrix(matrix);
        paint.setShader(rg);
        canvas.drawCircle(cx, cy, gradientR, paint);

        int[] sc=strokeColors;
        // strokeColors doubles as the record of the last colours built, so it is compared before
        // being overwritten.
        if (strokeShader == null || glow != sc[0] || fill != sc[1] || stroke != sc[2]) {
            sc[0] = glow;
            sc[1] = fill;
            sc[2] = stroke;
            sc[3] = stroke & 0x00FFFFFF;
            // The array is cloned so later writes to strokeColors, which is used as the comparison
            // cache, stay separate from the colours handed to the shader.
            strokeShader = new RadialGradient(0, 0, 1, sc.clone(), strokeStops, Shader.TileMode.CLAMP);
        }
        // The stroke gradient spans rmax, so it fades out exactly at the outermost boundary point.
        matrix.setScale(rmax, rmax);
        matrix.postTranslate(cx, cy);
        rg = strokeShader;
        rg.setLocalMatrix(matrix);
        paint.setShader(rg);
        canvas.drawPath(path, paint);

        // The shader is cleared so the paint does not hold one between frames.
        paint.setShader(null);
        /* Keep animating unless at rest and settled. */
        boolean moving = smoothedLevel > 0.01f || pulse > 0.01f || Math.abs(smoothedEnergy - energyTarget) > 0.003f;
        if (!halted || moving)
            postInvalidateOnAnimation();
    }

    public void setSignalState(SpeechState state) {
        // A repeated state is ignored, so sending RESULT twice does not restart the pulse.
        if (state == null || state == signalState)
            return;
        /* A result starts a short pulse. */
        if (state == SpeechState.RESULT)
            pulse = 1f;
        signalState = state;
        postInvalidateOnAnimation();
    }

    /** Holds the animation still. */
    public void setStill(boolean still) {
        if (this.still == still)
            return;
        this.still = still;
        // This resets the clock so the next frame does not count the time spent waiting.
        lastFrameNanos = 0;
        postInvalidateOnAnimation();
    }
}
