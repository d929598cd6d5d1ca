package com.obvaren.spadesrun.stats;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obvaren.sourcandy.GameController;
import com.obvaren.sourcandy.utils.Logger;
import com.obvaren.sourcandy.utils.SourMap;
import com.obvaren.sourcandy.utils.StatisticalAdapter;
import com.obvaren.spadesrun.Bid;
import com.obvaren.spadesrun.PointsGame;
import com.obvaren.spadesrun.SpadesGame;
import com.obvaren.spadesrun.listener.OnBidListener;
import com.obvaren.spadesrun.settings.PointsSettings;
import com.obvaren.spadesrun.settings.Settings;

public class PointsStatsController extends StatsController implements OnBidListener
{
	public static final byte BAG_LIMIT_REACHED = 3,
							 SET_LIMIT_REACHED = 2;
	public static final String GAMES_PLAYED="com.obvaren.spadesrun.pointsstatistics.gamesplayed",
							   WINS="com.obvaren.spadesrun.pointsstatistics.wins",
								TIES="com.obvaren.spadesrun.pointsstatistics.ties";
	/** Static string for the number of hands won. */
	private static final String HANDS_WON="com.obvaren.spadesrun.pointsstatistics.hands_won";
	/** Static string for the number of hands played. */
	private static final String HANDS_PLAYED="com.obvaren.spadesrun.pointsstatistics.hands_played";
	private static final String TAG = "PointsStatsController",
			LARGEST_VICTORY="com.obvaren.spadesrun.pointsstatistics.largest_victory",
			BIGGEST_LOSS="com.obvaren.spadesrun.pointsstatistics.biggest_loss",
			TEN_HANDED="com.obvaren.spadesrun.pointsstatistics.ten_handed",
			TEN_HANDS="com.obvaren.spadesrun.pointsstatistics.ten_hands",
			PREF_SET_COUNT = "com.obvaren.spades.pointsstats.setcount",
			PREF_BAGS = "com.obvaren.spades.pointsstats.bags",
			PREF_BIDS = "com.obvaren.spadesrun.books.books";
	private final byte[] setCount;
	private final byte[][] bags;
	private final Bid[][] bids;
	private final PointsGame game;

	/**
	 * Creates the statistics for a points game, restoring the bags, bids and set counts from
	 * <savedInstance> when it is given.
	 */
	public PointsStatsController(@NonNull PointsSettings settings, @NonNull
			PointsGame game, @Nullable SourMap savedInstance)
	{
		super(settings, game, savedInstance, GAMES_PLAYED, TEN_HANDED, TEN_HANDS, HANDS_PLAYED,
				HANDS_WON, WINS, TIES, LARGEST_VICTORY, BIGGEST_LOSS);
		// Each hand has one row, so getHandIndex() must stay below getHandLimit().
		bags=new byte[settings.getHandLimit()][settings.getTeamCount()];
		// There are always 4 seats, whatever the team count.
		bids = new Bid[settings.getHandLimit()][4];
		this.game=game;
		game.addOnBidListener(this);
		if(savedInstance == null)
		{
			setCount=new byte[settings.getTeamCount()];
		}
		else
		{
			setCount=savedInstance.getByteArray(PREF_SET_COUNT);
			// This restores hands 0 through getHandIndex() inclusive, the same range onSave
			// writes. A bid array that is missing or not 3 bytes long leaves that seat's bid null.
			for(byte i=0; i < this.getHandIndex() + 1; i ++)
			{
				bags[i] = savedInstance.getByteArray(PREF_BAGS + i);
				for(byte x=0; x < 4; x ++)
				{
					byte[] bid = savedInstance.getByteArray(PREF_BIDS + i + "_" + x);
					if(bid != null && bid.length == 3)
					{
						bids[i][x] = new Bid(bid);
					}
				}
			}
		}
	}

	/**
	 * Creates a new statistical adapter associated with this class gameType pulling from the default
	 * shared preferences.
	 */
	@NonNull
	public static StatisticalAdapter getAdapter(Context context)
	{
		return new StatisticalAdapter(PreferenceManager.getDefaultSharedPreferences
				(context), GAMES_PLAYED, TEN_HANDED, TEN_HANDS, HANDS_PLAYED, HANDS_WON, WINS, TIES,
				LARGEST_VICTORY, BIGGEST_LOSS);
	}

	/**
	 * Adds the given number of bags to the given team at this hand.
	 */
	private void addBag(byte team, int bags)
	{
		// Bags are stored per hand and team as a byte, so a running value above 127 wraps around.
		this.bags[this.getHandIndex()][team] += bags;
	}

	/**
	 * @see StatsController#addHandVictory(byte)
	 */
	@Override
	void addHandVictory(byte team)
	{
		final Settings settings = this.game.getSettings();
		final int userPosition = this.game.getUserPosition();
		if(settings.isTeamsOn)
		{
			if(team == this.game.getTeam(userPosition))
			{
				this.incrementRecord(HANDS_WON);
			}
		}
		else
		{
			if(team == userPosition)
			{
				this.incrementRecord(HANDS_WON);
			}
		}
	}

	/**
	 * Adds <num> to the <player>'s score and extra score.
	 */
	private void addScoreAndExtra(byte player, int num)
	{
		this.addScore(player, num);
		this.addExtras(player, num);
	}

	/**
	 * Adds one to the count of the given team's sets. If this makes their count a multiple of the set
	 * limit, then this increments their set penalty.
	 * @param team : byte team index
	 * @param bid : byte number of books bid by the team
	 * @param settings : PointsSettings from which to pull the set penalty
	 */
	private void addSet(byte team, int bid, @NonNull PointsSettings settings)
	{
		this.setCount[team] ++;
		// The penalty is charged only when the count hits an exact multiple of setLimit. A
		// setLimit of 0 would throw ArithmeticException here.
		if(this.setCount[team] % settings.setLimit == 0)
		{
			this.addScoreAndExtra(team, settings.getSetPenalty(bid));
		}
	}

	/**
	 * Using <team> and the game's settings, adds to their ten handed or ten hand count.
	 */
	@Override
	void addTenHand(byte team)
	{
		final Settings settings = this.game.getSettings();
		final int userPosition = this.game.getUserPosition();
		if(settings.isTeamsOn)
		{
			if(team == this.game.getTeam(userPosition))
			{
				this.incrementRecord(TEN_HANDS);
			}
			else
			{
				this.incrementRecord(TEN_HANDED);
			}
		}
		else if(team == userPosition)
		{
			this.incrementRecord(TEN_HANDS);
		}
		else
		{
			this.incrementRecord(TEN_HANDED);
		}
	}

	/**
	 * Calculates the score that the team would get if they count or didn't count the score they
	 * started with.
	 * @param team : team index whose score is being estimated
	 * @param books : book number to build the estimate on
	 * @param currentScoreCounted : boolean whether or not to include current score in the total
	 * @return int score that the team will/would have
	 */
	@Override
	public int buildScore(byte team, byte books, boolean currentScoreCounted)
	{
		final PointsSettings settings = (PointsSettings) this.game.getSettings();
		//Calculation start values:
		int score = (currentScoreCounted ? this.getScore(team) : 0);
		if(!this.game.isAcceptingBids())
		{
			//if bids aren't active, every book is worth 10 points (20 under the ten hand rule)
			score += ((settings.isTenHandRuleOn && books > 9) ? books * 20 : books * 10);
		}
		else
		{
			//if bidding is active, then let's try these inputs:
			final byte bid = this.getTeamBid(team);
			//calculate initial score
			int points = (books >= bid ? ((bid >= 10 && settings.isTenHandRuleOn) ? bid * 20 : bid * 10) : 0);
			//calculate how many books are still missing from the bid
			final int setted = books > bid ? 0 : bid - books;
			//calculate # of books left
			final byte booksPlayed = this.game.getBooksPlayed();
			// A hand has 13 books, and the current book counts as finished once all 4 of its cards
			// are down. For example, 5 books played plus a full current book leaves 7.
			final int booksLeft = 13 - (booksPlayed + ( this.getBook().getCardsPlayed() ==
															   4 ? 1 : 0));
			Logger.d(TAG, "books left: " + booksLeft);
			final int newBags = (books > bid ? books - bid : 0);
			// The team counts as set once more books are still missing from the bid than remain in
			// the hand.
			final int justSet = (setted > booksLeft ? 1 : 0);
			// Taking the modulo keeps only the progress toward the next limit, so earlier
			// penalties are not counted twice.
			final int bags = this.getBags(team) % settings.bagLimit + newBags;
			final int sets = this.getSets(team) % settings.setLimit + justSet;
			score += (settings.bagScoring * newBags);
			if(justSet == 0) {score += points;}
			if(settings.setPenalty != 0 && sets >= settings.setLimit)
			{
				if(settings.setPenalty == Settings.LOSS) {return 0;}
				score += settings.getSetPenalty(bid);
			}
			if(settings.bagPenalty != 0 && bags >= settings.bagLimit)
			{
				if(settings.bagPenalty == Settings.LOSS)
				{
					score = 0;
				}
				else
				{
					score += settings.getBagPenalty(bid);
				}
			}
		}
		return score;
	}

	/**
	 * Updates all the general statistics once the hand ends.
	 */
	@Override
	public void endHand(@NonNull SpadesGame game)
	{
		final boolean tenHandRule = game.getSettings().isTenHandRuleOn;
		final PointsSettings settings = (PointsSettings) game.getSettings();
		for(byte team = 0; team < settings.getTeamCount(); team++)
		{
			final byte books;
			if(settings.isTeamsOn)
			{
				books = this.getTeamBooks(team);
			}
			else
			{
				books = this.getBooks(team);
			}
			byte bid;
			int extraPoints, unitPoints;
			if(((PointsGame)game).isAcceptingBids())
			{
				if(settings.isTeamsOn)
				{
					bid = this.getTeamBid(team);
					for(byte i = 0; i < 2; i++)
					{
						// In team play the partners sit opposite each other, so team t holds seats
						// t and t+2. getTeamBid relies on the same pairing.
						final byte player = (byte) (team + (i * 2));
						final Bid playerBid = this.getBid(player);
						if(playerBid == null)
						{
							throw new IllegalStateException("Internal error: ended a waged hand " +
									"without a player bidding");
						}
						if(Bid.IsNil(playerBid))
						{
							//add nil points for <i>
							unitPoints = settings.pointsForNil *
									(Bid.IsBlindNil(playerBid) ? 2 : 1);
							// A nil bid earns unitPoints only if the player took no books, and
							// loses the same amount otherwise. A blind nil doubles it, so
							// pointsForNil 50 gives ±100.
							extraPoints = (this.getBooks(player) > 0 ? -1 : 1) * unitPoints;
							this.addScoreAndExtra(team, extraPoints);
						}
					}
				}
				else
				{
					final Bid playerBid = this.getBid(team);
					if(playerBid == null)
					{
						throw new IllegalStateException("Internal error: ended a waged hand " +
								"without a player bidding");
					}
					bid = playerBid.books;
					if(Bid.IsNil(playerBid))
					{
						//add nil points
						unitPoints = settings.pointsForNil * (Bid.IsBlindNil(playerBid) ? 2 : 1);
						extraPoints = (books > 0 ? -1 : 1) * unitPoints;
						this.addScoreAndExtra(team, extraPoints);
					}
				}
			}
			else
			{
				// Without bidding, each book is worth 10, doubled above 9 books under the ten hand
				// rule. The continue skips sets, bags and bid points.
				extraPoints = books * 10;
				if(tenHandRule && books > 9)
				{
					this.addScore(team, extraPoints * 2);
					// The score gets the doubled amount, while extras get only the base amount.
					this.addExtras(team, extraPoints);
				}
				else
				{
					this.addScore(team, extraPoints);
				}
				continue;
			}
			//Add to sets.
			if(books < bid)
			{
				// Sets are counted only when the bid is missed, so exactly meeting the bid adds
				// neither a set nor bags.
				this.addSet(team, bid, settings);
			}
			//Add to bags, and if the lost book count crosses a multiple of the max, add a penalty.
			if(books > bid)
			{
				final int bagTotal= this.getBags(team);
				final int newBags=books-bid;
				// Measured before addBag runs, so it counts the bags still needed to reach the
				// next multiple of bagLimit. For example, with bagLimit 10 and 7 earlier bags, it
				// is 3.
				final int bagsTilBagPenalty=settings.bagLimit - (bagTotal % settings.bagLimit);
				this.addBag(team, newBags);
				this.addScoreAndExtra(team, newBags*settings.bagScoring);
				//if the number of bags crossed (>=) the multiple tilbagpenalty for the first time
				if(newBags >= bagsTilBagPenalty)
				{
					if(newBags >= settings.bagLimit)
					{
						// The division is integer division, so one penalty is charged for each
						// multiple of bagLimit crossed by the earlier bags and this hand's. For
						// example, 4 earlier and 6 new bags with a bagLimit of 5 give 2 penalties.
						final int penalty = ((int) Math.floor((bagTotal % settings.bagLimit + newBags) /
								settings.bagLimit)) * settings.getBagPenalty(bid);
						this.addScoreAndExtra(team, penalty);//penalty for each one
					}
					else
					{
						//Reached the multiple and will never again reach higher multiple,
						//so add penalty once
						this.addScoreAndExtra(team, settings.getBagPenalty(bid));
					}
				}
			}
			//Add the points for making the bid.
			if(books >= bid)
			{
				final int score = (bid * 10);
				if(tenHandRule && bid > 9)//ten hand rule doubles the score
				{
					this.addTenHand(team);
					this.addScore(team, score * 2);
					this.addExtras(team, score);
				}
				else
				{
					this.addScore(team, score);
				}
			}
		}
	}

	public int getBags(byte team)
	{
		// Starting at -1 and pre-incrementing sums hands 0 through getHandIndex() inclusive. The
		// do-while always reads hand 0, even when no hand has started.
		int result = 0, index = -1;
		do
		{
			result += this.bags[++index][team];
		}
		while(index < this.getHandIndex());
		return result;
	}

	public int getBags(byte team, byte hand)
	{
		return this.bags[hand][team];
	}

	@Nullable
	public Bid getBid(byte player)
	{
		return this.getBid(player, this.getHandIndex());
	}

	@Nullable
	public Bid getBid(byte player, byte hand)
	{
		// A negative hand index means no hand has begun yet, so there is no bid to return.
		return hand < 0 ? null : bids[hand][player];
	}

	public byte getSets(byte team)
	{
		return this.setCount[team];
	}

	public byte getTeamBid(byte team)
	{
		return this.getTeamBid(team, this.getHandIndex());
	}

	public byte getTeamBid(byte team, byte hand)
	{
		// Without teams the index is a seat, which has no partner.
		final Bid p1 = this.getBid(team, hand), p2 = this.game.getSettings().isTeamsOn ? this.getBid ((byte) (team + 2), hand) : null;
		// A seat that has not bid counts as 0 books toward the team bid.
		final byte b1 = p1 == null ? 0 : p1.books, b2 = p2 == null ? 0 : p2.books;
		return (byte) (b1 + b2);
	}

	@Override
	public void onBid(byte player, Bid bid)
	{
		// The bid is stored in the current hand's row, so a reset bid overwrites the earlier one
		// in the same slot.
		this.bids[this.getHandIndex()][player] = bid;
	}

	@Override
	public void onBidReset(byte player, Bid bid)
	{
		this.onBid(player, bid);
	}

	public static void addGamePlayed(@NonNull StatisticalAdapter statisticalAdapter)
	{
		statisticalAdapter.incrementRecord(GAMES_PLAYED);
	}

	@Override
	public void destroy(@NonNull GameController game)
	{
		super.destroy(game);
		((PointsGame) game).removeOnBidListener(this);
	}

	/**
	 * Called once the game reaches the "ended" state.
	 */
	@Override
	public void onEnd()
	{
		PointsSettings settings = (PointsSettings) game.getSettings();
		PointsStatsController stats = (PointsStatsController) game.getStats();
		final byte myPosition = (byte) game.getUserPosition(), myTeam = game.getTeam(myPosition);
		addGamePlayed(this);

		if (settings.isTeamsOn) {
			final int myScore = stats.getScore(myTeam),
					opScore = stats.getScore(game.getTeam(myPosition + 1));
			if (stats.isAWinner(myTeam)) //I won.
			{
				if (stats.isTied())//we tied
				{
					this.incrementRecord(TIES);
				} else//I won
				{
					this.incrementRecord(WINS);
					this.setHighRecord(LARGEST_VICTORY, myScore - opScore);
				}
			} else//They won
			{
				this.setHighRecord(BIGGEST_LOSS, opScore - myScore);
			}
		} else {
			final int myScore = stats.getScore(myPosition);
			if (stats.isAWinner(myPosition)) //I won.
			{
				if (stats.isTied())//we tied
				{
					this.incrementRecord(TIES);
				} else//I won
				{
					this.incrementRecord(WINS);
					this.setHighRecord(LARGEST_VICTORY, myScore - stats.getHighestScore(myPosition));
				}
			} else
			{
				this.setHighRecord(BIGGEST_LOSS, stats.getHighestScore() - myScore);
			}
		}
	}

	/**
	 * Called whenever any hand ends. Increments the number of hands played.
	 */
	@Override
	public void onHandEnd()
	{
		this.incrementRecord(HANDS_PLAYED);
	}

	@Override
	public void onSave(SourMap editor)
	{
		super.onSave(editor);
		editor.put(PREF_SET_COUNT, this.setCount);
		for(byte i = 0; i < this.getHandIndex() + 1; i ++)
		{
			editor.put(PREF_BAGS + i, this.bags[i]);
			// A hand's bids are written only if the starting player has bid. Otherwise none of
			// that hand's bids are saved, and on restore they stay null.
			if(this.bids[i][this.getStartTurn()] != null)
			{
				for(byte x = 0; x < 4; x++)
				{
					final Bid bid = this.bids[i][x];
					if(bid != null)
					{
						editor.put(PREF_BIDS + i + "_" + x, bid.toArray());
					}
				}
			}
		}
	}

	@Override
	public boolean reset(@NonNull Settings settings)
	{
		if(super.reset(settings))
		{
			byte x, y;
			// The arrays are cleared in place, so their sizes stay those of the settings given at
			// construction.
			for(x = 0; x < this.setCount.length; x++)
			{
				this.setCount[x] = 0;
			}
			for(x = 0; x < this.bids.length; x++)
			{
				for(y = 0; y < this.bids[x].length; y++)
				{
					this.bids[x][y] = null;
				}
			}
			for(x = 0; x < this.bags.length; x++)
			{
				for(y = 0; y < this.bags[x].length; y++)
				{
					this.bags[x][y] = 0;
				}
			}
			return true;
		}
		return false;
	}
}
