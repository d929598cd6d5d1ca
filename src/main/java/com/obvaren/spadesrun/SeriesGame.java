/*
 * Runs a best-of series variant of SpadesGame, supplying series settings and a series stats
 * controller to the base game. onInitialize must run before build, because build creates the stats
 * controller from the settings and saved instance that onInitialize stores. At each hand start
 * every team's score and highest score are recorded in startScores. onSave writes these and the
 * isBigDataSent flag, and onInitialize reads them back under the same keys. validateGame ends the
 * series once a team passes half of bestOf, and onEnd builds the winner message.
 */
package com.obvaren.spadesrun;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvaren.sourcandy.utils.SourMap;
import com.obvaren.sourcandy.utils.StatisticalAdapter;
import com.obvaren.spadesrun.settings.SeriesSettings;
import com.obvaren.spadesrun.settings.Settings;
import com.obvaren.spadesrun.stats.SeriesStatsController;
import com.obvaren.spadesrun.stats.StatsController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SeriesGame extends SpadesGame {
	// Private Constants
	private static final String SEND_DATA_URL = "http://stats.example/sd";
	private static final String PREF_IS_BIG_DATA_SENT = "com.obvaren.spadesrun.seriesgame.isbigdatasent";
    private static final String PREF_START_SCORE = "com.obvaren.spadesrun.seriesgame.startscore";
	private static final String SAVED_PATH = "_controller_series";
	/**
	 * Evaluates to "_controller_series_bool", the preference key marking that a saved series
	 * exists.
	 */
	private static final String SAVED_BOOL = SAVED_PATH + "_bool";

    static boolean hasSavedInstance(Context context) {
        return SpadesGame.hasSavedInstance(context, SAVED_BOOL);
    }
	// Private Members
	private SeriesSettings settings;
	private SeriesStatsController stats;
	private SourMap savedInstanceCache;
    private boolean isBigDataSent;

    private String[] startScores;

    // Overridden Implementations

    @Override
    public String getScreenName() {
        return "Series Game";
    }

    @NonNull
	@Override
	public String getSavePath() { return SAVED_PATH; }

    @NonNull
	@Override
	public String getSavePathBool() { return SAVED_BOOL; }

    @NonNull
	@Override
	public String getGameStyleChar() {
        return getString(R.string.series_character);
	}

    @NonNull
	@Override
	public String getInitialScore() {
		return "0";
	}

    @NonNull
	@Override
	public Settings getSettings() {
		return settings;
	}
	
    @NonNull
	@Override 
	public StatsController getStats() {
		return stats;
	}

	@Override
	public void onHandStart() {
        super.onHandStart();

        // Each entry is "score:highest", e.g. score 2 with highest 3 gives "2:3". startScores must
        // hold at least getTeamCount() entries, which onInitialize and resetSettings ensure.
        for (byte team = 0; team < settings.getTeamCount(); ++team) {
            startScores[team] = stats.getScore(team) + ":" + stats.getHighestScore(team);
        }

		isBigDataSent = false;
	}

    @Override
	public void onEnd() {
		super.onEnd();

        final Player user = getPlayerByPlayingPosition(getUserPosition());
        final String[] names = {
                getPlayerByPlayingPosition(0).name,
                getPlayerByPlayingPosition(1).name,
                getPlayerByPlayingPosition(2).name,
                getPlayerByPlayingPosition(3).name
        };

        // The user's seat is renamed to the localized "you" so that every message built below
        // addresses the user directly.
        names[user.position] = getString(R.string.you);
		String gameOverMessage;

		if (settings.isTeamsOn) {
            byte winningTeam = stats.getWinner();
            byte team = getTeam(user);
            byte partner = getPartner(user);
            // The opponents come from getPosition applied to the seat numbers just after and just
            // before the user.
            byte oppa = getPosition(user.position + 1);
            byte oppb = getPosition(user.position - 1);

            if (winningTeam == team) {
                gameOverMessage = getString(R.string.series_won_format, getRandomPositiveMessage(), getString(R.string.team_and, names[user.position], names[partner]), getString(R.string.won));
            } else {
                gameOverMessage = getString(R.string.series_won_format, getRandomNegativeMessage(), getString(R.string.team_and, names[oppa], names[oppb]), getString(R.string.won));
            }

		} else if (stats.isTied()) {
			// Indexed by the number of winners minus one. For example, two tied winners select
			// team_and, three select players_and and four select players_and_4.
			int[] stringArgs = {0, R.string.team_and, R.string.players_and, R.string.players_and_4};
			int numberOfWinners = stats.getWinnersCount();
			int stringArg = stringArgs[numberOfWinners - 1];
			String[] winnersArgs = new String[numberOfWinners];
			byte count = 0;
			
			for (byte team : stats.getWinningTeams()) {
				// Outside team play each team index is a seat, so it indexes names directly. The
				// same holds for winner below.
				winnersArgs[count++] = names[team];
			}

			gameOverMessage = getString(R.string.series_won_format, getRandomNegativeMessage(), getString(stringArg, (Object[])winnersArgs), getString(R.string.tied));
		} else {
			byte winner = stats.getWinner();

            if (winner == user.position) {
                gameOverMessage = getString(R.string.series_won_format, getRandomPositiveMessage(), getString(R.string.you), getString(R.string.won));
            } else {
                gameOverMessage = getString(R.string.series_won_format, getRandomNegativeMessage(), names[winner], getString(R.string.won));
            }
		}

		showGameOverDialog(gameOverMessage);
	}

	@Override
	public void onInitialize(Bundle savedInstanceState, SourMap savedInstance) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Settings are assigned before super.onInitialize, so getSettings has a value from that
		// point on.
		settings = new SeriesSettings(getResources(), prefs, savedInstance);

		super.onInitialize(savedInstanceState, savedInstance);

		savedInstanceCache = savedInstance;

        // Starting a new game over a saved series counts the abandoned series as played, using
        // settings read from the saved map. Outside group play the saved flag is also cleared so
        // the old series is not offered again.
        if (hasSavedInstance(this) && isRunType(RUN_NEW_GAME)) {
            StatisticalAdapter adapter = SeriesStatsController.getAdapter(this);

            SeriesStatsController.addGamePlayed(adapter, new SeriesSettings(getResources(), prefs, SourMap.openMap(this, getSavePath())));

            SharedPreferences.Editor editor = prefs.edit();

            adapter.bindStats(editor);

            if (!isRunType(GROUP_PLAY)) {
                // Clear the saved game flag
                editor.putBoolean(getSavePathBool(), false);
            }

            editor.apply();
        }

        int teamCount = settings.getTeamCount();

        // Entries stay null until a hand starts or the saved values are restored below.
        startScores = new String[teamCount];

		if (savedInstance != null) {
            for (byte team = 0; team < teamCount; ++team) {
                // Keys are prefixed with the team index, e.g.
                // "0com.obvaren.spadesrun.seriesgame.startscore", matching onSave.
                startScores[team] = savedInstance.getString(team + PREF_START_SCORE);
            }

            // A restored instance without this key is treated as having already sent its data.
            isBigDataSent = savedInstance.getBoolean(PREF_IS_BIG_DATA_SENT, true);
		}

		addOnSaveListener(settings);
	}

	@Override
	public void build() {
		// Stats are built only on first creation and never for a non-host group-play guest. A
		// guest gets its stats later through resetSettings, where stats is still null.
		if (!isCreated() && !(isRunType(GROUP_PLAY) && !isHost())) {
            stats = new SeriesStatsController(settings, this, savedInstanceCache);
		}

		super.build();
	}

    @Override
	public void onSave(SourMap savedInstance) {
		super.onSave(savedInstance);

        for (byte team = 0; team < settings.getTeamCount(); ++team) {
            // The keys are team index plus PREF_START_SCORE, the same form that onInitialize
            // reads.
            savedInstance.put(team + PREF_START_SCORE, startScores[team]);
        }
		savedInstance.put(PREF_IS_BIG_DATA_SENT, isBigDataSent);
	}

    @Override
	public void resetSettings(byte[] data) {
		// The old settings are torn down before being replaced, and the replacement is registered
		// for saving at the end.
		settings.onDestroy(this);

		// Null data rebuilds the settings from shared preferences; otherwise the settings are
		// decoded from the received bytes.
		if (data == null) {
			settings = new SeriesSettings(getResources(), PreferenceManager.getDefaultSharedPreferences(this));
		} else {
			settings = new SeriesSettings(getResources(), data);
		}

        // If there are no stats yet (a joining guest) or the existing stats cannot take the new
        // settings, stats restart with no saved state. startScores is resized for the new team count.
        if (stats == null || !stats.reset(settings)) {
            if (stats != null) stats.destroy(this);
            stats = new SeriesStatsController(settings, this, null);
            startScores = new String[settings.getTeamCount()];
        }

        getDeck().setTrumps(settings);
        addOnSaveListener(settings);
	}
	
	@Override
	public void startPlay() {
        this.dispatchOnShowCardsListener();

		super.startPlay();
	}

	@Override
	public void validateGame() {
        if (isOver()) {
            return;
        }

		// If bestOf is an integer, 5 / 2 gives 2, so a team needs a score above 2, i.e. 3 wins.
		int score = (int)Math.ceil(settings.bestOf / 2);
		List<Byte> winners = new ArrayList<Byte>();

        for (byte team = 0; team < settings.getTeamCount(); ++team) {
            if (stats.getScore(team) > score) {
                winners.add(team);
            }
        }

		// Every team over the threshold becomes a winner. The isOver check above keeps end from
		// running again once the series is finished.
		if (!winners.isEmpty()) {
            stats.setWinners(winners, StatsController.WINNING_SCORE);
			end();
		}
	}

	public void sendBigData(Player player, Map<String, String> postParams){
		// Nothing is sent from a series game
	}

	@Override
	public void createScoreOverview(@NonNull ViewGroup scoreOverview) {
        // Rows the series view doesn't use are removed before the base class fills the overview.
        scoreOverview.removeView(scoreOverview.findViewById(R.id.score_overview_row2));
        scoreOverview.removeView(scoreOverview.findViewById(R.id.score_overview_row4));
        scoreOverview.removeView(scoreOverview.findViewById(R.id.score_overview_row8));
        scoreOverview.removeView(scoreOverview.findViewById(R.id.score_overview_row9));

        super.createScoreOverview(scoreOverview);

        TextView title = scoreOverview.findViewById(R.id.score_overview_title);

        if (title != null) {
            // The title reads "Best of" followed by the series length, e.g. "Best of 5".
            title.setText(getString(R.string.best_of) + " " + settings.bestOf);
        }
	}
}
