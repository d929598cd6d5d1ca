/*
 * Records the user's lifetime statistics for series play, where each hand is worth a point or two
 * and the game ends after a set number of hands. The base controller calls endHand once a hand's
 * books are counted; endHand scores the hand and calls addHandVictory and addTenHand, which count
 * hands for the user or the user's team only. onHandEnd counts every hand played, and onEnd counts
 * the game under its best-of length, then records a win, tie, loss, sweep or margin. Each key
 * below is also passed, in the same order, to the adapter built by getAdapter, so both read the
 * same stored records.
 */
package com.obvaren.spadesrun.stats;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.obvaren.sourcandy.utils.SourMap;
import com.obvaren.sourcandy.utils.StatisticalAdapter;
import com.obvaren.spadesrun.SeriesGame;
import com.obvaren.spadesrun.SpadesGame;
import com.obvaren.spadesrun.settings.SeriesSettings;
import com.obvaren.spadesrun.settings.Settings;

import java.util.ArrayList;
import java.util.List;

public class SeriesStatsController extends StatsController {
	private static final String GAMES_PLAYED_3 = "com.obvaren.spadesrun.seriesstatistics.games_played_3";
	private static final String GAMES_PLAYED_5 = "com.obvaren.spadesrun.seriesstatistics.games_played_5";
	private static final String GAMES_PLAYED_7 = "com.obvaren.spadesrun.seriesstatistics.games_played_7";
	private static final String TEN_HANDED = "com.obvaren.spadesrun.seriesstatistics.ten_handed";
	private static final String TEN_HANDS = "com.obvaren.spadesrun.seriesstatistics.ten_hands";
	private static final String HANDS_WON = "com.obvaren.spadesrun.seriesstatistics.hands_won";
	private static final String BIGGEST_LOSS = "com.obvaren.spadesrun.seriesstatistics.biggest_loss";
	private static final String LARGEST_VICTORY = "com.obvaren.spadesrun.seriesstatistics.largest_victory";
	private static final String WINS_BY_SWEEPS = "com.obvaren.spadesrun.seriesstatistics.wins_by_sweeps";
	private static final String LOSSES_BY_SWEEPS = "com.obvaren.spadesrun.seriesstatistics.losses_by_sweeps";
	public static final String TIES = "com.obvaren.spadesrun.seriesstatistics.ties";
	public static final String GAMES_WON = "com.obvaren.spadesrun.seriesstatistics.games_won";
	private static final String HANDS_PLAYED = "com.obvaren.spadesrun.seriesstatistics.games_played";
	public static final String GAMES_PLAYED = "com.obvaren.spadesrun.seriesstatistics.hands_played";
	/**
	 * Kept as the series type so onEnd can read the user's seat and team, which the plain base
	 * game does not offer here.
	 */
	@NonNull
	private final SeriesGame game;

	/**
	 * The keys passed to super are the records the inherited incrementRecord and setHighRecord may
	 * change; a new key must be added both here and in getAdapter.
	 */
	public SeriesStatsController(@NonNull SeriesSettings settings, @NonNull SeriesGame game, SourMap savedInstance) {
		super(settings, game, savedInstance, GAMES_PLAYED, GAMES_WON, HANDS_WON, TEN_HANDS, TEN_HANDED, TIES, GAMES_PLAYED_3, GAMES_PLAYED_5, GAMES_PLAYED_7, WINS_BY_SWEEPS, LOSSES_BY_SWEEPS, LARGEST_VICTORY, BIGGEST_LOSS, HANDS_PLAYED);
		this.game = game;
	}

	/**
	 * Builds an adapter over the same default preferences without a running game, so the records
	 * can be read or changed outside play.
	 */
	public static StatisticalAdapter getAdapter(Context context) {
		return new StatisticalAdapter(PreferenceManager.getDefaultSharedPreferences(context), GAMES_PLAYED, GAMES_WON, HANDS_WON, TEN_HANDS, TEN_HANDED, TIES, GAMES_PLAYED_3, GAMES_PLAYED_5, GAMES_PLAYED_7, WINS_BY_SWEEPS, LOSSES_BY_SWEEPS, LARGEST_VICTORY, BIGGEST_LOSS, HANDS_PLAYED);
	}

	/**
	 * With teams on, team is a team index and is matched against the user's team; otherwise it is
	 * a seat and is matched against the user's seat.
	 */
	@Override
	void addHandVictory(byte team) {
		Settings settings = game.getSettings();
		int userPosition = game.getUserPosition();
		if (settings.isTeamsOn) {
			if (team == game.getTeam(userPosition)) {
				incrementRecord(HANDS_WON);
			}
		} else if (team == userPosition) {
			incrementRecord(HANDS_WON);
		}
	}

	/**
	 * Counts ten-book hands the user took in TEN_HANDS and those taken against the user in
	 * TEN_HANDED, so every call adds to exactly one of the two.
	 */
	@Override
	void addTenHand(byte team) {
		Settings settings = game.getSettings();
		int userPosition = game.getUserPosition();
		if (settings.isTeamsOn) {
			if (team == game.getTeam(userPosition)) {
				incrementRecord(TEN_HANDS);
			} else {
				incrementRecord(TEN_HANDED);
			}
		} else {
			if (team == userPosition) {
				incrementRecord(TEN_HANDS);
			} else {
				incrementRecord(TEN_HANDED);
			}
		}
	}

	/**
	 * Gives the score a team or player would have after a hand with the given books, starting from
	 * the running total only when isCurrentScoreCounted is set. Example: a total of 3 with 8 books
	 * gives 4; with 10 books and the ten-hand rule on it gives 5.
	 */
	@Override
	public int buildScore(byte team, byte books, boolean isCurrentScoreCounted) {
		Settings settings = game.getSettings();
		int score;
		if (isCurrentScoreCounted) {
			score = getScore(team);
		} else {
			score = 0;
		}

		// Without the ten-hand rule, 10 or more books fall through to the next test and earn one
		// point.
		if (books > 9 && settings.isTenHandRuleOn) {
			score += 2;
		} else if (books >= 7) {
			score += 1;
		} else if (!settings.isTeamsOn) {
			for (byte player = 0; player < 4; player++) {
				if (player != team) {
					if (getBooks(player) > books) {
						return score;
					}
				}
			}
			score += 1;
		}
		return score;
	}

	/**
	 * Ends a hand with no winner check beyond books; the game's own settings are read here, not
	 * those held in the field.
	 */
	@Override
	public void endHand(@NonNull SpadesGame game) {
		Settings settings = game.getSettings();
		if (!settings.isTeamsOn) {
			byte winningBooks = 0;
			List<Byte> playersAtWinningBooks = new ArrayList<Byte>();
			for (byte player = 0; player < 4; player++) {
				byte books = getBooks(player);
				// 13 books are dealt per hand, so at most one player can reach 7, and that player
				// takes the hand alone.
				if (books > 6) {
					boolean tenHanded = false;
					if (settings.isTenHandRuleOn) {
						if (books > 9) {
							tenHanded = true;
						}
					}
					int points = 1;
					if (tenHanded) {
						points = 2;
					}
					if (tenHanded) {
						addTenHand(player);
					}
					addHandVictory(player);
					addScore(player, points);
					// Extras record the bonus above the single point: 1 for a ten-book hand,
					// otherwise 0.
					addExtras(player, points - 1);
					return;
				} else if (books > winningBooks) {
					winningBooks = books;
					playersAtWinningBooks.clear();
					playersAtWinningBooks.add(player);
				} else if (books == winningBooks) {
					playersAtWinningBooks.add(player);
				}
			}
			// Each player tied at the top wins the hand and one point; no extras are added here.
			for (byte x = 0; x < playersAtWinningBooks.size(); x++) {
				byte winner = playersAtWinningBooks.get(x);
				addHandVictory(winner);
				addScore(winner, 1);
			}
		} else {
			// Team books add the two seats of a team, seats 0 and 2 against 1 and 3.
			byte team1Books = getTeamBooks((byte) 0);
			byte team2Books = getTeamBooks((byte) 1);
			// Equal book counts go to team 1.
			byte winningTeam = (byte) (team1Books > team2Books ? 0 : 1);
			boolean tenHanded = false;
			if (settings.isTenHandRuleOn) {
				// With 13 books, a team above 9 also has more books than the other, so the
				// ten-hand check can test either team.
				if (team1Books > 9 || team2Books > 9) {
					tenHanded = true;
				}
			}
			int points = 1;
			if (tenHanded) {
				points = 2;
			}
			if (tenHanded) {
				addTenHand(winningTeam);
			}

			addHandVictory(winningTeam);
			addScore(winningTeam, points);
			addExtras(winningTeam, points - 1);
		}
	}

	/**
	 * Static so it can run on any adapter; a best-of length other than 3, 5 or 7 raises only the
	 * overall count.
	 */
	public static void addGamePlayed(@NonNull StatisticalAdapter statisticalAdapter, @NonNull SeriesSettings settings) {
		statisticalAdapter.incrementRecord(GAMES_PLAYED);
		if (settings.bestOf == 3) {
			statisticalAdapter.incrementRecord(GAMES_PLAYED_3);
		} else if (settings.bestOf == 5) {
			statisticalAdapter.incrementRecord(GAMES_PLAYED_5);
		} else if (settings.bestOf == 7) {
			statisticalAdapter.incrementRecord(GAMES_PLAYED_7);
		}
	}

	/**
	 * Runs when the game ends and reads the winners already set through setWinners, so that must
	 * happen first.
	 */
	@Override
	public void onEnd() {
		SeriesSettings settings = (SeriesSettings) game.getSettings();
		SeriesStatsController stats = (SeriesStatsController) game.getStats();
		addGamePlayed(this, settings);
		int userPosition = game.getUserPosition();
		byte userTeam = game.getTeam(userPosition);
		if (settings.isTeamsOn) {
			int userTeamScore = stats.getScore(userTeam);
			// The seat after the user's is taken as sitting on the other team.
			int oppoTeamScore = stats.getScore(game.getTeam(userPosition + 1));
			if (stats.isAWinner(userTeam)) {
				incrementRecord(GAMES_WON);
				// setHighRecord keeps the margin as a record; e.g. a 4 to 1 win gives 3.
				setHighRecord(LARGEST_VICTORY, userTeamScore - oppoTeamScore);
				if (oppoTeamScore == 0) {
					incrementRecord(WINS_BY_SWEEPS);
				}
			} else {
				if (userTeamScore == 0) {
					incrementRecord(LOSSES_BY_SWEEPS);
				}
				setHighRecord(BIGGEST_LOSS, oppoTeamScore - userTeamScore);
			}
		} else {
			int userScore = stats.getScore(userTeam);
			if (stats.isAWinner((byte) userPosition)) {
				// A tie among the winners counts only in TIES, with no margin and no sweep.
				if (stats.isTied()) {
					incrementRecord(TIES);
				} else {
					incrementRecord(GAMES_WON);
					int highestScore = 0;
					boolean allZeroScore = true;
					// The margin is taken against the best score of the other three players, and a
					// sweep needs all of them at zero.
					for (byte player = 0; player < 4; player++) {
						if (player != userPosition) {
							int score = stats.getScore(player);
							if (allZeroScore && score > 0) {
								allZeroScore = false;
							}
							if (score > highestScore) {
								highestScore = score;
							}
						}
					}
					setHighRecord(LARGEST_VICTORY, userScore - highestScore);
					if (allZeroScore) {
						incrementRecord(WINS_BY_SWEEPS);
					}
				}
			} else {
				// The loss margin is measured from the highest score of all players to the user's
				// score.
				setHighRecord(BIGGEST_LOSS, stats.getHighestScore() - userScore);
				if (userScore == 0) {
					// A loss by sweep needs the user at zero and every other non-winning player at
					// zero; the winners' scores are not checked.
					boolean allZeroScore = true;
					for (byte player = 0; player < 4; player++) {
						if (player != userPosition) {
							if (!stats.isAWinner(player)) {
								int score = stats.getScore(player);
								if (score > 0) {
									allZeroScore = false;
									break;
								}
							}
						}
					}
					if (allZeroScore) {
						incrementRecord(LOSSES_BY_SWEEPS);
					}
				}
			}
		}
	}

	@Override
	public void onHandEnd() {
		incrementRecord(HANDS_PLAYED);
	}
}
