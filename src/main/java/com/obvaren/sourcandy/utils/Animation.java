package com.obvaren.sourcandy.utils;

import android.os.Handler;

/**
 * Lightweight tween animation that helps with the transition and animation of objects in view.
 * Override the frame to use for the animation.
 *
 */
public abstract class Animation implements Runnable {

    public static final byte BOUNCE = 1;
    public static final byte ELASTIC = 0;
    public static final byte QUAD = 5;
    public static final byte LINEAR = 3;
    public static final byte BACK = 4;
    public static final byte SWING = 2;
    public static final byte EASE_OUT = 6;
    public static final byte EASE_IN = 7;
    public static final byte EASE_IN_OUT = 8;

    /**
     * Value of repeatCount that makes end restart the animation forever.
     */
    public static final byte INFINITE = -1;


    // Elasticity (elastic) or size of the overshoot (back)
    public float range;

    // Current count of repeats
    public int repeats;

    // Which interpolator we use
    public byte delta;

    // Total time in ms
    public int duration;

    // How many times the animation repeats
    public int repeatCount;

    // Easing pattern (ease in, ease out, ease in-out)
    public byte ease;

    // Where we start
    public long start;

    // Progress - a number between 0 and 1
    public float progress;

    // How long between frames in ms
    public int delay;

    // A handler to use for the animation
    private final Handler handler;

    // Events attached to this animation
    public AnimationListener animationListener;

    /**
     * Creates an animation with a linear and a {@link #delay} of 10 milliseconds.
     * Override the frame to use for the animation
     */
    public Animation() {
        this(LINEAR);
    }

    /**
     * Creates an animation with an easeIn and a duration of 350 milliseconds and
     * {@link #delay} of 10 milliseconds. Override the frame to use for the animation
     *
     */
    public Animation(byte delta) {
        this(delta, 350);
    }

    /**
     * Creates an animation with a range of 1.5 and {@link #delay} of 10 milliseconds.
     * Override the frame to use for the animation
     */
    public Animation(byte delta, int duration) {
        this(delta, duration, 1.5f);
    }

    /**
     * Creates an animation with a {@link #delay} of 10 milliseconds; Override the frame
     * to use for the animation
     *
     * @param range range to use (how elastic, etc)
     */
    public Animation(byte delta, int duration, float range) {
        this(delta, duration, range, EASE_IN);
    }

    /**
     * Creates an animation with a {@link #delay} of 10 milliseconds.
     *
     * @param range           is the elasticity (for elastic, bounce) or the size of the overshoot (for back)
     * @param delta           is the type of animation (back, elastic, etc)
     * @param duration        is the number of milliseconds the full animation should take
     * @param ease is the pattern of the animation (ease in, ease out, etc)
     */
    public Animation(byte delta, int duration, float range, byte ease) {
        this.range = range;
        this.delta = delta;
        this.duration = duration;
        this.ease = ease;

        this.handler = new Handler();
        this.delay = 10;
    }

    private void end() {
        final boolean hasListener = animationListener != null;
        if (hasListener) animationListener.onEnd(this);
        // repeats is post-incremented and reset once the repeats are done. With repeatCount 2 the
        // animation runs 3 times and onEnd fires before each onRepeat.
        if ((repeats++ < repeatCount) || (repeatCount == INFINITE)) {
            if (hasListener) animationListener.onRepeat(this);
            start();
        } else repeats = 0;
    }

    @Override
    public final void run() {
        // Progress comes from wall-clock time, so late frames skip ahead instead of stretching the
        // duration.
        float time = (float) (System.currentTimeMillis() - start);
        progress = time / duration;
        // Clamped so the final frame gets exactly 1 and the equality check below ends the loop.
        if (progress > 1) progress = 1;
        frame(step());
        if (progress == 1) {
            end();
        } else {
            // Reposts on the looper of the thread that built the animation. At 350 ms with a 10 ms
            // delay, that is roughly 35 frames.
            handler.postDelayed(this, delay);
        }
    }

    public void start() {
        start = System.currentTimeMillis();
        progress = 0;
        if (animationListener != null) animationListener.onStart(this);
        // The first frame runs synchronously inside start.
        run();
    }

    /**
     * Applies the easing and the interpolator to the current progress.
     * @return returns the distance value for the tween function
     */
    private double step() {
        // EASE_OUT runs _pos from 1 down to 0. EASE_IN_OUT rises and then falls back: progress
        // 0.25 and 0.75 both give 0.5.
        float _pos = (ease == EASE_OUT) ? (1 - progress) : progress;

        if (ease == EASE_IN_OUT) {
            if (progress < 0.5) {
                _pos = progress * 2f;
            } else {
                _pos = (1 - progress) * 2f;
            }
        }

        if (delta == LINEAR) return _pos;

        // Equals 1 - sqrt(1 - _pos²), going from 0 to 1. Math.acos yields NaN outside -1..1.
        if (delta == SWING) return (1 - Math.sin(Math.acos(_pos)));

        if (delta == BOUNCE) {
            float _a = 1;
            byte _b = 7;
            byte _c = 11;
            byte _d = 4;

            float i = 0;
            // The thresholds are 7/11, 3/11, 1/11 and 0, so each bounce is half the height of the
            // one before.
            while (!(_pos >= ((_b - i * _d) / _c))) {
                i += _a;
                _a = _a / 2;
            }

            // At _pos 1, k is 0 and the result is 1.
            double k = (_c - i * 6 - (_c * _pos)) / _d;

            return -Math.pow(k, 2) + Math.pow(_a, 2);
        }

        // At range 1.5 and _pos 0.5 this gives -0.0625, so the value dips below 0 before reaching
        // 1.
        if (delta == BACK) return Math.pow(_pos, 2) * ((range + 1) * _pos - range);

        if (delta == ELASTIC) {
            // At _pos 1 this is cos(20π·range/3). That is 1 for the default range 1.5, but not for
            // every range.
            return Math.pow(2, 10 * (_pos - 1)) * Math.cos(20 * Math.PI * range / 3 * _pos);
        }

        if (delta == QUAD) return Math.pow(_pos, 2);

        // An unknown delta falls back to linear.
        return _pos;
    }

    /**
     * Receives the eased value, which BACK and ELASTIC can push outside 0..1.
     */
    public abstract void frame(double progress);
}
