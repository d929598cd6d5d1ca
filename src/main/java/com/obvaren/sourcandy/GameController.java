/*
 * Base Activity that runs a game's lifecycle and fans its events out to registered listeners.
 * onCreate reads the run type from the intent extras, loads the saved SourMap only for
 * CONTINUE_GAME, and hands both to onInitialize. end, replay and saveAs drive the shared isOver
 * and isSaving flags and call the controller's own callback alongside each listener list, while
 * onStart and onStop keep isActive in step with visibility. Subclasses supply the save path,
 * whether saving is allowed at the moment, and play, which replay calls to restart the game.
 */
package com.obvaren.sourcandy;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.obvaren.sourcandy.utils.SourMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * Game controller activities should be started using an intent
 * containing a {@code byte} in the extra field "com.example.spadesrun.gamecontroller.runType".
 * </p>
 * <p>
 * The intent should contain one of two values for "com.example.spadesrun.gamecontroller.runType":
 * (<code>RUN_NEW_GAME</code> or <code>CONTINUE_GAME</code>).
 * </p>
 * <p>
 * In the case of <code>CONTINUE_GAME</code> passed to "com.example.spadesrun.gamecontroller.runType", the
 * activity opens the save map stored under {@link #getSavePath()} and passes it to
 * {@code onInitialize} so the controller can resume from there.
 * </p>
 * <p>
 * In the case of <code>RUN_NEW_GAME</code> passed to "com.example.spadesrun.gamecontroller.runType", nothing
 * else is necessary, the controller should start normally.
 * </p>
 */
public abstract class GameController extends Activity
        implements OnSaveListener, OnEndListener, OnReplayListener, OnInitializeListener {

    /**
     * Each list keeps registration order and is dispatched in that order; the add methods reject
     * duplicates.
     */
    private final List<OnEndListener> mOnEndListeners;
    private final List<OnSaveListener> mOnSaveListeners;
    private final List<OnReplayListener> mOnReplayListeners;
    /**
     * Entries here are called on each replay; those whose onDestroy returns true are dropped from
     * this list only, not from the end, save or replay lists.
     */
    private final List<OnDestroyListener> mOnDestroyListeners;
    public static final String RUN_TYPE = "com.example.spadesrun.gamecontroller" +
            ".runType";
    /**
     * RUN_NEW_GAME equals the byte default, so an intent that lacks the extra behaves as a new
     * game.
     */
    public static final byte RUN_NEW_GAME = 0, CONTINUE_GAME = 1;
    private byte runType;
    private boolean isActive, isOver, isSaving;

    public GameController() {
        mOnEndListeners = new ArrayList<>();
        mOnSaveListeners = new ArrayList<>();
        mOnReplayListeners = new ArrayList<>();
        mOnDestroyListeners = new ArrayList<>();
    }

    /* Request listeners */

    protected final void addOnDestroyListener(@NonNull
                                              OnDestroyListener listener) {
        if (!mOnDestroyListeners.contains(listener)) {
            mOnDestroyListeners.add(listener);
        }
    }

    public final boolean addOnEndListener(OnEndListener listener) {
        // The controller itself is refused because every dispatch method already calls its own
        // callback, so registering it would run that callback twice. A null listener throws here
        // on the equals call.
        if (!mOnEndListeners.contains(listener) && !listener.equals(this)) {
            mOnEndListeners.add(listener);
            addOnDestroyListener(listener);
            return true;
        }

        return false;
    }

    public final boolean addOnReplayListener(OnReplayListener listener) {
        if (!mOnReplayListeners.contains(listener) && !listener.equals(this)) {
            mOnReplayListeners.add(listener);
            addOnDestroyListener(listener);
            return true;
        }

        return false;
    }

    public final boolean addOnSaveListener(OnSaveListener listener) {
        if (!mOnSaveListeners.contains(listener) && !listener.equals(this)) {
            mOnSaveListeners.add(listener);
            addOnDestroyListener(this);
            return true;
        }

        return false;
    }

    /* Control */

    private void dispatchOnDestroyListeners() {
        // Removal goes through the iterator so dropping entries mid-loop does not throw
        // ConcurrentModificationException.
        final Iterator<OnDestroyListener> i = mOnDestroyListeners.iterator();
        while (i.hasNext()) {
            if (i.next().onDestroy(this)) {
                i.remove();
            }
        }
    }

    private void dispatchOnEndListeners() {
        // Listeners hear the end before the controller's own onEnd, the reverse of replay and
        // save, which run the controller first.
        for (OnEndListener listener : mOnEndListeners) {
            listener.onEnd();
        }
        onEnd();
    }

    protected final void dispatchOnReplayListeners() {
        onReplay();

        for (OnReplayListener listener : mOnReplayListeners) {
            listener.onReplay();
        }
    }

    private void dispatchOnSaveListeners(SourMap saveMap) {
        onSave(saveMap);

        for (OnSaveListener listener : mOnSaveListeners) {
            listener.onSave(saveMap);
        }
    }

    protected final void end() {
        // Set before dispatch so listeners already see isOver as true and any saveAs attempted
        // during onEnd is skipped.
        isOver = true;
        dispatchOnEndListeners();
    }

    protected final boolean isActive() {
        return isActive;
    }

    public final boolean isOver() {
        return isOver;
    }

    public final boolean isRunType(byte runType) {
        return this.runType == runType;
    }

    public final boolean isSaving() {
        return isSaving;
    }

    @Override
    public final void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        SourMap savedInstanceMap = null;
        final Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // Bundle.getByte returns 0 when the key is missing, which is RUN_NEW_GAME.
            runType = extras.getByte(RUN_TYPE);

            if (CONTINUE_GAME == runType) {
                savedInstanceMap = SourMap.openMap(this, getSavePath());
            }
        }
        // Called even when extras is null; the map stays null unless a continued game was
        // requested.
        onInitialize(extras, savedInstanceMap);
    }

    @Override
    public void onStart() {
        super.onStart();
        isActive = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isActive = false;
    }

    public final void removeOnDestroyListener(OnDestroyListener listener) {
        mOnDestroyListeners.remove(listener);
    }

    public final boolean removeOnEndListener(OnEndListener listener) {
        return mOnEndListeners.remove(listener);
    }

    public final boolean removeOnReplayListener(OnReplayListener listener) {
        return mOnReplayListeners.remove(listener);
    }

    public final boolean removeOnSaveListener(OnSaveListener listener) {
        return mOnSaveListeners.remove(listener);
    }

    protected final void replay() {
        // Cleared first so saveAs works again in the restarted game.
        isOver = false;
        dispatchOnDestroyListeners();
        dispatchOnReplayListeners();
        System.gc();
        play();
    }

    /**
     * @return false when the save was written and failed
     */
    protected final boolean saveAs(@NonNull String key) {
        boolean isSaved = true;
        // Skipped saves report true: a finished game, a save already in progress (for example a
        // listener calling saveAs from its onSave), or isSavable returning false all leave isSaved
        // at its initial value.
        if (!isOver && !isSaving && isSavable()) {
            isSaving = true;
            // Each save starts from a fresh map, filled first by the controller's onSave and then
            // by listeners in registration order, before it is written under key.
            final SourMap savingMap = new SourMap();
            dispatchOnSaveListeners(savingMap);
            isSaved = savingMap.saveAs(this, key);
            isSaving = false;
        }
        return isSaved;
    }

    /* Abstract */

    protected abstract String getSavePath();

    protected abstract boolean isSavable();

    protected abstract void play();

}
