package com.obvaren.sourcandy.utils;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A serializable {@link Map} wrapper with string keys and values.
 * <p>Values can be anything as long as they get cast later on.
 * <p>Keys are only strings, also can not be null.
 *
 * @see {@link Map} {@link HashMap}
 */
public class SourMap implements Serializable {
    /**
     * A fixed id keeps saved files readable after recompiling, as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1320819731735477772L;

    @NonNull
    private final HashMap<String, Object> mMap;

    public SourMap() {
        mMap = new HashMap<>();
    }

    /**
     * Constructs an empty HashMap instance.
     *
     * @param capacity the initial capacity of the HashMap
     */
    public SourMap(int capacity) {
        mMap = new HashMap<>(capacity);
    }

    /**
     * Constructs an empty HashMap instance.
     *
     * @param capacity      the initial capacity
     * @param loadFactor    the initial load factor
     */
    public SourMap(int capacity, float loadFactor) {
        mMap = new HashMap<>(capacity, loadFactor);
    }

    /**
     * Constructs a {@link SourMap} instance containing all the entries
     * of the given map.
     *
     * @param map the entries to copy.
     */
    public SourMap(@NonNull Map<String, Object> map) {
        // Copies the entries, so later changes to the given map are not seen here.
        mMap = new HashMap<>(map);
    }

    /**
     * Opens a map saved in the application's private files under the given name.
     *
     * @return the data or null if there is a problem
     */
    public static SourMap openMap(@NonNull Context context, @NonNull String savedPath) {
        // Stays null when the file is missing, cannot be read, or holds an unknown class.
        SourMap map = null;

        // The name refers to a file in the app's private files directory, the same name given to
        // saveAs. Both streams are closed on every path.
        try (FileInputStream fileIn = context.openFileInput(savedPath);
             ObjectInputStream input = new ObjectInputStream(fileIn)) {
            map = (SourMap) input.readObject();
        } catch (ClassNotFoundException | IOException exception) {
            exception.printStackTrace();
        }

        return map;
    }

    public boolean getBoolean(@NonNull String key, boolean defaultValue) {
        // The default applies only when the key is absent. A key mapped to null throws
        // NullPointerException on unboxing, and a value of another type throws ClassCastException.
        return mMap.containsKey(key) ? (Boolean) mMap.get(key) : defaultValue;
    }

    public boolean[] getBooleanArray(@NonNull String key) {
        // Array getters have no default and return null for an absent key.
        return (boolean[]) mMap.get(key);
    }

    public byte getByte(@NonNull String key, byte defaultValue) {
        // The stored value must be a Byte exactly. put("k", 5) stores an Integer, so getByte
        // throws ClassCastException; store (byte) 5 instead.
        return mMap.containsKey(key) ? (Byte) mMap.get(key) : defaultValue;
    }

    public byte[] getByteArray(@NonNull String key) {
        return (byte[]) mMap.get(key);
    }

    public char[] getCharArray(@NonNull String key) {
        return (char[]) mMap.get(key);
    }

    public float getFloat(@NonNull String key, float defaultValue) {
        return mMap.containsKey(key) ? (Float) mMap.get(key) : defaultValue;
    }

    /**
     * Gets a {@link java.lang.Integer}, if it's not there then returns the given default
     * value.
     *
     * @param key The key to search for values under.
     * @param defaultValue The default value
     * @return the mapped integer
     */
    public int getInt(@NonNull String key, int defaultValue) {
        return mMap.containsKey(key) ? (Integer) mMap.get(key) : defaultValue;
    }

    public ArrayList<Integer> getIntegerArrayList(@NonNull String key) {
        Object o = mMap.get(key);
        ArrayList<Integer> array;

        if (o == null) {
            array = null;
        } else {
            try {
                // The cast checks only for ArrayList. Its elements are not checked, so a wrong
                // element type fails later on access.
                array = (ArrayList<Integer>) o;
            } catch (ClassCastException exception) {
                array = null;
                exception.printStackTrace();
            }
        }

        return array;
    }

    public Serializable getSerializable(@NonNull String key) {
        return (Serializable) mMap.get(key);
    }

    public short getShort(@NonNull String key, short defaultValue) {
        return mMap.containsKey(key) ? (Short) mMap.get(key) : defaultValue;
    }

    public short[] getShortArray(@NonNull String key) {
        return (short[]) mMap.get(key);
    }

    public String getString(@NonNull String key) {
        return (String) mMap.get(key);
    }

    public void put(@NonNull String key, Object object) {
        this.mMap.put(key, object);
    }

    public void putSerializable(@NonNull String key, Serializable object) {
        this.mMap.put(key, object);
    }

    /**
     * Save the Map file in the given directory. The passed file also contains the extension
     * so it is not added into the method.
     *
     * @param context The context of the current state of the application.
     * @param saveAs The name of the file and extension if present.
     * @return false when the map could not be written, so the file may be empty or cut short
     */
    public final boolean saveAs(@NonNull Context context, @NonNull String saveAs) {
        // Opens up the file for saving data. The connections are closed on every path.
        try (FileOutputStream fileOut = context.openFileOutput(saveAs, Context.MODE_PRIVATE);
             ObjectOutputStream output = new ObjectOutputStream(fileOut)) {
            // Writes the file as an object.
            output.writeObject(this);
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * @return a printable representation of the underlying map.
     */
    @Override
    public String toString() {
        return mMap.toString();
    }
}
