package com.obvaren.sourcandy.utils;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.Collection;
import java.util.HashMap;

/**
 * Class is used to store certain items called records that is displayed
 * to the user.
 *
 */
public class StatisticalAdapter {

    private static final String TAG = "StatisticalAdapter";

    @NonNull
    private final HashMap<String, Integer> data;

    @NonNull
    private final SharedPreferences preferences;

    /**
     * Bind the statistical collection with the shared preferences. Only call this when
     * resuming an application.
     */
    public StatisticalAdapter(@NonNull SharedPreferences preferences, @NonNull String... keys) {
        this.data = new HashMap<>();
        this.preferences = preferences;

        // Only the keys passed here are tracked. Null keys are skipped, and keys missing from the
        // preferences start at 0.
        for (String key  : keys) {
            if (key != null) {
                this.data.put(key, preferences.getInt(key, 0));
            }
        }
    }

    /**
     * Writes into the caller's editor, so the caller must commit or apply it.
     */
    public final void bindStats(@NonNull SharedPreferences.Editor editor) {
        Collection<String> keys = data.keySet();

        for (String key : keys) {
            editor.putInt(key, getItem(key));
        }
    }

    /**
     * Safely decrement the record.
     */
    public final void decrementRecord(@NonNull String key) {
        // For an unknown key getItem gives 0, so this stores -1 and starts tracking the key.
        setRecord(key, getItem(key) - 1);
    }

    /**
     * Get the record or item from the dictionary by the key.
     *
     * @param key The key that is the index of the item requested
     * @return The item integer stored
     */
    @NonNull
    public final Integer getItem(@NonNull String key) {
        Integer record;

        if (!this.data.containsKey(key)) {
            Log.w(TAG, "There is not a item present with this key (" + key + ")");
            record = 0;
        } else {
            record = this.data.get(key);
        }

        return record;
    }

    /**
     * Increment the record by one
     */
    public final void incrementRecord(@NonNull String key) {
        // Integer.MAX_VALUE + 1 wraps to Integer.MIN_VALUE.
        setRecord(key, getItem(key) + 1);
    }

    /**
     * Reset all the items to zero and save them into the shared preferences.
     */
    public final void reset() {
        SharedPreferences.Editor editor = this.preferences.edit();

        reset(editor);
        // apply writes to disk asynchronously.
        editor.apply();
    }

    /**
     * Reset the records and add them to the editor to save for later.
     * This method does not save it.
     */
    private void reset(@NonNull SharedPreferences.Editor editor) {
        Collection<String> keys = data.keySet();

        for (String key : keys) {
            // Replacing the value of an existing key does not change the key set, so iterating it
            // here is allowed.
            data.put(key, 0);
            editor.putInt(key, 0);
        }
    }

    /**
     * This compares a new value and will update the record if the new record is higher.
     *
     * @param key The index of the item that you wish to change.
     * @param record The altered record
     */
    public final void setHighRecord(@NonNull String key, int record) {
        // An absent key compares against 0. A new key takes any positive record here, and
        // setLowRecord stores only negatives.
        if (record > getItem(key)) {
            setRecord(key, record);
        }
    }

    /**
     * This compares two values and will update the record if the new record
     * value is lower.
     *
     * @param key The name of the item that you wish to change.
     * @param record The altered record.
     */
    public final void setLowRecord(@NonNull String key, int record) {
        if (record < getItem(key)) {
            setRecord(key, record);
        }
    }

    /**
     * Set the current record value to the record.
     *
     * @param key The key to change the value
     * @param record The record number
     */
    private void setRecord(@NonNull String key, @NonNull Integer record) {
        // Changes stay in memory until bindStats or reset writes them to the preferences.
        this.data.put(key, record);
    }

}
