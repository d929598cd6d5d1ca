/*
 * Keeps the state of one spades game: per-hand books won by each seat, points and extras per team,
 * the book being played, whose turn it is, and the final winners. It registers with the game for
 * hand start, play, hand end, save and end, and stores records through the inherited preference
 * adapter. onHandStart must run before a hand's books and scores are written, since every per-hand
 * array is indexed by handIndex, which starts at -1. Subclasses supply the scoring through endHand
 * and buildScore and keep their own records.
 */
package com.obvaren.spadesrun.stats;

import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.obvaren.sourcandy.GameController;
import com.obvaren.sourcandy.OnEndListener;
import com.obvaren.sourcandy.OnSaveListener;
import com.obvaren.sourcandy.utils.Logger;
import com.obvaren.sourcandy.utils.SourMap;
import com.obvaren.sourcandy.utils.StatisticalAdapter;
import com.obvaren.spadesrun.Book;
import com.obvaren.spadesrun.Card;
import com.obvaren.spadesrun.SpadesGame;
import com.obvaren.spadesrun.listener.OnHandEndListener;
import com.obvaren.spadesrun.listener.OnHandStartListener;
import com.obvaren.spadesrun.listener.OnPlayListener;
import com.obvaren.spadesrun.settings.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public abstract class StatsController extends StatisticalAdapter implements OnEndListener, OnHandEndListener, OnPlayListener, OnSaveListener, OnHandStartListener {
	/**
	 * Codes for why a game ended, stored by setWinners in gameResults.
	 */
	public static final byte WINNING_SCORE = 0;

	public static final byte HAND_LIMIT_REACHED = 1;

	public static final boolean IS = true;
	public static final boolean NOT = false;
	private static final String TAG = "StatsController";
	private static final String PREF_SPADES_BROKEN = "com.obvaren.spadesrun.stats.spadesbroken";
	private static final String PREF_BOOKS = "com.obvaren.spadesrun.stats.books";
	private static final String PREF_BOOK_INDEX = "com.obvaren.spadesrun.stats.bookindex";
	private static final String PREF_HAND_INDEX = "com.obvaren.spadesrun.stats.handindex";
	private static final String PREF_START_TURN = "com.obvaren.spadesrun.stats.startturn";
	private static final String PREF_TURN = "com.obvaren.spadesrun.stats.turn";
	private static final String PREF_SCORES = "com.obvaren.spadesrun.stats.scores";
	private static final String PREF_EXTRAS = "com.obvaren.spadesrun.stats.extras";
	/**
	 * Arrays are sized once from the hand limit at construction: 13 books per hand, one column per
	 * team for points and extras, and 4 seats for books won.
	 */
	private final Book[][] bookList;
	private final short[][] extras;
	private final short[][] scores;
	private final byte[][] books;
	private final List<Byte> winners;
	private boolean isTie;
	private boolean isWinnersSet;
	/**
	 * -1 until the first hand starts; the first onHandStart moves it to 0.
	 */
	private Byte handIndex;
	private byte startTurn;
	private boolean isSpadesBroken;
	private byte bookIndex;
	private byte turn;
	private byte gameResults;

	/**
	 * The keys are handed to the parent adapter as the records a subclass may update.
	 */
	StatsController(@NonNull Settings settings, @NonNull SpadesGame game, SourMap savedInstance, String... keys) {
		super(PreferenceManager.getDefaultSharedPreferences(game), keys);
		int handLimit = settings.getHandLimit();
		int teamCount = settings.getTeamCount();
		bookList = new Book[handLimit][13];
		extras = new short[handLimit][teamCount];
		scores = new short[handLimit][teamCount];
		books = new byte[handLimit][4];
		winners = new ArrayList<Byte>(teamCount);
		// A new game picks a random first dealer; a saved one restores indices, turn and every
		// hand's arrays, replacing the empty ones allocated above.
		if (savedInstance == null) {
			handIndex = -1;
			startTurn = getInitialStartTurn();
		} else {
			isSpadesBroken = savedInstance.getBoolean(PREF_SPADES_BROKEN, false);
			bookIndex = savedInstance.getByte(PREF_BOOK_INDEX, (byte) 0);
			handIndex = savedInstance.getByte(PREF_HAND_INDEX, (byte) -1);
			startTurn = savedInstance.getByte(PREF_START_TURN, getInitialStartTurn());
			turn = savedInstance.getByte(PREF_TURN, startTurn);
			for (byte x = 0; x < handLimit; x++) {
				books[x] = savedInstance.getByteArray(PREF_BOOKS + x);
				scores[x] = savedInstance.getShortArray(PREF_SCORES + x);
				extras[x] = savedInstance.getShortArray(PREF_EXTRAS + x);
			}
			// The book in progress is rebuilt only once a hand has begun and fewer than 13 books
			// are done.
			if (handIndex > -1 && bookIndex < 13) {
				bookList[handIndex][bookIndex] = new Book(turn, savedInstance, game);
			}
		}
		// Listeners are added here and removed in destroy, so each controller must be destroyed
		// before it is dropped.
		game.addOnHandEndListener(this);
		game.addOnEndListener(this);
		game.addOnSaveListener(this);
		game.addOnHandStartListener(this, 0);
		game.addOnPlayListener(this);
	}

	abstract void addHandVictory(byte team);

	abstract void addTenHand(byte team);

	final void addExtras(byte team, int extra) {
		extras[handIndex][team] += extra;
	}

	final void addScore(byte team, int score) {
		scores[handIndex][team] += score;
	}

	public abstract int buildScore(byte team, byte books, boolean isCurrentScoreCounted);

	/**
	 * Credits the current book to a player and moves on, so newBook must follow before the next
	 * card is added.
	 */
	public final void book(byte player) {
		books[handIndex][player]++;
		bookIndex++;
	}

	public final void breakSpades() {
		isSpadesBroken = IS;
	}

	@NonNull
	public final Book getBook() {
		return bookList[handIndex][bookIndex];
	}

	public final byte getBookIndex() {
		return bookIndex;
	}

	public final byte getBooks(byte player) {
		return getBooks(player, handIndex);
	}

	public final byte getBooks(byte player, byte hand) {
		return books[hand][player];
	}

	public final int getExtras(byte team, byte hand) {
		return extras[hand][team];
	}

	public final byte getGameResult() {
		return gameResults;
	}

	public final byte getHandIndex() {
		return handIndex;
	}

	public final int getHighestScore() {
		return getHighestScore((byte) -1);

	}

	/**
	 * Never returns below 0; passing -1, as the overload does, skips no team.
	 */
	public final int getHighestScore(byte skipTeam) {
		int highestScore = 0;
		for (byte x = 0; x < scores[0].length; x++) {
			if (skipTeam != x) {
				int score = getScore(x);
				if (score > highestScore) {
					highestScore = score;
				}
			}
		}
		return highestScore;
	}

	/**
	 * Creates the game's shared Random on first use and returns a seat from 0 to 3.
	 */
	private byte getInitialStartTurn() {
		if (SpadesGame.random == null) {
			SpadesGame.random = new Random();
		}
		return (byte) SpadesGame.random.nextInt(4);
	}

	/**
	 * Sums the team's points from hand 0 through handIndex; the loop runs at least once, so hand 0
	 * is always read. Example: 1 then 2 points with handIndex 1 gives 3.
	 */
	public final int getScore(byte team) {
		int score = 0;
		int hand = -1;
		do {
			score += scores[++hand][team];
		} while (hand < handIndex);
		return score;
	}

	public final int getScore(byte team, byte hand) {
		return scores[hand][team];
	}

	public final byte getStartTurn() {
		return startTurn;
	}

	public final byte getTeamBooks(byte team) {
		return getTeamBooks(team, handIndex);
	}

	/**
	 * Team 0 is seats 0 and 2, team 1 is seats 1 and 3.
	 */
	public final byte getTeamBooks(byte team, byte hand) {
		return (byte) (books[hand][team] + books[hand][team + 2]);
	}

	public final byte getTurn() {
		return turn;
	}

	/**
	 * Valid only after setWinners; throws when more than one team won.
	 */
	public final byte getWinner() {
		if (isTie) {
			throw new IllegalStateException("Attempted to get One winner when there is a tie");
		}
		return winners.get(0);
	}

	public final int getWinnersCount() {
		return winners.size();
	}

	@NonNull
	public final byte[] getWinningTeams() {
		byte[] winners = new byte[this.winners.size()];
		for (byte x = 0; x < winners.length; x++) {
			winners[x] = this.winners.get(x);
		}
		return winners;
	}

	public final boolean isAWinner(byte position) {
		return winners.contains(position);
	}

	public final boolean isSpadesBroken() {
		return isSpadesBroken;
	}

	public final boolean isTied() {
		return isTie;
	}

	public final void newBook() {
		bookList[handIndex][bookIndex] = new Book(turn);
	}

	/**
	 * Rotates the first player one seat, 3 wrapping to 0, and resets the turn to that seat.
	 */
	public final void nextStartTurn() {
		startTurn = (byte) (++startTurn % 4);
		turn = startTurn;
	}

	/**
	 * Opens the next hand: clears the book count and broken-spades flag, passes the lead on and
	 * creates its first book.
	 */
	@Override
	public void onHandStart() {
		Byte handIndex = this.handIndex;
		this.handIndex = (byte) (handIndex + 1);
		bookIndex = 0;
		isSpadesBroken = false;
		nextStartTurn();
		newBook();
	}

	/**
	 * The turn moves on before the card is added; the card keeps the seat passed in.
	 */
	@Override
	public void onPlay(@NonNull Card card, byte position) {
		turn = (byte) (++turn % 4);
		bookList[handIndex][bookIndex].add(card, position);
	}

	/**
	 * Writes one entry per hand with the hand number appended to the key, matching how the
	 * constructor reads them back.
	 */
	@Override
	public void onSave(SourMap editor) {
		int handCount = books.length;
		editor.put(PREF_SPADES_BROKEN, isSpadesBroken);
		editor.put(PREF_START_TURN, startTurn);
		editor.put(PREF_TURN, turn);
		editor.put(PREF_HAND_INDEX, handIndex);
		editor.put(PREF_BOOK_INDEX, bookIndex);
		for (byte x = 0; x < handCount; x++) {
			editor.put(PREF_BOOKS + x, books[x]);
			editor.put(PREF_SCORES + x, scores[x]);
			editor.put(PREF_EXTRAS + x, extras[x]);
		}

		// The current book is saved only while both indices fall within the book table.
		if (bookIndex < bookList[0].length) {
			if (bookIndex > -1) {
				if (handIndex > -1) {
					if (handIndex < bookList.length) {
						bookList[handIndex][bookIndex].onSave(editor);
					}
				}
			}
		}
	}

	/**
	 * Reuses the arrays for a new game, so it succeeds only if the new hand limit and team count
	 * fit the sizes allocated at construction; otherwise nothing is changed and false is returned.
	 */
	public boolean reset(@NonNull Settings settings) {
		boolean result = false;
		if (settings.getHandLimit() <= scores.length && settings.getTeamCount() <= scores[0].length) {

			isTie = false;
			isWinnersSet = false;
			isSpadesBroken = false;
			startTurn = getInitialStartTurn();
			turn = startTurn;
			bookIndex = 0;
			handIndex = -1;
			gameResults = 0;
			winners.clear();

			for (byte x = 0; x < bookList.length; x++) {
				for (byte y = 0; y < bookList[x].length; y++) {
					bookList[x][y] = null;
				}
			}

			for (byte x = 0; x < scores.length; x++) {
				for (byte y = 0; y < scores[x].length; y++) {
					scores[x][y] = 0;
				}
			}

			for (byte x = 0; x < extras.length; x++) {
				for (byte y = 0; y < extras[x].length; y++) {
					extras[x][y] = 0;
				}
			}

			for (byte x = 0; x < books.length; x++) {
				for (byte y = 0; y < books[x].length; y++) {
					books[x][y] = 0;
				}
			}

			result = true;
		} else {
			Logger.d(TAG, "Failed to reset StatsController");
		}
		return result;
	}

	public final void setStartTurn(byte startTurn) {
		this.startTurn = startTurn;
	}

	public final void setTurn(byte turn) {
		this.turn = turn;
	}

	@Override
	public final boolean onDestroy(@NonNull GameController game) {
		return false;
	}

	/**
	 * Takes the game as a SpadesGame, so another controller type fails the cast.
	 */
	public void destroy(@NonNull GameController game) {
		SpadesGame spadesGame = (SpadesGame) game;
		spadesGame.removeOnEndListener(this);
		spadesGame.removeOnHandEndListener(this);
		spadesGame.removeOnPlayListener(this);
		spadesGame.removeOnSaveListener(this);
		spadesGame.removeOnHandStartListener(this);
		spadesGame.removeOnDestroyListener(this);
	}

	/**
	 * Winners can be set only once per game; more than one team marks a tie, and an empty list is
	 * refused.
	 */
	public final void setWinners(@NonNull List<Byte> teams, byte results) {
		if (isWinnersSet) {
			throw new IllegalStateException("Cannot not modify winners");
		}
		if (teams.isEmpty()) {
			throw new IllegalStateException("A winner must be declared");
		}
		if (teams.size() > 1) {
			isTie = IS;
		}
		winners.addAll(teams);
		gameResults = results;
		isWinnersSet = IS;
	}

	public abstract void endHand(@NonNull SpadesGame game);

}
