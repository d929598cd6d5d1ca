/*
 * Computer player for series games that registers itself for hand-end and show-cards events on
 * construction and unregisters from both in onDestroy. When a saved map is given, it rebuilds its
 * trick predictions and start hand from keys prefixed with the player's position.
 * isLosingConcerning reads series scores and team book counts to decide whether another team is
 * close to winning the series.
 */
package com.obvaren.spadesrun.ai;

import android.support.annotation.NonNull;

import com.obvaren.sourcandy.GameController;
import com.obvaren.sourcandy.utils.Logger;
import com.obvaren.sourcandy.utils.SourMap;
import com.obvaren.spadesrun.Book;
import com.obvaren.spadesrun.Player;
import com.obvaren.spadesrun.SeriesGame;
import com.obvaren.spadesrun.SpadesGame;
import com.obvaren.spadesrun.SpadesHand;
import com.obvaren.spadesrun.listener.OnHandEndListener;
import com.obvaren.spadesrun.listener.OnShowCardsListener;
import com.obvaren.spadesrun.settings.SeriesSettings;
import com.obvaren.spadesrun.stats.SeriesStatsController;

public class SeriesAI extends AI implements OnHandEndListener, OnShowCardsListener {
    private static final String TAG = "SeriesAI";
    /**
     * Saved keys are the player position followed by one of these strings, with the trick index
     * appended for predictions, so players at different positions can share one map.
     */
    private static final String PREF_HAND_PREDICTION = "com.obvaren.spadesrun.ai.seriesai.hand_prediction";
    private static final String PREF_TRICKS_COUNT = "com.obvaren.spadesrun.ai.seriesai.tricks_count";
    private static final String PREF_START_HAND = "com.obvaren.spadesrun.ai.seriesai.start_hand";
    private @NonNull final
    SeriesGame game;
    private TrickCounter handPrediction;
    private String startHand;

    public SeriesAI(@NonNull SeriesGame game, @NonNull Player player, @NonNull SpadesHand hand, SourMap savedInstance) {
        super(game, player, hand, savedInstance);
        this.game = game;
        game.addOnHandEndListener(this);
        game.addOnShowCardsListener(this);
        // Without a saved map, handPrediction and startHand stay null.
        if (savedInstance != null) {
            handPrediction = new TrickCounter();
            byte p = player.position;
            // Byte plus String concatenates, so position 2 reads key "2" + PREF_TRICKS_COUNT; a
            // missing count defaults to 0 and no tricks are restored.
            byte size = savedInstance.getByte(p + PREF_TRICKS_COUNT, (byte) 0);
            for (byte x = 0; x < size; x++) {
                // Each entry must be a byte array in Trick.toArray order, and TrickCounter.add
                // re-inserts each one at its place by strength.
                handPrediction.add(new Trick(savedInstance.getByteArray(p + PREF_HAND_PREDICTION + x)));
            }
            startHand = savedInstance.getString(p + PREF_START_HAND);
        }
    }

    @Override
    public boolean onDestroy(@NonNull GameController game) {
        // Casts to SpadesGame to remove the two listeners added in the constructor before the base
        // class tears down.
        SpadesGame g = (SpadesGame) game;
        g.removeOnHandEndListener(this);
        g.removeOnShowCardsListener(this);
        return super.onDestroy(game);
    }

    @Override
    public boolean getNoSpadesAction() {
        // Returns true whatever the game state.
        return true;
    }

    @Override
    public boolean getNoSpadesRejectionAction() {
        if (game.getSettings().isTeamsOn) {
        }
        return false;
    }

    /**
     * Returns true as soon as one other team meets a threshold below, so teams after it are not
     * checked; false if none does.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    @Override
    boolean isLosingConcerning(boolean isStrict) {
        SeriesStatsController stats = (SeriesStatsController) game.getStats();
        SeriesSettings settings = (SeriesSettings) game.getSettings();

        Book book = stats.getBook();
        int myTeamBooks = stats.getTeamBooks(game.getTeam(player));
        // No concern for a rookie AI, when this player's team already holds seven or more books,
        // or in hand index 0 or below while the current book has no cards played.
        if (is(ROOKIE) || (myTeamBooks >= 7) || (stats.getHandIndex() <= 0 && book.getCardsPlayed() == 0)) {
            return false;
        } else {
            // Games needed to take the series, rounded up: bestOf 5 gives 3, bestOf 4 gives 2.
            int halfScoreForWin = (int) Math.ceil(settings.bestOf / 2.0);
            // The loop runs x from 1 to teamCount - 1, checking the team at each offset from this
            // player's position; being a do-while, it runs once even if there is only one team.
            int lastPlayer = settings.getTeamCount() - 1;
            // A current book with all four cards down counts as played: 5 books recorded plus a
            // complete current book leaves 13 - 6 = 7.
            int booksLeft = 13 - (game.getBooksPlayed() + ((book.getCardsPlayed() == 4) ? 1 : 0));

            Logger.d(TAG, "Books Left: " + booksLeft);
            byte x = 1;
            do {
                byte teamPosition = game.getTeam(player.position + x);
                int score = stats.getScore(teamPosition);
                int teamsBooks = stats.getTeamBooks(teamPosition);
                // the opposing team can still reach seven books this hand
                if (booksLeft + teamsBooks >= 7) {
                    // A team one game from the threshold is a concern unless it has exactly seven
                    // books; with bestOf 5, score 2, 4 books and 5 left, 2 + 1 >= 3 and 5 + 4 >=
                    // 7, so it returns true.
                    if (score + 1 >= halfScoreForWin) {
                        return teamsBooks != 7;
                    }
                    // In strict mode with the ten-hand rule, a team two games away is a concern
                    // while it can still reach ten books but holds fewer than ten.
                    if (isStrict && settings.isTenHandRuleOn && score + 2 >= halfScoreForWin && booksLeft + teamsBooks >= 10) {
                        return teamsBooks < 10;
                    }
                }
                x++;
            } while (x <= lastPlayer);
        }
        return false;
    }

    @Override
    public void onHandEnd() {
        SeriesSettings settings = (SeriesSettings) game.getSettings();
    }

    @Override
    public void onHandStart() {
        super.onHandStart();
        SeriesSettings settings = (SeriesSettings) game.getSettings();
    }

    @Override
    public void onTakeCards() {
        SeriesSettings settings = (SeriesSettings) game.getSettings();
    }

    @Override
    public void onShowCards() {

    }

    @Override
    public void onSave(SourMap map) {
        super.onSave(map);
        SeriesSettings settings = (SeriesSettings) game.getSettings();
    }
}
