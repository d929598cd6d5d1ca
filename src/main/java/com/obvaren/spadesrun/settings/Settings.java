/*
 * Abstract base for the rules every game mode shares: team play, the ten-hand rule, no-spades
 * redeal, trump style and a rejection flag. Subclasses call one of two constructors. One reads
 * SharedPreferences, where an optional SourMap takes precedence; the other decodes the leading
 * bytes of a serialized array. Subclasses extend toByteArray and onSave by appending their own
 * fields after these. getDNA builds a per-seat AI profile from the same preferences, and an
 * instance removes itself from the game's save listeners on destroy.
 */
package com.obvaren.spadesrun.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.obvaren.sourcandy.GameController;
import com.obvaren.sourcandy.OnSaveListener;
import com.obvaren.sourcandy.utils.SourMap;
import com.obvaren.spadesrun.R;
import com.obvaren.spadesrun.ai.AI;

public abstract class Settings implements OnSaveListener {
    public static final byte OFF = 0;
    public static final byte ALWAYS = 1;
    public static final byte LOSS = 5;
    public static final byte ACES_HIGH = 0;
    public static final byte DEUCES_HIGH = 1;
    public static final byte JOKERS_HIGH = 2;

    public static final byte FIFTY_POINTS = 3;
    public static final byte HUNDRED_POINTS = 4;

    /**
     * Indexed by seat: 0 partner, 1 right, 2 you, 3 left. The random-attributes entry for seat 2
     * is 0, so getDNA must get isCPU false for that seat, which makes the && skip the lookup.
     */
    private static final int[] KEYS_RANDOM_ATTRS = new int[]{R.string.key_random_attributes_partner, R.string.key_random_attributes_rightplayer, 0, R.string.key_random_attributes_leftplayer};
    private static final int[] KEYS_SKILLS = new int[]{R.string.key_player_skill_partner, R.string.key_player_skill_rightplayer, R.string.key_player_skill_you, R.string.key_player_skill_leftplayer};
    private static final int[] KEYS_AGGRESSION = new int[]{R.string.key_player_aggression_partner, R.string.key_player_aggression_rightplayer, R.string.key_player_aggression_you, R.string.key_player_aggression_leftplayer};

    public final boolean isTeamsOn;
    public final boolean isRequestRejectionOn;

    public final boolean isTenHandRuleOn;
    public final boolean isNoSpadesRedealOn;
    public final boolean isBigDataCollectionOn = false;
    public final byte trumps;
    final Resources resources;

    /**
     * Length of the base block in the layout without the rejection flag; subclasses compare array
     * lengths against it to choose their field offset.
     */
    static byte oldSize() {
        return 4;
    }

    public static byte getSize() {
        return 5;
    }

    public Settings(Resources resources, SharedPreferences settings, SourMap map) {

        this.resources = resources;

        boolean teamPlay = !"Demo".equals("Full") || settings.getBoolean(resources.getString(R.string.key_team_play), resources.getBoolean(R.bool.default_team_play));
        boolean tenHandRuleOn = settings.getBoolean(resources.getString(R.string.key_tenhand_rule), resources.getBoolean(R.bool.default_tenhand_rule));
        boolean noSpadesRedeal = settings.getBoolean(resources.getString(R.string.key_nospades_redeal), resources.getBoolean(R.bool.default_nospades_redeal));

        if (map == null) {
            isTeamsOn = teamPlay;
            isTenHandRuleOn = tenHandRuleOn;
            isNoSpadesRedealOn = noSpadesRedeal;
            trumps = (byte) settings.getInt(resources.getString(R.string.key_deck_style), resources.getInteger(R.integer.default_deck_style));
            isRequestRejectionOn = false;
        } else {
            isTeamsOn = map.getBoolean(resources.getString(R.string.key_team_play), teamPlay);
            isTenHandRuleOn = map.getBoolean(resources.getString(R.string.key_tenhand_rule), tenHandRuleOn);
            isNoSpadesRedealOn = map.getBoolean(resources.getString(R.string.key_nospades_redeal), noSpadesRedeal);
            trumps = map.getByte(resources.getString(R.string.key_deck_style), OFF);
            isRequestRejectionOn = false;
        }
    }

    /**
     * Bytes 0 to 3 are read the same way in both layouts; incomingSize is the subclass's full
     * size.
     */
    Settings(Resources resources, byte[] array, byte incomingSize) {
        this.resources = resources;
        isTenHandRuleOn = array[0] == 1;
        isNoSpadesRedealOn = array[1] == 1;
        isTeamsOn = array[2] == 1;
        trumps = array[3];
        // the rejection flag is only present in arrays carrying the full base block
        isRequestRejectionOn = array.length == getSize() + incomingSize && array[4] == 1;
    }

    public static int getDNA(Context context, int playingPosition, boolean isCPU) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        Resources resources = context.getResources();

        // A random profile needs both isCPU and the seat's random-attributes preference to be
        // true.
        boolean randomizeAttrs = isCPU && settings.getBoolean(resources.getString(KEYS_RANDOM_ATTRS[playingPosition]), resources.getBoolean(R.bool.default_random_attributes));

        // The ternary binds looser than |, so a random DNA replaces both parts; otherwise the
        // skill and aggression flags are ORed into one value.
        return randomizeAttrs ? AI.getRandomDNA() : convertSkill(settings.getInt(resources.getString(KEYS_SKILLS[playingPosition]), resources.getInteger(R.integer.default_player_skill)))
                | convertAggression(settings.getInt(resources.getString(KEYS_AGGRESSION[playingPosition]), resources.getInteger(R.integer.default_player_aggression)));
    }


    /**
     * @param skill - int in Range 2
     * @return proper value for skill -> powers of 2
     */
    private static byte convertSkill(int skill) {
        // Any value other than 0 or 1 maps to PRO.
        return skill == 0 ? AI.ROOKIE : skill == 1 ? AI.EXPERIENCED : AI.PRO;
    }

    /**
     * @param aggression - int in Range 2
     * @return proper value for temperament -> powers of 2
     */
    private static byte convertAggression(int aggression) {
        // Any value other than 0 or 1 maps to AGGRESSIVE.
        return aggression == 0 ? AI.CONSERVES : aggression == 1 ? AI.BALANCED : AI.AGGRESSIVE;
    }

    public abstract int getHandLimit();


    /**
     * Two sides of two when team play is on, otherwise four single players; SeriesSettings uses
     * this in getHandLimit.
     */
    public final int getTeamCount() {
        return isTeamsOn ? 2 : 4;
    }

    @Override
    public void onSave(SourMap map) {
        // Apart from the rejection flag, these keys are the ones the preference-reading
        // constructor looks up in the map.
        map.put(this.resources.getString(R.string.key_team_play), this.isTeamsOn);
        map.put(this.resources.getString(R.string.key_tenhand_rule), this.isTenHandRuleOn);
        map.put(this.resources.getString(R.string.key_nospades_redeal), this.isNoSpadesRedealOn);
        map.put(this.resources.getString(R.string.key_deck_style), trumps);
        map.put(this.resources.getString(R.string.key_nospades_redeal_rejection), this.isRequestRejectionOn);
    }

    @Override
    public boolean onDestroy(@NonNull GameController game) {
        // Returns true after unregistering, so this object stops receiving save calls.
        game.removeOnSaveListener(this);

        return true;
    }

    public byte[] toByteArray() {
        // Byte order matches what the byte-array constructor reads: ten-hand, no-spades redeal,
        // teams, trumps, rejection.
        return new byte[]{(byte) (isTenHandRuleOn ? 1 : 0), (byte) (isNoSpadesRedealOn ? 1 : 0), (byte) (isTeamsOn ? 1 : 0), trumps,
                (byte) (isRequestRejectionOn ? 1 : 0)};
    }
}
