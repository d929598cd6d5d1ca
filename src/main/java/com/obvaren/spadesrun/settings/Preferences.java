/*
 * Reads display, sound, speed and player-profile choices from the default SharedPreferences once,
 * in the constructor, and exposes them as fields. Speed turns a base duration constant into a
 * value scaled by the user's CPU or game speed setting. setSpeedToSlow caps those settings, so
 * later Speed calls no longer shorten durations. getName reads preferences directly, while
 * bindBackground applies an instance's background choice to a view.
 */
package com.obvaren.spadesrun.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvaren.sourcandy.widget.SelectListPreference;
import com.obvaren.spadesrun.R;

public final class Preferences {
    /**
     * Base durations passed to Speed; CPU_BID_SPEED and CPU_PLAY_SPEED are scaled by the CPU speed
     * setting, the rest by the game speed setting.
     */
    public static final int CPU_BID_SPEED = 901;
    public static final int CPU_PLAY_SPEED = 502;
    public static final int HAND_ADJUSTMENT_SPEED = 105;
    public static final int DEAL_SPEED = 174;
    public static final int PULL_SPEED = 77;
    public static final int PLAY_SPEED = 356;
    public static final int BOOK_SPEED = 400;
    public static final int SPADES_BREAK_SPEED = 1209;
    public static final int START_PLAY_DELAY = 358;
    public static final int DEAL_DELAY = 903;

    public final boolean playAssist;
    public final boolean dealAnimation;
    public final boolean hideIllegalCards;
    private final String backgroundResource;
    public final String[] profileImgList;
    /**
     * Not final because setSpeedToSlow can lower these after construction.
     */
    private int cpuSpeed;
    private int gameSpeed;
    private final int maxSpeed;
    public final boolean highlight_nilbids;
    public final boolean isSounds;
    public final boolean isBidAssist;
    public final boolean isMoodsOn;
    public final boolean isMaxAnimations;

    public Preferences(Context context) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        Resources resources = context.getResources();

        isMaxAnimations = settings.getBoolean(resources.getString(R.string.key_max_animations), resources.getBoolean(R.bool.default_max_animations));
        isMoodsOn = false;
        highlight_nilbids = settings.getBoolean(resources.getString(R.string.key_highlight_nil_bids), resources.getBoolean(R.bool.default_highlight_nil_bids));
        isBidAssist = settings.getBoolean(resources.getString(R.string.key_bid_hint), resources.getBoolean(R.bool.default_bid_hint));
        hideIllegalCards = settings.getBoolean(resources.getString(R.string.key_hide_illegal_cards), resources.getBoolean(R.bool.default_hide_illegal_cards));
        dealAnimation = settings.getBoolean(resources.getString(R.string.key_deal_animation), resources.getBoolean(R.bool.default_deal_animation));
        playAssist = settings.getBoolean(resources.getString(R.string.key_play_hint), resources.getBoolean(R.bool.default_play_hint));

        // Top of the speed scale; getSpeed treats half of it as the neutral point.
        maxSpeed = resources.getInteger(R.integer.max_speed);
        cpuSpeed = settings.getInt(resources.getString(R.string.key_cpu_speed), resources.getInteger(R.integer.default_speed));
        gameSpeed = settings.getInt(resources.getString(R.string.key_game_speed), resources.getInteger(R.integer.default_speed));

        String dummyPlayer = resources.getString(R.string.key_partner_image);
        String defaultDummyPlayer = resources.getString(R.string.default_mature_man_image);

        String opponent1 = resources.getString(R.string.key_right_image);
        String defaultOpponent1 = resources.getString(R.string.default_east_image);

        String you = resources.getString(R.string.key_your_image);
        String defaultYou = resources.getString(R.string.default_man_image);

        String opponent2 = resources.getString(R.string.key_left_image);
        String defaultOpponent2 = resources.getString(R.string.default_west_image);

        // Order is partner, right, you, left, the same seat order getName and the Settings key
        // arrays use for indices 0 to 3.
        profileImgList = new String[]{settings.getString(dummyPlayer, defaultDummyPlayer), settings.getString(opponent1, defaultOpponent1),
                settings.getString(you, defaultYou), settings.getString(opponent2, defaultOpponent2)};

        isSounds = settings.getBoolean(resources.getString(R.string.key_game_sounds), resources.getBoolean(R.bool.default_game_sounds));

        backgroundResource = settings.getString(resources.getString(R.string.key_background_image), resources.getString(R.string.default_background_image));
    }


    /**
     * container must hold a TextView with id background_cover, which serves as a tinted overlay:
     * 50% white over spades_background, 25% black over blue_dots, and fully transparent over any
     * other background.
     */
    public static void bindBackground(Context context, Preferences preference, ViewGroup container) {
        int resourceId = SelectListPreference.getDrawableRes(context, preference.backgroundResource, false);
        container.setBackgroundResource(resourceId);

        TextView backgroundCover = container.findViewById(R.id.background_cover);

        if (resourceId == R.drawable.spades_background) {
            backgroundCover.setAlpha(0.5f);
            backgroundCover.setBackgroundColor(Color.WHITE);
        } else if (resourceId == R.drawable.blue_dots) {
            backgroundCover.setAlpha(0.25f);
            backgroundCover.setBackgroundColor(Color.BLACK);
        } else {
            backgroundCover.setAlpha(0f);
        }
    }

    public static String getName(Context context, int playingPosition) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        // Positions outside 0 to 3 keep this generated label, for example "Player 5".
        String name = "Player " + playingPosition;

        if (playingPosition == 0) {
            name = settings.getString(context.getString(R.string.key_partner_name), context.getString(R.string.default_player1name));

            // A stored empty name falls back to the default so the label is never blank.
            if (name.isEmpty()) {
                name = context.getString(R.string.default_player1name);
            }
        } else if (playingPosition == 1) {
            name = settings.getString(context.getString(R.string.key_right_name), context.getString(R.string.default_player2name));

            if (name.isEmpty()) {
                name = context.getString(R.string.default_player2name);
            }
        } else if (playingPosition == 2) {
            name = settings.getString(context.getString(R.string.key_your_name), context.getString(R.string.You));

            if (name.isEmpty()) {
                name = context.getString(R.string.You);
            }
        } else if (playingPosition == 3) {
            name = settings.getString(context.getString(R.string.key_left_name), context.getString(R.string.default_player4name));

            if (name.isEmpty()) {
                name = context.getString(R.string.default_player4name);
            }
        }

        return name;
    }

    /**
     * With sounds off, the deal delay base drops to 100 before scaling, and gameSpeed scales it
     * like the other non-CPU constants.
     */
    public int Speed(int speed) {
        if (speed == DEAL_DELAY && !isSounds) {
            speed = 100;
        }

        return getSpeed(speed, speed == CPU_BID_SPEED || speed == CPU_PLAY_SPEED ? cpuSpeed : gameSpeed);
    }

    /**
     * Shifts avg by up to 25% either way. With maxSpeed 10 (middle 5) and avg 400, scale 10 gives
     * 300, scale 5 gives 400 and scale 0 gives 500, so a higher setting means a shorter duration.
     */
    private int getSpeed(int avg, int scale) {
        double lowRange = avg * .25d;
        // maxSpeed / 2 is integer division done before widening, so a maxSpeed of 9 gives a middle
        // of 4.
        double middle = maxSpeed / 2;

        double position = scale - middle;

        return (int) (avg - (lowRange * (position != 0 ? position / middle : 0)));
    }

    /**
     * Caps each speed at the midpoint, so getSpeed can then only keep or lengthen durations; a
     * setting already at or below the midpoint is unchanged.
     */
    public void setSpeedToSlow() {
        int middle = maxSpeed / 2;

        if (cpuSpeed > middle) {
            cpuSpeed = middle;
        }

        if (gameSpeed > middle) {
            gameSpeed = middle;
        }
    }
}
