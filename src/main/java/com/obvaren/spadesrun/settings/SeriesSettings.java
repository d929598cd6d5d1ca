/*
 * Adds one series length, bestOf, to the base settings. It is read from preferences with an
 * optional SourMap override, serialized as one byte after the base block, and saved under the
 * series-length key. getHandLimit derives a hand count from bestOf and the number of sides.
 */
package com.obvaren.spadesrun.settings;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.obvaren.sourcandy.utils.SourMap;
import com.obvaren.spadesrun.R;

public class SeriesSettings extends Settings {
    public final int bestOf;

    public SeriesSettings(Resources resources, SharedPreferences settings) {
        this(resources, settings, null);
    }

    public SeriesSettings(Resources resources, SharedPreferences pref, SourMap map) {
        super(resources, pref, map);

        int bestOf = pref.getInt(this.resources.getString(R.string.key_series_length), this.resources.getInteger(R.integer.default_series_length));

        if (map == null) {
            this.bestOf = bestOf;
        } else {
            this.bestOf = map.getInt(this.resources.getString(R.string.key_series_length), bestOf);
        }
    }

    /**
     * 6 bytes; a 5-byte array is the old layout, where bestOf sits at index 4 instead of 5.
     */
    public static byte getSize() {
        int size = 1;
        return (byte) (Settings.getSize() + size);
    }

    public SeriesSettings(Resources resources, byte[] settingsInfo) {
        super(resources, settingsInfo, getSize());
        if (settingsInfo.length == Settings.oldSize() + getSize() - Settings.getSize()) {
            //old stuff
            bestOf = settingsInfo[Settings.oldSize()];
        } else {
            //new stuff
            bestOf = settingsInfo[Settings.getSize()];
        }
    }

    @Override
    public int getHandLimit() {
        // bestOf / 2 is already integer division. With bestOf 5 this gives 2 * 2 + 1 = 5 with
        // teams and 2 * 4 + 1 = 9 without.
        return (int) ((Math.floor(bestOf / 2) * getTeamCount()) + 1);
    }

    @Override
    public byte[] toByteArray() {
        byte[] array = new byte[getSize()];
        System.arraycopy(super.toByteArray(), 0, array, 0, Settings.getSize());
        array[Settings.getSize()] = (byte) this.bestOf;

        return array;
    }

    @Override
    public void onSave(SourMap map) {
        super.onSave(map);

        map.put(this.resources.getString(R.string.key_series_length), this.bestOf);
    }
}
