/*
 * Implements a computer player for a points-scored Spades game: it estimates tricks to form a bid,
 * decides on blind nil, chooses cards to give and pass, and picks lead, follow and cut plays.
 * setTricks rebuilds the shared TrickCounter from the hand, countTricks marks each trick as a book
 * or a possible one according to the aggression level, and getBid raises some possibles and totals
 * the books. While bids are accepted and is(ROOKIE) is false, the play methods first try the
 * nil-specific helpers for this player, a partner or an opponent for whom isBidAndBookNil holds,
 * and fall back to the superclass. The card received through onCardPass is kept in cardsPassed,
 * cleared by onHandStart, and both it and the tricks are written by onSave and read back in the
 * constructor. With is(PRO), onHandStart and onBook retune aggression from bag, set and losing
 * concerns.
 */
package com.obvaren.spadesrun.ai;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obvaren.sourcandy.GameController;
import com.obvaren.sourcandy.utils.Logger;
import com.obvaren.sourcandy.utils.SourMap;
import com.obvaren.spadesrun.Bid;
import com.obvaren.spadesrun.Book;
import com.obvaren.spadesrun.Card;
import com.obvaren.spadesrun.Hand;
import com.obvaren.spadesrun.Player;
import com.obvaren.spadesrun.PointsGame;
import com.obvaren.spadesrun.SpadesGame;
import com.obvaren.spadesrun.SpadesHand;
import com.obvaren.spadesrun.listener.OnCardPassListener;
import com.obvaren.spadesrun.settings.PointsSettings;
import com.obvaren.spadesrun.stats.PointsStatsController;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PointsAI extends AI implements OnCardPassListener {
    /**
     * SourMap key suffixes; each key is prefixed with the player position, so several AIs can save
     * into one map without collisions.
     */
    private static final String 
            PREF_TRICKS_COUNT = "com.obvaren.spadesrun.ai.PointsAI.tricks_count",
            PREF_CARDS_PASSED = "com.obvaren.spadesrun.ai.PointsAI.cardsPassed", 
            PREF_TRICK = "com.obvaren.spadesrun.ai.PointsAI.trick",
            TAG = "PointsAI";

    private boolean 
            isBagPursuitOn,
            isBooksPursuitOff,
            isNilPursuitOff;
    @NonNull
    private final PointsGame game;
    @NonNull
    private final TrickCounter tricks;
    /**
     * One slot per remembered received card, each holding {suit, value}; a suit of -1 marks an
     * empty slot, and with one row only the first card received in a hand is kept.
     */
    @NonNull
    private final byte[][] cardsPassed;

    /**
     * Registers this AI as a pass listener, so onDestroy must remove it again; state comes from
     * savedInstance when given, otherwise the passed-card slots start empty.
     */
    public PointsAI(@NonNull final PointsGame game, @NonNull final Player player, @NonNull final SpadesHand hand,
                    final SourMap savedInstance) {
        super(game, player, hand, savedInstance);
        this.game = game;

        game.addOnCardPassListener(this);
        tricks = new TrickCounter();
        cardsPassed = new byte[1][2];

        // The position prefix turns keys into strings like the position digit followed by the
        // suffix, since byte plus String concatenates.
        if (savedInstance != null) {
            final byte p = player.position;
            // A missing count reads as 0, so no tricks are restored and the TrickCounter starts
            // empty.
            final byte size = savedInstance.getByte(p + PREF_TRICKS_COUNT, (byte) 0);

            // Trick keys are numbered 0 to size-1, matching the order onSave writes them.
            for (byte x = 0; x < size; x++) {
                tricks.add(new Trick(savedInstance.getByteArray(p + PREF_TRICK + x)));
            }

            for (byte x = 0; x < cardsPassed.length; x++) {
                cardsPassed[x] = savedInstance.getByteArray(p + PREF_CARDS_PASSED + x);
            }
        }
        else {
            // -1 marks a slot as unused; onCardPass fills the first such slot and the nil-play
            // methods skip it.
            for (final byte[] bytes : cardsPassed) {
                bytes[0] = -1;
                bytes[1] = -1;
            }
        }
    }

    /**
     * Unregisters the listener added in the constructor so the game stops calling onCardPass on a
     * destroyed AI.
     */
    @Override
    public boolean onDestroy(@NonNull final GameController game) {
        ((PointsGame) game).removeOnCardPassListener(this);
        return super.onDestroy(game);
    }

    /**
     * Marks the tricks built by setTricks in two passes: off-suit tricks first, then spade tricks
     * limited by how many spades remain unspent. Strength and the aggression flags decide book,
     * possible or unmarked; getBid reads the resulting counts.
     */
    static void countTricks(final AI ai, final TrickCounter tricks) {
        final Player player = ai.player;
        Trick trick;
        byte x;

        // Book the off-suit tricks by their strength
        TrickCounter.printTricks(tricks, player.position, "After Build");
        // Off-suit table: STRONG or above is a book; MEDIUM is possible with is(CONSERVES), else a
        // book; WEAK is a book with is(AGGRESSIVE), possible with is(BALANCED); WEAKEST is
        // possible only with is(BALANCED); others stay unmarked.
        for (x = 0; x < tricks.size(); x++) {
            trick = tricks.get(x);
            if (!Trick.IsSpadeBook(trick)) {
                if (trick.strength >= Trick.STRONG) {
                    trick.setAsBook();
                }
                else if (trick.strength == Trick.MEDIUM) {
                    if (ai.is(CONSERVES))
                        trick.setAsPossible();
                    else
                        trick.setAsBook();
                }
                else if (trick.strength == Trick.WEAK) {
                    if (ai.is(AGGRESSIVE))
                        trick.setAsBook();
                    else if (ai.is(BALANCED))
                        trick.setAsPossible();
                }
                else if (trick.strength == Trick.WEAKEST) {
                    if (ai.is(BALANCED))
                        trick.setAsPossible();
                }
            }
        }

        TrickCounter.printTricks(tricks, player.position, "After Face Cards");
        // Suit 0 is spades throughout this class; spadesSize is the number of spades held.
        final byte spadesSize = (byte) ai.hand.size((byte) 0);
        byte spadesLeft;
        int overCount = 0;
        for (x = 0; x < tricks.size(); x++) {
            trick = tricks.get(x);
            // Queried anew on each trick rather than once before the loop; a negative value ends
            // the spade pass.
            spadesLeft = tricks.getSpadesLeft(spadesSize);
            Logger.d(TAG, "SpadesLeft " + spadesLeft);
            if (spadesLeft < 0)
                break;

            if (Trick.IsSpadeBook(trick)) {
                // A cut trick costs a single spade whatever its stored cost.
                int cost = Trick.IsCutTrick(trick) ? 1 : trick.cost;

                if (spadesLeft == 0) {
                    // With no spades left, is(ROOKIE) must hold and is(CONSERVES) must not. overCount then
                    // allows at most one extra cost-1 spade trick before the pass stops.
                    if (ai.is(CONSERVES) || !ai.is(ROOKIE) || overCount != 0) break;
                    // Only a cost-1 trick is marked here; it then meets the cost check below with
                    // spadesLeft 0, so it skips the standard marking. Example: is(ROOKIE),
                    // is(BALANCED), a WEAK cut trick at spadesLeft 0 becomes possible and
                    // overCount becomes 1, so the next spade trick breaks the loop.
                    if (cost == 1) {
                        overCount++;
                        if (trick.strength == Trick.WEAK) {
                            if (ai.is(AGGRESSIVE))
                                trick.setAsBook();
                            else if (ai.is(BALANCED))
                                trick.setAsPossible();
                        }
                        else if (trick.strength == Trick.WEAKEST) {
                            if (ai.is(AGGRESSIVE))
                                trick.setAsPossible();
                        }
                    }
                }

                // A trick that costs more spades than remain is skipped, but the loop goes on to
                // later tricks that may cost less.
                if (cost > spadesLeft) {
                    Logger.d(TAG, trick + String.format("Cost (%d) to much for a book: %d", cost, spadesLeft));
                    continue;
                }

                // Same table as the off-suit pass except WEAKEST, which becomes possible only with
                // is(AGGRESSIVE) rather than is(BALANCED).
                if (trick.strength >= Trick.STRONG) {
                    trick.setAsBook();
                }
                else if (trick.strength == Trick.MEDIUM) {
                    if (ai.is(CONSERVES))
                        trick.setAsPossible();
                    else
                        trick.setAsBook();
                }
                else if (trick.strength == Trick.WEAK) {
                    if (ai.is(AGGRESSIVE))
                        trick.setAsBook();
                    else if (ai.is(BALANCED))
                        trick.setAsPossible();
                }
                else if (trick.strength == Trick.WEAKEST) {
                    if (ai.is(AGGRESSIVE))
                        trick.setAsPossible();
                }
            }
        }

        TrickCounter.printTricks(tricks, player.position, "After Spades");
    }

    /**
     * Clears and rebuilds the trick list: cut tricks for short off suits, one trick per spade with
     * its spade cost, and one trick per high off-suit card. Strengths are small integers from -1
     * up to 4 and feed countTricks.
     */
    static void setTricks(final AI ai, final TrickCounter tricks) {
        Card card;
        int count, cardStrength, cost, topAmount;
        byte cardsHigher, size;
        tricks.clear();

        final boolean weHaveAce = ai.isAceHigh();

        // min is the off-suit length at or below which cut tricks are added. max is the length
        // above which face cards lose strength. Example: ace high and not is(PRO) gives max 5 and
        // min 3.
        final int max;
        final int min;
        // is(ROOKIE) takes precedence, then is(CONSERVES); the last branch covers every other
        // level.
        if (ai.is(ROOKIE)) {
            max = 4;
            min = 3;
        }
        else if (ai.is(CONSERVES)) {
            if (weHaveAce) max = 4;
            else max = 3;

            if (weHaveAce) min = 2;
            else min = 1;
        }
        else {
            if (weHaveAce && !ai.is(PRO))
                max = 5;
            else
                max = 4;

            if (weHaveAce && !ai.is(PRO))
                min = 3;
            else
                min = 2;
        }

        for (byte suit = 0; suit < 4; suit++) {
            size = (byte) ai.hand.size(suit);
            // Short off suits add one cut trick per length from the current size up to min.
            // Example: min 3 and a singleton adds tricks for x=1, 2, 3 with strengths 2, 1 and 0;
            // a void adds x=0 with strength 4 as well.
            if (suit != 0 && size <= min) {
                for (byte x = size; x <= min; x++) {
                    if (x == 0)
                        cardStrength = 4;
                    else
                        cardStrength = 3 - x;

                    tricks.add(new Trick((byte) cardStrength, x, suit));
                }
            }

            // The cut tricks above are still added for a void suit, but there are no cards to
            // scan.
            if (size == 0) continue;

            // Spades not yet spent on a trick, and how many have been accounted for
            int cardSize = size;
            int cardsCovered = 0;
            // cardSize counts spades not yet spent on a trick, and cardsCovered counts those
            // already spent, which lowers the cost of later spades.
            for (byte i = 0; i < size; i++) {
                card = ai.hand.getCardSafely(suit, i);
                if (suit == 0) {
                    // Once the spades are used up, the remaining spades add no trick.
                    if (cardSize == 0) {
                        continue;
                    }

                    // Cost is the spades needed to make this one a winner: the getCardsHigher
                    // count, less those already spent, plus the card itself. Example:
                    // getCardsHigher 1, nothing covered gives cost 2.
                    cost = (byte) ai.getCardsHigher(card, true) - cardsCovered + 1;
                    Logger.v(TAG, card + " Cost: " + cost);

                    // Holding more spades than the cost gives strength 4; exactly the cost gives
                    // 2. Example: 4 spades and cost 2 gives strength 4 and leaves cardSize 2.
                    if (cost <= cardSize) {
                        if (cost == cardSize)
                            cardStrength = 2;
                        else
                            cardStrength = 4;

                        cardSize -= cost;
                        cardsCovered += cost;
                    }
                    else if (cost - 1 == cardSize) {
                        cardStrength = 1;
                        cardSize -= cost;
                        cardsCovered += cost;
                    }
                    else {
                        // Too expensive: strength -1 is recorded but no spades are consumed.
                        cardStrength = -1;
                    }
                    tricks.add(new Trick((byte) cardStrength, (byte) cost, card));
                }
                else {
                    // Only off-suit cards within the absolute top min cards of their suit can make
                    // a trick.
                    if (!ai.isInAbsTopCards(card, min))
                        continue;

                    cardsHigher = (byte) ai.getCardsHigher(card, false);
                    // topAmount is how far the suit is longer than max, and count how far it is
                    // shorter than cardsHigher plus one; both lower the strength. Example: max 4,
                    // a 6-card suit, cardsHigher 0 gives topAmount 2 and strength 1.
                    topAmount = size > max ? size - max : 0;
                    // Example: a singleton with cardsHigher 1 gives count 1 and strength 3 - (1 +
                    // 0 + 1) = 1.
                    count = size < cardsHigher + 1 ? cardsHigher - size + 1 : 0;

                    if (count < 0)
                        Logger.v(TAG, "Under sized count is negative (Face)");
                    if (topAmount < 0)
                        Logger.v(TAG, "over sized count is negative (Face)");
                    cardStrength = 3 - (cardsHigher + topAmount + count);
                    tricks.add(new Trick((byte) cardStrength, cardsHigher, card));
                }
            }
        }
    }

    /**
     * Returns the bid already stored for this position, if any; otherwise it computes one from the
     * trick estimate and does not store it.
     */
    @NonNull
    public Bid getBid() {
        Logger.v(TAG, player.position + " is moderate " + is(CONSERVES));
        final PointsSettings settings = (PointsSettings) game.getSettings();
        final PointsStatsController stats = (PointsStatsController) game.getStats();
        Bid bid = stats.getBid(player.position);
        if (bid != null)
            return bid;

        {
            boolean isPartnerBidIn = false;
            int partnerBid = 0;
            // Spades are suit 0; noSpades decides the shortcut below.
            final boolean noSpades = hand.isEmpty((byte) 0);
            // No spades, with is(ROOKIE) true and is(CONSERVES) false, bids zero books without counting tricks.
            if (noSpades && !is(CONSERVES) && is(ROOKIE)) {
                bid = new Bid((byte) 0, (byte) 0, false);
            }
            else {

                // setTricks must run before countTricks, which only marks the tricks it finds.
                setTricks(this, tricks);
                countTricks(this, tricks);

                // The partner's bid is read only with teams on and only if the partner has already
                // bid; otherwise partnerBid stays 0.
                if (settings.isTeamsOn) {
                    final Bid partnerOb = stats.getBid(game.getPartner(player));
                    isPartnerBidIn = partnerOb != null;

                    if (isPartnerBidIn) {
                        partnerBid = partnerOb.books;
                    }
                }

                // Raises possible tricks to books. is(AGGRESSIVE) allows up to two raises, and only the
                // first is unconditional on sets. is(BALANCED) allows one raise, only when sets are a
                // concern. Bags limit both unless is(EXPERIENCED).
                if (!is(ROOKIE)) {
                    Trick trick;
                    byte raises = 0;

                    // Tricks are visited in list order, so the earliest possibles are the ones
                    // raised.
                    for (byte x = 0; x < tricks.size(); x++) {
                        trick = tricks.get(x);
                        if (!Trick.IsAPossible(trick))
                            continue;

                        if (is(AGGRESSIVE) && trick.strength >= 0 && raises < 2) {
                            if (is(EXPERIENCED) || !isBagsConcerning(raises + 1)) {
                                if (isSetsConcerning(false)) {
                                    trick.setAsBook();
                                    raises++;
                                }
                                else if (raises == 0) {
                                    trick.setAsBook();
                                    raises++;
                                }
                            }
                        }
                        else if (is(BALANCED) && raises == 0 && trick.strength >= 1) {
                            if (isSetsConcerning(true) && (is(EXPERIENCED) || !isBagsConcerning(raises + 1))) {
                                trick.setAsBook();
                                raises++;
                            }
                        }
                    }
                }

                // Books are the tricks marked as books after both passes and the raises.
                byte books = tricks.getBookCount();

                // When is(CONSERVES) holds, this path never bids zero books.
                if (is(CONSERVES) && books <= 0) {
                    Logger.v(TAG, "Avoid a nil books from a moderate player");
                    books = 1;
                }
                int teamBid = partnerBid + books;

                // With the board rule, the team bid is lifted to 4 using this player's bid.
                // Example: partner bid 1 and books 2 give teamBid 3, so books becomes 4 - 3 + 2 =
                // 3.
                if (settings.isBoardOn && settings.isTeamsOn && isPartnerBidIn && teamBid < 4) {
                    books = (byte) (4 - teamBid + books);
                }
                // The possible count travels with the bid alongside the books.
                bid = new Bid(books, tricks.getPossibleCount(), false);
            }
        }

        return bid;
    }

    /**
     * Books the team still needs: team bid minus team books, negative once books exceed the bid.
     * Example: bid 5, books 3 gives 2.
     */
    private int getBidToBook(final byte team) {
        final PointsStatsController stats = (PointsStatsController) game.getStats();
        return stats.getTeamBid(team) - stats.getTeamBooks(team);
    }

    /**
     * Decides whether to bid blind nil. is(CONSERVES) never does; is(BALANCED) and is(AGGRESSIVE)
     * each apply their own score and history gates and then draw a random percentage. Any other
     * level returns false.
     */
    public boolean getBlindBid() {
        if (is(CONSERVES))
            return false;

        final PointsStatsController stats = (PointsStatsController) game.getStats();
        final PointsSettings settings = (PointsSettings) game.getSettings();
        final byte team = game.getTeam(player.position);
        final byte otherTeam = game.getTeam(team + 1);

        final int currentScore = stats.getScore(team);
        final int otherTeamScore = stats.getScore(otherTeam);
        // Points the opposing team still needs to win.
        final int scoreLeft = settings.winningPoints - otherTeamScore;
        // Positive when this team trails. Example: 200 against 350 gives 150.
        final int leadBy = otherTeamScore - currentScore;
        // Counts earlier hands in which this player bid blind nil but took a book.
        final int failedBlind = getFailedBlindNilAttempts();
        // 1 when playing to 500 points, 2 when playing to 1000
        final double winPointsFactor = settings.winningPoints / 500.0d;
        int blindChancePercent;
        int nilBidCount = 0;

        // Without is(ROOKIE), never blind nil when the partner has bid nil.
        if (settings.isTeamsOn && !is(ROOKIE)) {
            final byte partner = game.getPartner(player.position);

            if (Bid.IsNil(stats.getBid(partner)))
                return false;
        }

        // Counts nil bids by the other three players; is(AGGRESSIVE) declines when it reaches 2.
        for (byte x = 0; x < 4; x++) {
            if (x != player.position) {
                if (Bid.IsNil(stats.getBid(x)))
                    nilBidCount++;
            }
        }

        if (is(BALANCED)) {
            // && binds tighter than ||, so the first two tests apply only without is(ROOKIE). The lead
            // threshold applies always: 75 points, or 150 with is(ROOKIE), scaled by the winning-points
            // factor.
            if (!is(ROOKIE) && failedBlind > 2.0 * winPointsFactor
                    || !is(ROOKIE) && currentScore > otherTeamScore
                    || leadBy < (is(ROOKIE) ? 150 : 75) * winPointsFactor) {
                return false;
            }
            // Without is(ROOKIE), the opponents must already have at least half the winning
            // points. Example: playing to 500, an opposing score of 240 leaves 260 and declines.
            if (!is(ROOKIE) && scoreLeft > settings.winningPoints * 0.5) {
                return false;
            }
            // Passing every gate gives a fixed 4% chance.
            blindChancePercent = 4;
        }
        else {
            // Any level other than is(BALANCED) and is(AGGRESSIVE) returns here.
            if (!is(AGGRESSIVE))
                return false;

            // is(ROOKIE) always returns here, so the rookie branch below is never reached with
            // is(AGGRESSIVE) alone.
            if (failedBlind > (is(ROOKIE) ? 5 : 3) * winPointsFactor
                    || is(ROOKIE) || nilBidCount == 2) {
                return false;
            }

            if (!is(ROOKIE)) {
                // blindChancePercent is a percentage chance. Example: playing to 500 and trailing
                // by more than 250 gives 30%.
                if (leadBy > settings.winningPoints * 0.5)
                    blindChancePercent = 30;
                else if (leadBy > settings.winningPoints * 0.25)
                    blindChancePercent = 15;
                else if (leadBy > 0)
                    blindChancePercent = 7;
                else
                    blindChancePercent = 5;
            }
            else {
                blindChancePercent = 15;
            }
        }

        // The shared generator is created on first use.
        if (SpadesGame.random == null) SpadesGame.random = new Random();
        // nextInt(100) yields 0 to 99, so the result is true with the chosen percentage. Example:
        // 4 is true for 0 to 3 only.
        return SpadesGame.random.nextInt(100) < blindChancePercent;
    }

    /**
     * Chooses a card to give away, preferring the lowest card of a long off suit with no top-two
     * card, then a singleton, then a doubleton. With is(ROOKIE), or when none fits,
     * getLowCard(true) decides.
     */
    @NonNull
    public Card getCardToGive() {
        Logger.d(TAG, "Card to give");
        Card card;
        byte suit;
        byte chance = 2;
        if (!is(ROOKIE)) {
            int size;
            int suitSizesLeft[] = new int[4];
            for (suit = 0; suit < 4; suit++) {
                suitSizesLeft[suit] = hand.size(suit);
            }

            // Longest suits first, from 12 cards down to 4; a suit qualifies only when its highest
            // card is outside the absolute top 2.
            for (size = 12; size >= 4; size--) {
                for (suit = 0; suit < 4; suit++) {
                    if (suit != 0 && suitSizesLeft[suit] == size) {
                        card = hand.getCardSafely(suit, Hand.HIGHEST);
                        if (!isInAbsTopCards(card, chance))
                            return hand.getCardSafely(suit, Hand.LOWEST);
                    }
                }
            }

            // Suits of length 3 are never picked by these scans and only reach the fallback.
            for (suit = 0; suit < 4; suit++) {
                if (suit != 0 && suitSizesLeft[suit] == 1)
                    return hand.getCardSafely(suit, Hand.LOWEST);
            }

            for (suit = 0; suit < 4; suit++) {
                if (suit != 0 && suitSizesLeft[suit] == 2)
                    return hand.getCardSafely(suit, Hand.LOWEST);
            }
        }
        // Also the only path with is(ROOKIE).
        return getLowCard(true);
    }

    /**
     * Chooses the card to pass by walking fixed priorities in order and returning at the first
     * that matches. Spades are favoured when high or long; otherwise high cards of short off suits
     * go first. Without is(ROOKIE) or a match, getHighCard(false) is passed.
     */
    @NonNull
    public Card getCardToPass() {
        Card card, current = null;
        byte suit;
        byte chance = 2;

        if (!is(ROOKIE)) {
            Logger.v(TAG, "Entering get card to pass");

            int size;
            int suitSizesLeft[] = new int[4];
            int deckSizeSpades = game.getDeck().getSuitSize((byte) 0);
            // Integer division happens before floor, so 13 spades in the deck give 6.
            double halfSpadeSize = Math.floor(deckSizeSpades / 2);
            List<Card> cards = new ArrayList<>();

            for (suit = 0; suit < 4; suit++) {
                suitSizesLeft[suit] = hand.size(suit);
            }

            /* priority 1. Pass the high spade if it's a top card or spades are long */
            if (suitSizesLeft[0] > 0) {
                Logger.v(TAG, "Priority 1");
                card = hand.getCardSafely((byte) 0, Hand.HIGHEST);
                // Example: with 13 spades in the deck, holding 6 or more spades passes the highest
                // one whatever its rank.
                if (isInAbsTopCards(card, chance) || suitSizesLeft[0] >= halfSpadeSize) {
                    return card;
                }
            }

            /* priority 1a. Top card of the shortest off suit that has one */
            Logger.v(TAG, "Priority 1A");
            cards.clear();
            // Scans off-suit lengths 1 to 4 and stops at the first length where any suit's highest
            // card is a top card, so only the shortest such suits compete.
            for (size = 1; size < 5; size++) {
                boolean breakit = false;
                for (suit = 0; suit < 4; suit++) {
                    if (suit != 0 && suitSizesLeft[suit] == size) {
                        card = hand.getCardSafely(suit, Hand.HIGHEST);
                        if (isTopCard(card)) {
                            cards.add(card);
                            breakit = true;
                        }
                    }
                }
                if (breakit) break;
            }

            // current is still null here, so the first candidate is taken and then replaced by any
            // greater one; each later priority relies on current being null on entry.
            if (cards.size() > 0) {
                for (final Card check : cards) {
                    if (!isPlayable(current) || check.isGreater(current)) {
                        current = check;
                    }
                }
                if (current != null)
                    return current;
            }

            /* priority 2. Few spades with a high one */
            if (suitSizesLeft[0] > 0) {
                card = hand.getCardSafely((byte) 0, Hand.HIGHEST);
                Logger.v(TAG, "Priority 2");
                // At most 3 spades with the highest in the absolute top 4 passes that spade.
                if (suitSizesLeft[0] <= 3 && isInAbsTopCards(card, chance + 2)) {
                    return card;
                }
            }

            /* priority 2a. Singleton off-suit cards */
            Logger.v(TAG, "Priority 2A");
            cards.clear();

            /* **** List Setup **** */
            for (suit = 0; suit < 4; suit++) {
                // Every singleton off suit contributes its only card; the greatest of them is
                // passed.
                if (suit != 0 && suitSizesLeft[suit] == 1) {
                    cards.add(hand.getCardSafely(suit, Hand.HIGHEST));
                }
            }

            if (cards.size() > 0) {
                for (final Card check : cards) {
                    if (!isPlayable(current) || check.isGreater(current)) {
                        current = check;
                    }
                }
                if (current != null)
                    return current;
            }

            /* priority 3. Spades that are mostly in the top half */
            if (suitSizesLeft[0] > 0) {
                int amount = 0;
                // Counts spades in the absolute top halfSpadeSize. Example: 13 in the deck gives
                // the top 6.
                for (byte x = 0; x < suitSizesLeft[0]; x++) {
                    if (isInAbsTopCards(hand.getCardSafely((byte) 0, x), (int) halfSpadeSize)) {
                        amount++;
                    }
                }
                Logger.v(TAG, "spades in the top range: " + amount);
                card = hand.getCardSafely((byte) 0, Hand.HIGHEST);

                /* More than 3 high spades, or even the lowest spade is high */
                if (amount > 3 || isInAbsTopCards(hand.getCardSafely((byte) 0, Hand.LOWEST), (int) halfSpadeSize + 1))
                    return card;
            }

            /* priority 4. Doubleton off-suit cards */
            cards.clear();

            /* **** List Setup **** */
            for (suit = 0; suit < 4; suit++) {
                // Doubleton off suits offer their higher card; the greatest of those is passed.
                if (suit != 0 && suitSizesLeft[suit] == 2) {
                    cards.add(hand.getCardSafely(suit, Hand.HIGHEST));
                }
            }

            if (cards.size() > 0) {
                for (final Card check : cards) {
                    if (!isPlayable(current) || check.isGreater(current)) {
                        current = check;
                    }
                }
                if (current != null)
                    return current;
            }

            Logger.v(TAG, "Entering Lowest suit with high card");
            // Like priority 1a, but the card only needs to be in the absolute top 3 of its suit.
            cards.clear();

            /* priority lowest 1. Get rid of the shortest suit's card if it's a high card */
            /* **** List Setup **** */
            for (size = 1; size < 5; size++) {
                boolean breakit = false;
                for (suit = 0; suit < 4; suit++) {
                    if (suit != 0 && suitSizesLeft[suit] == size) {
                        card = hand.getCardSafely(suit, Hand.HIGHEST);
                        if (isInAbsTopCards(card, chance + 1)) {
                            cards.add(card);
                            breakit = true;
                        }
                    }
                }
                if (breakit) break;
            }

            if (cards.size() > 0) {
                for (final Card check : cards) {
                    if (!isPlayable(current) || check.isGreater(current)) {
                        current = check;
                    }
                }
                if (current != null)
                    return current;
            }
        }

        Logger.v(TAG, "Didn't find a high priority card to pass");
        // Nothing matched any priority, or is(ROOKIE) holds.
        card = getHighCard(false);
        return card;
    }

    /**
     * Chooses a card when this player cannot follow suit. While bids are accepted and is(ROOKIE)
     * is false, the helpers for own nil, partner nil and opponent nil are tried in that order,
     * each only while no playable card has been found. The superclass decides otherwise.
     */
    @Override
    @NonNull
    Card getCutPlay() {
        Card card;
        if (!is(ROOKIE) && game.isAcceptingBids()) {
            card = null;

            if (game.isBidAndBookNil(player))
                card = getNilCutPlay();

            final boolean teams = game.getSettings().isTeamsOn;
            if (!isPlayable(card) && teams && game.isBidAndBookNil(game.getPartner(player.position)))
                card = getNilCutAssist();

            // && binds tighter than ||, so the across opponent is checked only without teams,
            // while the next and previous opponents are always checked.
            if (!isPlayable(card) && (!teams && game.isBidAndBookNil(game.getOpponent(player, SpadesGame.ACROSS_OPPONENT)) ||
                    game.isBidAndBookNil(game.getOpponent(player, SpadesGame.NEXT_OPPONENT)) ||
                    game.isBidAndBookNil(game.getOpponent(player, SpadesGame.PREV_OPPONENT.byteValue()))))
                card = getNilCutDefense();
            
            if (isPlayable(card))
                return card;
        }
        
        card = super.getCutPlay();
        return card;
    }

    /**
     * Counts earlier hands, indices below the current hand index, where this player bid blind nil
     * and took at least one book. The variable books counts hands, not books.
     */
    private int getFailedBlindNilAttempts() {
        final PointsStatsController stats = (PointsStatsController) game.getStats();
        int books = 0;
        Bid obj;
        for (byte x = 0; x < stats.getHandIndex(); x++) {
            obj = stats.getBid(player.position, x);
            if (obj != null && Bid.IsBlindNil(obj) && stats.getBooks(player.position, x) > 0)
                books++;
        }
        return books;
    }

    /**
     * Mirrors getCutPlay for following suit, using the follow variants of the nil helpers in the
     * same order.
     */
    @Override
    @NonNull
    Card getFollowPlay() {
        Card card;
        Logger.d(TAG, "Is acceptingBids " + game.isAcceptingBids());
        if (!is(ROOKIE) && game.isAcceptingBids()) {
            card = null;

            Logger.d(TAG, "Is bid n book nil: " + game.isBidAndBookNil(player));
            if (game.isBidAndBookNil(player))
                card = getNilFollowPlay();

            final boolean teams = game.getSettings().isTeamsOn;
            if (!isPlayable(card) && teams && game.isBidAndBookNil(game.getPartner(player.position)))
                card = getNilFollowAssist();

            if (!isPlayable(card) && (!teams && game.isBidAndBookNil(game.getOpponent(player, SpadesGame.ACROSS_OPPONENT)) ||
                    game.isBidAndBookNil(game.getOpponent(player, SpadesGame.NEXT_OPPONENT)) ||
                    game.isBidAndBookNil(game.getOpponent(player, SpadesGame.PREV_OPPONENT.byteValue()))))
                card = getNilFollowDefense();

            if (isPlayable(card))
                return card;
        }

        card = super.getFollowPlay();
        return card;
    }

    /**
     * Picks a card that stays under the current winning card; at least one card must already be in
     * the book, or it throws. It serves the nil plays and falls back to getHighCard(true) when
     * nothing can stay under.
     */
    @NonNull
    private Card getHighestCardBelowWinningCard() {
        final Book book = game.getStats().getBook();
        if (book.getCardsPlayed() == 0)
            throw new IllegalStateException("Internal: Attempting to play behind someone when leading");

        final Card winning = book.getWinningCard(), lead = book.getLeadingCard();
        byte cardSize;
        Card card;

        if (winning == null || lead == null)
            throw new IllegalStateException("Internal Error: Lead card and winning card not present");
        Logger.d(TAG, "Getting Highest card below winning card");

        // A single card of the lead suit must be played, whatever it is.
        if (hand.size(lead.suit) == 1) {
            card = hand.getCardSafely(lead.suit, Hand.HIGHEST);
        }
        else {
            final boolean canFollowSuit = !isLeadSuitEmpty();
            if (winning.isSuit(lead)) {
                if (canFollowSuit) {

                    // Play the highest card of the suit that still loses
                    if (!is(ROOKIE)) {
                        cardSize = (byte) hand.size(lead.suit);
                        // Returns the first lead-suit card by hand index that the winning card
                        // beats; the lowest lead-suit card is the fallback.
                        for (byte i = 0; i < cardSize; i++) {
                            card = hand.getCardSafely(lead.suit, i);
                            if (winning.isGreater(card))
                                return card;
                        }
                    }

                    card = hand.getCardSafely(lead.suit, Hand.LOWEST);
                }
                else if (isOnlySpadesLeft()) {
                    card = hand.getCardSafely((byte) 0, Hand.LOWEST);
                }
                else {
                    card = getHighCard(true);
                }
            }
            else {
                onPlayOffSuit: {

                    if (canFollowSuit) {
                        // The book was cut, so any card of the lead suit loses
                        card = hand.getCardSafely(lead.suit, Hand.HIGHEST);
                        break onPlayOffSuit;
                    }

                    // If you can not follow suit, scan for spades that are less than winning card
                    for (byte i = 0; i < hand.size((byte) 0); i++) {
                        // Returns the first spade by hand index that the cutting card beats, so
                        // this player does not over-cut.
                        card = hand.getCardSafely((byte) 0, i);
                        if (winning.isGreater(card))
                            return card;
                    }
                    // If all spades are winning, get the highest card
                    Logger.d(TAG, "Getting highest card below winning card defaulted");
                    card = getHighCard(true);
                }
            }
        }
        return card;
    }

    /**
     * Chooses a lead. Once bids are no longer accepted, the superclass decides. Otherwise the nil
     * helpers are tried, then spade leads once spades are broken, then the superclass.
     */
    @Override
    @NonNull
    Card getLeadPlay() {
        Card card;
        if (!game.isAcceptingBids()) {
            card = super.getLeadPlay();
            return card;
        }

        final PointsStatsController stats = (PointsStatsController) game.getStats();
        final byte us = player.position;
        final byte userTeam = game.getTeam(us);
        // Team bid, compared with 8 and 0 in the set check below.
        final byte bid = stats.getTeamBid(userTeam);
        final int spadesLeft = hand.size((byte) 0);


        if (!is(ROOKIE)) {
            card = null;

            if (game.isBidAndBookNil(player))
                card = getNilLeadPlay();

            final boolean teams = game.getSettings().isTeamsOn;
            if (!isPlayable(card) && teams && game.isBidAndBookNil(game.getPartner(player.position)))
                card = getNilLeadAssist();

            if (!isPlayable(card) && (!teams && game.isBidAndBookNil(game.getOpponent(player, SpadesGame.ACROSS_OPPONENT)) ||
                    game.isBidAndBookNil(game.getOpponent(player, PointsGame.PREV_OPPONENT.byteValue())) ||
                    game.isBidAndBookNil(game.getOpponent(player, SpadesGame.NEXT_OPPONENT))))
                card = getNilLeadDefense();

            if (isPlayable(card))
                return card;
        }

        if (game.getStats().isSpadesBroken() && spadesLeft > 0) {
            card = hand.getCardSafely((byte) 0, Hand.HIGHEST);

            // Leads the highest spade when it is a top card and the next spade is exactly one
            // value lower, two touching winners. && short-circuits, so SECOND_HIGHEST is fetched
            // only with two or more spades.
            if (spadesLeft > 1 && isTopCard(card) && card.value == hand.getCardSafely((byte) 0, Hand.SECOND_HIGHEST).value + 1) {
                return card;
            }

            // mustBook is this player's own remaining books, and booksLeft the books still to play
            // in a 13-book hand. Example: bid 4, 2 books, 11 played gives mustBook 2 and booksLeft
            // 2, which matches.
            int mustBook = stats.getBid(us).books - stats.getBooks(us);
            int booksLeft = 13 - game.getBooksPlayed();

            /* If you could be set */
            if (!is(ROOKIE) && (spadesLeft > 1 || isTopCard(card)) && bid != 0 && (bid > 8 || mustBook == booksLeft || mustBook == booksLeft - 1)) {
                // The highest spade goes when it is a top card; otherwise the lowest spade goes if
                // it is outside the top 4, else the highest.
                if (!isTopCard(card)) {
                    final Card lowSpade = hand.getCardSafely((byte) 0, Hand.LOWEST);
                    if (!isInTopCards(lowSpade, 4))
                        return lowSpade;
                }
                return card;
            }
        }

        card = super.getLeadPlay();
        return card;
    }

    /**
     * Cut-play help for a nil partner. It may return null, which lets getCutPlay try the next
     * helper. The spade cards come from getCard and the caller checks the result with isPlayable.
     */
    @Nullable
    private Card getNilCutAssist() {
        final byte partner = game.getPartner(player.position);
        Card card;
        final Card lowestSpade = hand.getCard((byte) 0, Hand.LOWEST);
        final Card highestSpade = hand.getCard((byte) 0, Hand.HIGHEST);

        final boolean notCutting         = game.isPlayIn(partner);
        final Book book                  = game.getStats().getBook();
        final Card winningCard           = book.getWinningCard();
        final boolean partnerWinningCard = partner == book.getWinningPosition();
        final Card leadCard              = book.getLeadingCard();
        final byte leadSuit              = leadCard.suit;

        // The partner has played: act only if the partner is winning the book.
        if (notCutting) {
            if (!partnerWinningCard)
                return null;

            // An uncut book is taken with getLowCard(0, winningCard), but only when the highest
            // spade beats the winning card.
            if (winningCard.suit == leadSuit) {
                if (hand.isEmpty((byte) 0))
                    return null;

                if (!highestSpade.isGreater(winningCard))
                    return null;

                card = getLowCard((byte) 0, winningCard);
            }
            else {
                // The partner's card already cut and is winning, so the lowest spade is played.
                card = lowestSpade;
            }
        }
        else if (isCutting(partner, leadSuit, false)) {
            // The partner will cut: play the highest spade unless isSpadesEmpty holds for the
            // partner.
            if (isSpadesEmpty(partner))
                card = null;
            else
                card = highestSpade;
        }
        else {
            card = lowestSpade;
        }

        return card;
    }

    /**
     * Cut-play defence against a nil opponent; returns null with is(CONSERVES) or when no action
     * fits. The bidder is the next opponent if that one is nil, otherwise the previous opponent.
     */
    @Nullable
    private Card getNilCutDefense() {
        Card card = null, minor;
        if (is(CONSERVES))
            return card;

        final byte nextPlayer = game.getOpponent(player, SpadesGame.NEXT_OPPONENT);
        final byte prevPlayer = game.getOpponent(player, SpadesGame.PREV_OPPONENT.byteValue());
        final byte bidder = game.isBidAndBookNil(nextPlayer) ? nextPlayer : prevPlayer;

        final Book book = game.getStats().getBook();
        final Card winningCard = book.getWinningCard();
        final Card leadCard = book.getLeadingCard();
        final int winningPos = book.getWinningPosition();
        minor = hand.getCard((byte) 0, Hand.LOWEST);

        // The bidder has played; act only while the bidder is winning.
        if (game.isPlayIn(bidder)) {
            if (winningPos != bidder)
                return null;

            // The bidder leads with a lead-suit card: discard a low non-spade card rather than cut
            // over it.
            if (winningCard.isSuit(leadCard)) {
                if (!isOnlySpadesLeft())
                    card = getLowCard(true);
            }
            else if (isOnlySpadesLeft()) {
                // The bidder cut and only spades remain: play the lowest spade only if it stays
                // under the winning card.
                if (minor != null && winningCard.isGreater(minor)) {
                    card = minor;
                }
            }
            else {
                card = getLowCard(true);
            }
            return card;
        }

        // The bidder is still to play and is cutting the lead suit.
        if (isCutting(bidder, leadCard.suit, false)) {
            if (isSpadesEmpty(bidder))
                return null;

            if (isOnlySpadesLeft())
                return minor;

            card = getLowCard(true);
        }
        else if (isOnlySpadesLeft()) {
            // With only spades left and no case above, nothing is chosen so no spade is spent.
            return null;
        }
        else if (isTopCard(winningCard)) {
            return null;
        }
        else if (winningCard.isSuit(leadCard)) {
            card = getLowCard(true);
        }

        return card;
    }

    /**
     * Discards while holding nil and void in the lead suit; every card it tries is beaten by the
     * winning card. isSuitOwned results are read once into onSuit, and those suits are skipped
     * throughout.
     */
    @NonNull
    private Card getNilCutPlay() {
        int size;
        Card card;
        final boolean onSuit[] = new boolean[4];

        for (byte x = 0; x < onSuit.length; x++) {
            onSuit[x] = isSuitOwned(x);
        }

        final Book book = game.getStats().getBook();
        final Card winningCard = book.getWinningCard();

        // First choice: the highest card of a 1- to 3-card suit that is a top card and still
        // loses.
        for (size = 1; size <= 3; size++) {
            for (byte x = 0; x < 4; x++) {
                if (hand.size(x) == size) {
                    if (!onSuit[x]) {
                        card = hand.getCardSafely(x, Hand.HIGHEST);
                        if (winningCard.isGreater(card) && isTopCard(card))
                            return card;
                    }
                }
            }
        }

        // Three rounds over all held suits: round 0 takes a losing top card; any round takes a
        // losing top-two card if the suit has under 4 cards; round 2 takes it at any length.
        for (byte times = 0; times < 3; times++) {
            for (byte x = 0; x < 4; x++) {
                if (hand.size(x) != 0 && !onSuit[x]) {
                    card = hand.getCardSafely(x, Hand.HIGHEST);
                    if (winningCard.isGreater(card)
                            && (times == 0 && isTopCard(card)
                            || isInTopCards(card, 2)
                            && (times == 2 || hand.size(x) < 4)))
                        return card;
                }
            }
        }

        card = null;
        final List<Card> cards = new ArrayList<>();
        /* **** List Setup **** */
        for (size = 1; size < 3; size++) {
            // Last list: suits of 1 or 2 cards whose highest card loses, shortest length first;
            // the greatest candidate wins.
            boolean breakit = false;
            for (byte x = 0; x < 4; x++) {
                if (hand.size(x) == size) {
                    if (!onSuit[x]) {
                        Card c = hand.getCardSafely(x, Hand.HIGHEST);
                        if (winningCard.isGreater(c)) {
                            cards.add(c);
                            breakit = true;
                        }
                    }
                }
            }

            if (breakit) break;
        }
        /* **** /List Setup **** */

        if (cards.size() > 0) {
            for (final Card checkPlay : cards) {
                if (!isPlayable(card) || checkPlay.isGreater(card))
                    card = checkPlay;
            }
        }

        // Nothing qualified, so a card below the winning card is chosen by the general routine.
        if (card == null)
            card = getHighestCardBelowWinningCard();

        return card;
    }

    /**
     * Follow-suit help for a nil partner; card starts as the highest lead-suit card, which may be
     * null. A null result passes control to the next helper in getFollowPlay.
     */
    @Nullable
    private Card getNilFollowAssist() {
        final byte partner = game.getPartner(player.position);
        final Book book = game.getStats().getBook();
        final Card winning = book.getWinningCard();

        byte leadSuit = book.getLeadingCard().suit;
        Card card = hand.getCard(leadSuit, Hand.HIGHEST);

        if (game.isPlayIn(partner)) {
            final Card partnerCard = book.getCard(partner);
            // The partner is winning: take over only if the highest lead-suit card beats the
            // winning card, then use getLowCard(leadSuit, winning).
            if (partner == book.getWinningPosition()) {
                if (card == null || !card.isGreater(winning)) {
                    return null;
                }

                card = getLowCard(leadSuit, winning);
            }
            else {
                // The partner is already losing: a lead-suit card from the partner means the
                // lowest lead-suit card is enough.
                if (!partnerCard.isSuit(leadSuit)) {
                    return null;
                }
                card = hand.getCard(leadSuit, Hand.LOWEST);
            }
        }
        else {
            // The partner is still to play. A partner who will cut gets no help from here.
            if (isCutting(partner, leadSuit, true)) {
                return null;
            }

            // A top card is winning, so the lowest lead-suit card loses under it anyway; the
            // top-two test with suitLeads below 2 returns null, and otherwise the highest
            // lead-suit card stays.
            if (isTopCard(winning)) {
                card = hand.getCard(leadSuit, Hand.LOWEST);
            }
            else if (isInTopCards(winning, 2) && suitLeads[leadSuit] < 2) {
                return null;
            }
        }

        return card;
    }

    @Nullable
    private Card getNilFollowDefense() {
        Card card = null;
        if (is(CONSERVES))
            return card;

        final byte nextPlayer = game.getOpponent(player, SpadesGame.NEXT_OPPONENT);
        final byte prevPlayer = game.getOpponent(player, SpadesGame.PREV_OPPONENT.byteValue());

        byte bidder;
        // The bidder is the next or previous opponent; the across opponent is checked only without
        // teams. If none holds, it throws.
        if (game.isBidAndBookNil(nextPlayer))
            bidder = nextPlayer;
        else if (game.isBidAndBookNil(prevPlayer))
            bidder = prevPlayer;
        else if (game.getSettings().isTeamsOn) {
            throw new IllegalStateException("No one bid and booked nil");
        }
        else {
            bidder = game.getOpponent(player, SpadesGame.ACROSS_OPPONENT);
            if (!game.isBidAndBookNil(bidder)) {
                throw new IllegalStateException("No one bid and booked nil");
            }
        }
        final Book book = game.getStats().getBook();
        final Card winningCard = book.getWinningCard();
        final Card leadCard = book.getLeadingCard();
        final int winningPos = book.getWinningPosition();
        // Default answer: the lowest lead-suit card, which may be null when void.
        card = hand.getCard(leadCard.suit, Hand.LOWEST);

        // When the bidder is still to play, the default lowest card is returned.
        if (game.isPlayIn(bidder)) {
            if (winningPos != bidder) {
                // With is(AGGRESSIVE), play the highest lead-suit card when the nil bidder is not winning.
                if (is(AGGRESSIVE))
                    return hand.getCard(leadCard.suit, Hand.HIGHEST);
                return null;
            }

            // The bidder is winning on the lead suit, so the lowest lead-suit card is played.
            if (winningCard.isSuit(leadCard)) {
                return card;
            }

            // The bidder cut; if the lowest lead-suit card is greater, nothing is chosen here.
            if (card != null && card.isGreater(winningCard)) {
                return null;
            }

            // Before the last card, a low winning card outside the top two, with suitLeads below 2
            // for the lead suit, also returns null.
            if (book.getCardsPlayed() != 3 && !isInTopCards(winningCard, 2, true)
                    && isInAbsLowCards(winningCard, 4) && suitLeads[leadCard.suit] < 2) {
                return null;
            }
        }

        return card;
    }

    /**
     * Plays under the card recorded by onCardPass when it is in the lead suit and not yet played;
     * otherwise uses getHighestCardBelowWinningCard.
     */
    @NonNull
    private Card getNilFollowPlay() {
        Logger.v(TAG, "entering nil follow");
        final Book book = game.getStats().getBook();
        final byte leadSuit = book.getLeadingCard().suit;
        final int maxSuitSize = hand.size(leadSuit);

        // Used only without is(ROOKIE), with teams on and when holding the lead suit; empty slots
        // have suit -1 and never match a lead suit.
        if (!is(ROOKIE) && game.getSettings().isTeamsOn && maxSuitSize != 0) {
            Card checkCard;
            byte x;

            for (final byte[] passedCard : this.cardsPassed) {
                if (passedCard[0] != leadSuit) {
                    continue;
                }

                if (isPlayed(passedCard[0], passedCard[1])) {
                    continue;
                }

                // Returns the first lead-suit card by hand index whose value is below the recorded
                // value.
                for (x = 0; x < maxSuitSize; x++) {
                    checkCard = hand.getCardSafely(leadSuit, x);
                    if (checkCard.value < passedCard[1]) {
                        return checkCard;
                    }
                }
            }
        }

        return getHighestCardBelowWinningCard();
    }

    @Nullable
    private Card getNilLeadAssist() {
        final byte partner = game.getPartner(player.position);
        Card lowSpade = hand.getCard((byte) 0, Hand.LOWEST);
        final Card highSpade = hand.getCard((byte) 0, Hand.HIGHEST);

        // getAceOrKing(true) is tried first and returned when playable.
        Card safePlay = getAceOrKing(true);
        if (isPlayable(safePlay)) {
            lowSpade  = safePlay;
        }
        else {
            // Holding spades: lead the lowest spade if the partner has no spades, or null if only
            // spades remain; lead the highest spade if it is in the top 4.
            if (isPlayable(highSpade)) {
                if (isSpadesEmpty(partner)) {
                    if (isOnlySpadesLeft())
                        lowSpade = null;
                    return lowSpade;
                }
                if (isInTopCards(highSpade, 4))
                    return highSpade;
            }

            // Then getAceOrKing(false), and finally getHighCard(true).
            safePlay = getAceOrKing(false);
            if (isPlayable(safePlay))
                lowSpade = safePlay;
            else
                lowSpade = getHighCard(true);
        }
        return lowSpade;
    }

    /**
     * Lead choice against a nil opponent; returns null with is(CONSERVES). The suit sizes and each
     * suit's lowest card are read once and indexed by suit.
     */
    @Nullable
    private Card getNilLeadDefense() {
        if (is(CONSERVES))
            return null;

        final int[] sizes = {hand.size((byte) 0), hand.size((byte) 1), hand.size((byte) 2), hand.size((byte) 3)};
        final Card[] minorcards = {
                hand.getCard((byte) 0, Hand.LOWEST), hand.getCard((byte) 1, Hand.LOWEST),
                hand.getCard((byte) 2, Hand.LOWEST), hand.getCard((byte) 3, Hand.LOWEST)
        };
        final byte nextPlayer = game.getOpponent(player, SpadesGame.NEXT_OPPONENT);
        
        // Off-suit leads are weighed only when the next opponent is the nil bidder.
        if (game.isBidAndBookNil(nextPlayer)) {
            final byte prevPlayer = game.getOpponent(player, SpadesGame.PREV_OPPONENT.byteValue());
            // A suit is a bad lead when it's empty, an opponent is cutting it or its low card is a top card
            final boolean[] badLeads = new boolean[4];
            badLeads[2] =
            sizes[2] == 0 ||
            isCutting(nextPlayer, (byte) 2, false) ||
            isTopCard(minorcards[2]) ||
            isCutting(prevPlayer, (byte) 2, false);
            badLeads[1] =
            sizes[1] == 0 ||
            isCutting(nextPlayer, (byte) 1, false) ||
            isTopCard(minorcards[1]) || 
            isCutting(prevPlayer, (byte) 1, false); 
            badLeads[3] = 
            sizes[3] == 0 ||
            isCutting(nextPlayer, (byte) 3, false) ||
            isTopCard(minorcards[3]) ||
            isCutting(prevPlayer, (byte) 3, false);

            if (!badLeads[2] || !badLeads[3] || !badLeads[1]) {
                // Four rounds over good off suits: rounds 0 and 1 need suitLeads above 2 and above
                // 1, round 2 needs more than 4 cards, and round 3 takes any good suit's lowest
                // card.
                for (byte times = 0; times < 4; times++) {
                    for (byte x = 0; x < 4; x++) {
                        if (x != 0 && !badLeads[x] && (times < 2 && suitLeads[x] > 2 - times
                                || times == 2 && sizes[x] > 4 || times == 3)) {
                            return minorcards[x];
                        }
                    }
                }
            }
        }

        // Any suit, spades included, with more than 4 cards leads its lowest card, first only when
        // suitLeads is 0, then regardless.
        for (byte times = 0; times < 2; times++) {
            for (byte x = 0; x < 4; x++) {
                if (isPlayable(minorcards[x]) && sizes[x] > 4 && (times == 1 || suitLeads[x] == 0)) {
                    return minorcards[x];                            
                } 
            }
        }

        // Spades are excluded from the fallback until they are broken.
        return getLowCard(!game.getStats().isSpadesBroken());
    }

    /**
     * Leads while holding nil: first a card under the recorded passed card, then low cards from
     * short off suits, then getLowCard(true).
     */
    @NonNull
    private Card getNilLeadPlay() {
        final int[] sizes = {hand.size((byte) 0), hand.size((byte) 1), hand.size((byte) 2), hand.size((byte) 3)};
        Card card;

        if (!is(ROOKIE) && game.getSettings().isTeamsOn) {
            // Sized to cardsPassed, one slot per remembered card; items indexes the next free
            // slot.
            final Card[] cards = new Card[1];
            byte items = 0;
            int suitSize;

            for (byte[] passedCard : cardsPassed) {
                if (passedCard[0] ==  -1) continue;

                suitSize = hand.size(passedCard[0]);
                if (suitSize == 0) continue;

                if (isPlayed(passedCard[0], passedCard[1]))
                    continue;

                // Takes the first card by hand index in the recorded suit whose value is below the
                // recorded value.
                for (byte y = 0; y < suitSize; y++) {
                    card = hand.getCardSafely(passedCard[0], y);
                    if (card.value < passedCard[1]) {
                        cards[items++] = card;
                        break;
                    }
                }
            }

            card = null;
            // Among candidates, the greatest by isGreater(card, true) is kept.
            for (Card play : cards) {

                if (!isPlayable(play))
                    continue;

                if (isPlayable(card) && !play.isGreater(card, true))
                    continue;

                card = play;
            }

            if (isPlayable(card))
                return card;
        }

        for (byte times = 0; times < 5; times++) {
            for (byte x = 0; x < 4; x++) {
                // Spades are never picked here. Rounds 0 and 1 need a singleton, round 2 a
                // doubleton, and rounds 3 and 4 any length.
                if (x == 0 || times < 3 && sizes[x] != (times % 3 == 2 ? 2 : 1))
                    continue;

                card = hand.getCard(x, Hand.LOWEST);
                // Rounds 0 and 3 need the absolute low 5, the others the low 7. Example: a
                // singleton in the low 7 but not the low 5 is taken in round 1.
                if (card != null && isInAbsLowCards(card, times % 3 == 0 ? 5 : 7))
                    return card;
            }
        }
        card = getLowCard(true);
        return card;
    }

    @Override
    public boolean getNoSpadesAction() {
        // True once bids are closed or when isNilLegal is false for this player.
        return !game.isAcceptingBids() || !game.isNilLegal(player);
    }

    @Override
    public boolean getNoSpadesRejectionAction() {
        // Always false, whatever the game state.
        return false;
    }

    /**
     * True when taking potentialBags more bags would reach the team's bag limit; always false
     * without a bag penalty or with is(ROOKIE).
     */
    private boolean isBagsConcerning(final int potentialBags) {
        final PointsStatsController stats = (PointsStatsController) game.getStats();
        final PointsSettings settings = (PointsSettings) game.getSettings();

        if (settings.bagPenalty == 0 || is(ROOKIE))
            return false;

        final int bagLimit = settings.bagLimit;
        // Bags wrap every bagLimit, so only the remainder counts; bagLimit must be nonzero.
        // Example: limit 10 and 27 bags gives 7, so 3 more reaches 10 and returns true.
        final int myBags = stats.getBags(game.getTeam(player)) % bagLimit;

        if ((myBags + potentialBags) >= bagLimit) {
            return true;
        }
        return false;
    }

    @Override
    boolean isLosingConcerning(final boolean determinative) {
        final PointsStatsController stats = (PointsStatsController) game.getStats();
        final PointsSettings settings = (PointsSettings) game.getSettings();
        final Book book = stats.getBook();
        int booksLeft;
        byte pos, bid;
        byte bidLocal, bookLocal;
        int potentialScore;
        int spread;

        // Not checked before the first card of the first hand, or when is(ROOKIE) holds.
        if (is(ROOKIE) || (stats.getHandIndex() <= 0 && book.getCardsPlayed() == 0))
            return false;

        // True when another team's projected score reaches the winning points and beats this
        // team's projection. The projections assume each team makes its bid when it still can.
        int winningScore = settings.winningPoints;

        // A finished book in progress counts as played
        booksLeft = 13 - (game.getBooksPlayed() + ((book.getCardsPlayed() == 4) ? 1 : 0));
        Logger.d(TAG, "Books Left: " + booksLeft);

        final byte myTeam = game.getTeam(player);
        bookLocal = stats.getTeamBooks(myTeam);
        bid       = stats.getTeamBid(myTeam);
        // Projected books: the larger of books and bid if the bid is still reachable, else books
        // so far. Example: bid 5, 1 book, 2 left gives 1.
        spread    = ((bookLocal + booksLeft) >= bid) ? (bookLocal > bid ? bookLocal : bid) : bookLocal;
        final int myPotentialScore = stats.buildScore(myTeam, (byte) spread, true);

        byte count = 1;
        // Other teams are found by offsetting this player's position by 1 up to team count minus
        // 1.
        byte teamCount = (byte) (settings.getTeamCount() - 1);
        do {
            pos = game.getTeam(player.position + count);
            bookLocal = stats.getTeamBooks(pos);
            bidLocal  = stats.getTeamBid(pos);

            // An opponent is projected only if its books plus those left strictly exceed its bid.
            if ((bookLocal + booksLeft) > bidLocal) {
                spread = bookLocal > bidLocal ? bookLocal : bidLocal;

                potentialScore = stats.buildScore(pos, (byte) spread, true);

                if (potentialScore >= winningScore && potentialScore > myPotentialScore) {
                    return true;
                }
            }
            count++;
        } while (count <= teamCount);
        return false;
    }

    private boolean isOpponentBagsConcerning(final int potentialBags) {
        final PointsStatsController stats = (PointsStatsController) game.getStats();
        final PointsSettings settings     = (PointsSettings) game.getSettings();
        // Always false without a bag penalty, with is(ROOKIE) or once bids are closed.
        if (settings.bagPenalty == 0 || is(ROOKIE) || !game.isAcceptingBids()) {
            return false;
        }

        byte count, pos;
        final int bagLimit = settings.bagLimit, teamCount = settings.getTeamCount() - 1;
        int bags;
        count = 1;
        do {
            pos = game.getTeam(player.position + count);
            bags = stats.getBags(pos) % bagLimit;
            // Before the first card of the first book, wrapped bag totals are compared with the
            // limit; mid-hand, an opponent at or under its bid whose books plus potentialBags
            // reach the bid returns true.
            if (stats.getBookIndex() == 0 && stats.getBook().getCardsPlayed() == 0) {
                if ((bags + potentialBags) >= bagLimit) {
                    return true;
                }
            }
            else {
                int books = stats.getTeamBooks(pos);
                int bid = stats.getTeamBid(pos);
                if (books <= bid && (books + potentialBags) >= bid) {
                    return true;
                }
            }
            count++;
        } while (count <= teamCount);

        return false;
    }

    private boolean isOpponentSetsConcerning(final boolean determinative) {
        final PointsStatsController stats = (PointsStatsController) game.getStats();
        final PointsSettings settings     = (PointsSettings) game.getSettings();
        byte pos;
        int bid, books, sets, booksnBid;

        // Always false without a set penalty, with is(ROOKIE) or once bids are closed.
        if (settings.setPenalty == 0 || is(ROOKIE) || !game.isAcceptingBids()) {
            return false;
        }

        final int setLimit  = settings.setLimit;
        final byte teamCount = (byte) (settings.getTeamCount() - 1);
        byte x = 1;
        int cardsPlayed = stats.getBook().getCardsPlayed();
        // A completed book in progress counts as played, so booksLeft excludes it.
        int booksLeft = 13 - (stats.getBookIndex() + ((cardsPlayed == 4) ? 1 : 0));
        Logger.d(TAG, "books left: " + booksLeft);

        do {
            pos  = game.getTeam(player.position + x);
            sets = stats.getSets(pos) % setLimit;

            // Before the first card, an opponent one set from its wrapped set limit returns true.
            if (stats.getBookIndex() == 0 && cardsPlayed == 0) {
                if (sets + 1 >= setLimit) {
                    return true;
                }
            }
            else {
                books = stats.getTeamBooks(pos);
                bid   = stats.getTeamBid(pos);
                booksnBid = bid - books;
                if (books < bid) {
                    booksnBid = booksnBid > 0 ? booksnBid : 0;

                }     else {
                    booksnBid = 0;
                }

                // Mid-hand, true only when an opponent under its bid needs every remaining book.
                // Example: bid 6, 2 books, 4 left returns true.
                if (books < bid && booksnBid <= booksLeft && (books + booksLeft) == bid) {
                    /* The set is guaranteed regardless */
                    return true;
                }
            }
            x++;
        } while (x <= teamCount);
        return false;
    }

    /**
     * True when one more set would reach the set limit for this team; false without a set penalty
     * or with is(ROOKIE).
     */
    private boolean isSetsConcerning(final boolean determinative) {
        final PointsStatsController stats = (PointsStatsController) game.getStats();
        final PointsSettings settings     = (PointsSettings) game.getSettings();

        if (settings.setPenalty == 0 || is(ROOKIE)) {
            return false;
        }

        final int setLimit = settings.setLimit;
        // The wrapped set count, not sets remaining. Example: limit 3 and 5 sets gives 2, and 2 +
        // 1 reaches 3, so it returns true.
        final int setsLeft = stats.getSets(game.getTeam(player)) % setLimit;

        if ((setsLeft + 1) < setLimit) {
            return false;
        }

        return true;
    }

    @Override
    public void onBook(Book book) {
        super.onBook(book);
        // Re-evaluated after every book only with is(PRO). The first matching concern decides, so
        // the order of these tests matters.
        if (is(PRO)) {
            // Both values are computed before isLosingConcerning is checked, even when it decides
            // alone.
            final boolean
                    isSets = isSetsConcerning(true),
                    isBags = isBagsConcerning(1);

            if (isLosingConcerning(true)) {
                setAggression(AGGRESSIVE);
            }
            else if (isSets) {
                setAggression(AGGRESSIVE);
            }
            else if (isBags) {
                if (is(AGGRESSIVE))
                    setAggression(BALANCED);
                else
                    setAggression(CONSERVES);
            }
            else if (isOpponentSetsConcerning(true)) {
                setAggression(AGGRESSIVE);
            }
            else if (isOpponentBagsConcerning(1)) {
                setAggression(CONSERVES);
            }
            else {
                setAggression(ORIGINAL_AGGRESSION);
            }
        }
    }

    @Override
    public void onCardPass(byte receiver, Card card, byte direction) {
        // Only cards received by this player are recorded; direction is not checked. The first
        // free slot is filled, and later cards are dropped until onHandStart clears the slots.
        if (receiver == player.position) {
            for (final byte[] passedCard : this.cardsPassed) {
                if (passedCard[0] == -1) {
                    passedCard[0] = card.suit;
                    passedCard[1] = card.value;
                    return;
                }
            }
        }
    }

    @Override
    public void onHandStart() {
        super.onHandStart();
        // The aggression choice applies only with is(PRO) and while bids are accepted.
        if (is(PRO)
                && game.isAcceptingBids()) {
            // Sets plus bags swaps between is(AGGRESSIVE) and is(BALANCED). Sets alone leaves
            // aggression unchanged, and bags alone makes it CONSERVES.
            final boolean isSets = isSetsConcerning(true),
                    isBags = isBagsConcerning(1);

            if (isSets) {
                if (isBags) {
                    if (is(AGGRESSIVE))
                        setAggression(BALANCED);
                    else
                        setAggression(AGGRESSIVE);
                }
            }
            else if (isBags) {
                setAggression(CONSERVES);
            }
            else if (!isLosingConcerning(true) && !isOpponentSetsConcerning(true)) {
                // With no losing or opponent-set concern, is(AGGRESSIVE) steps down to BALANCED on
                // opponent bags or two more own bags; otherwise ORIGINAL_AGGRESSION returns.
                if (isOpponentBagsConcerning(1) && is(AGGRESSIVE)) {
                    setAggression(BALANCED);
                }     else if (isBagsConcerning(2) && is(AGGRESSIVE)) {
                    setAggression(BALANCED);
                }
                else {
                    setAggression(ORIGINAL_AGGRESSION);
                }
            }
            else {
                setAggression(AGGRESSIVE);
            }
        }

        // Runs for every level, so each hand starts with empty passed-card slots.
        for (final byte[] passedCard : cardsPassed) {
            passedCard[0] = -1;
            passedCard[1] = -1;
        }
    }

    @Override
    public void onSave(SourMap editor) {
        super.onSave(editor);

        // Keys mirror the constructor; the count written last must equal the number of trick
        // entries, since the constructor reads that many.
        final byte p = player.position;
        final byte size = tricks.size();

        byte x;
        for (x = 0; x < size; x++) {
            editor.put(p + PREF_TRICK + x, tricks.get(x).toArray());
        }

        for (x = 0; x < cardsPassed.length; x++) {
            editor.put(p + PREF_CARDS_PASSED + x, cardsPassed[x]);
        }

        editor.put(p + PREF_TRICKS_COUNT, size);
    }
}
