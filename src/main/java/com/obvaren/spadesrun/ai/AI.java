package com.obvaren.spadesrun.ai;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obvaren.sourcandy.GameController;
import com.obvaren.sourcandy.OnSaveListener;
import com.obvaren.sourcandy.utils.Logger;
import com.obvaren.sourcandy.utils.SourMap;
import com.obvaren.spadesrun.Book;
import com.obvaren.spadesrun.Card;
import com.obvaren.spadesrun.Deck;
import com.obvaren.spadesrun.Hand;
import com.obvaren.spadesrun.Player;
import com.obvaren.spadesrun.SpadesGame;
import com.obvaren.spadesrun.SpadesHand;
import com.obvaren.spadesrun.listener.OnBookListener;
import com.obvaren.spadesrun.listener.OnHandStartListener;
import com.obvaren.spadesrun.listener.OnPlayListener;
import com.obvaren.spadesrun.settings.Settings;
import com.obvaren.spadesrun.stats.StatsController;

import java.util.List;
import java.util.Random;

/**
 * <p>
 * The AI engine for Spades. This will handle all the actions normally done by a human player
 * during game play, including what type of logic to be used while playing each card.
 */
public abstract class AI implements OnSaveListener, OnPlayListener, OnBookListener, OnHandStartListener {
    /**
     * DNA layout: bits 0x07 hold the aggression (CONSERVES, BALANCED, AGGRESSIVE) and bits 0x38
     * hold the skill (ROOKIE, EXPERIENCED, PRO). A DNA combines one of each, e.g. PRO | AGGRESSIVE
     * = 0x24.
     */
    public static final byte AGGRESSIVE = 0x04;
    public static final byte BALANCED = 0x02;
    public static final byte CONSERVES = 0x01;
    public static final byte EXPERIENCED = 0x10;
    static final byte GET_AGGRESSION = 0x01;
    static final byte GET_EXPERIENCE = 0x0;
    public static final byte PRO = 0x20;
    /**
     * STRICT, UNSTRICT, SKIP_SPADES and INCLUDE_SPADES only name boolean arguments. What "strict"
     * does depends on the parameter it fills: it requires a win alert in isCutThreat and
     * isCutThreaten, adds suit ownership in isCutting, and limits leads in
     * getSuitWithGuaranteeBook and getHighCardBySuitSize.
     */
    static final boolean SKIP_SPADES = true;
    public static final byte ROOKIE = 0x08;
    static final boolean STRICT = true;
    static final boolean INCLUDE_SPADES = !SKIP_SPADES;
    static final boolean UNSTRICT = !STRICT;
    private static final String TAG = "AI";
    private static final String PREF_CARDS_PLAYED = "com.obvaren.spadesrun.ai.cardsplayed";
    private static final String PREF_EXPECT_PARTNER_TO_CUT = "com.obvaren.spadesrun.ai.setPartnerExpectedToCut";
    private static final String PREF_KING_RIDE_ATTS = "com.obvaren.spadesrun.ai.kingrideatts";
    private static final String PF_SPADES_AVAILABLE_FOR_CUTS = "com.obvaren.spadesrun.ai.spades_available_for_cuts";
    private static final String PREF_LAST_WEAK_LEAD_LIST = "com.obvaren.spadesrun.ai.isLastWeakLeadPlayed";
    private static final String PREF_ONWINALERT = "com.obvaren.spadesrun.ai.winalert";
    private static final String PREF_ORIGINAL_AGGRESSION = "com.obvaren.spadesrun.ai.original_aggression";
    private static final String PREF_PARTNER_LAST_WEAK_LEAD = "com.obvaren.spadesrun.ai.partnerLastWeakLead";
    private static final String PREF_PLAYER_CUTS = "com.obvaren.spadesrun.ai.playercuts";
    private static final String PREF_PLAYEDNOSPADES = "com.obvaren.spadesrun.ai.nospades";
    private static final String PREF_SPADES_AVAILABLE_FOR_CUT = "com.obvaren.spadesrun.ai.spadesAvailableForCut";
    private static final String PREF_STALESUITLEADS = "com.obvaren.spadesrun.ai.suitleads";
    private static final String PREF_SUITCARDS_PLAYED = "com.obvaren.spadesrun.ai.suitcardcount";
    private static final String PLAYER_GAME_DNA = "com.obvaren.spadesrun.ai.dna";
    /**
     * Boxed, so compare it with equals rather than ==.
     */
    private final static Byte INVALID_LEAD = -1;
    @NonNull
    final Player player;
    @NonNull
    final SpadesHand hand;
    /** The game instance that this hand is attached to */
    @NonNull
    private final SpadesGame game;
    /**
     * Determined cutters
     * <ul>
     * <li> first position denotes the player </li>
     * <li>second position denotes the suit</li>
     * <li> TRUE = that player did not follow a lead in that suit</li>
     * </ul>
     */
    @NonNull
    private final boolean[][] playerCuts;
    /**
     * Indexed [player][suit]; set in onBook and cleared in onHandStart.
     */
    @NonNull
    private final boolean[][] winAlert;
    /**
     * Indexed [suit][value]; marked in onPlay, and includes cards this player played.
     */
    @NonNull
    private final boolean[][] cardsPlayed;
    /** Keeps track of which players are taken to have no spades left */
    @NonNull
    private final boolean[] noSpades;
    @NonNull
    private final boolean[] kingRideAttempts;
    @NonNull
    private final boolean[] isLastWeakLeadPlayed;
    /** Preference, determines how offensive & defensive the lead and cut plays will be */
    final byte ORIGINAL_AGGRESSION;
    /* Number of times each suit has been led */
    @NonNull
    final byte[] suitLeads;
    /** Number of cards played in each suit */
    @NonNull
    private final byte[] suitCardCount;
    /**
     * Working DNA; its aggression can drift from ORIGINAL_AGGRESSION through setAggression.
     */
    private int aiDNA;
    boolean isPursue10TricksAggressivelyOn;
    /** Suit in which the partner last led a weak card */
    private Byte partnerLastWeakLead;
    /**
     * Can be negative; see updateSpadesAvailableForCuts.
     */
    private Byte spadesAvailableForCuts;
    private byte countForSpadesAvailablePlay;
    private boolean isPartnerExpectedToCut;

    /** Instantiate a basic AI instance. Should be implemented through tier specific AI's. */
    AI(@NonNull SpadesGame game, @NonNull Player player, @NonNull SpadesHand hand, SourMap prefs) {

        // Meta data
        Deck deck = game.getDeck();
        this.player = player;
        this.hand = hand;
        this.game = game;

        // onDestroy removes all four registrations.
        game.addOnSaveListener(this);
        game.addOnBookListener(this);
        game.addOnHandStartListener(this);
        game.addOnPlayListener(this);


        playerCuts = new boolean[4][4];
        winAlert = new boolean[4][4];
        // Rows are sized by the deck's suit sizes; getSuitSize and isAceHigh read these lengths.
        cardsPlayed = new boolean[4][];
        for (byte x = 0; x < 4; x++) {
            cardsPlayed[x] = new boolean[deck.getSuitSize(x)];
        }

        // Determining the original aggression
        int dna = Settings.getDNA(game, player.position, game.isCPU(player));
        // Low three bits give the aggression, e.g. DNA 0x24 gives 0x04.
        byte original_aggression = (byte) (dna & 0x07);

        // Restore from save, or create new identifiers
        if (prefs == null) {
            noSpades = new boolean[4];
            kingRideAttempts = new boolean[4];
            isLastWeakLeadPlayed = new boolean[4];
            suitLeads = new byte[4];
            suitCardCount = new byte[4];
            aiDNA = dna;
            partnerLastWeakLead = INVALID_LEAD;
            spadesAvailableForCuts = 0;
            ORIGINAL_AGGRESSION = original_aggression;
            // NOTE: the ORIGINAL_AGGRESSION is not reset in the onHandStart function

        } else {
            // Restored arrays replace the fresh ones, so getSuitSize and isAceHigh then reflect
            // the saved row lengths.
            int p = player.position;
            aiDNA = prefs.getInt(p + PLAYER_GAME_DNA, dna);
            partnerLastWeakLead = prefs.getByte(p + PREF_PARTNER_LAST_WEAK_LEAD, INVALID_LEAD);
            isPartnerExpectedToCut = prefs.getBoolean(p + PREF_EXPECT_PARTNER_TO_CUT, false);
            noSpades = prefs.getBooleanArray(p + PREF_PLAYEDNOSPADES);
            kingRideAttempts = prefs.getBooleanArray(p + PREF_KING_RIDE_ATTS);
            isLastWeakLeadPlayed = prefs.getBooleanArray(p + PREF_LAST_WEAK_LEAD_LIST);
            suitLeads = prefs.getByteArray(p + PREF_STALESUITLEADS);
            suitCardCount = prefs.getByteArray(p + PREF_SUITCARDS_PLAYED);
            spadesAvailableForCuts = prefs.getByte(p + PF_SPADES_AVAILABLE_FOR_CUTS, (byte) 0);
            countForSpadesAvailablePlay = prefs.getByte(p + PREF_SPADES_AVAILABLE_FOR_CUT, (byte) 0);
            ORIGINAL_AGGRESSION = prefs.getByte(p + PREF_ORIGINAL_AGGRESSION, original_aggression);

            for (byte i = 0; i < 4; i++) {
                cardsPlayed[i] = prefs.getBooleanArray(p + PREF_CARDS_PLAYED + i);
                winAlert[i] = prefs.getBooleanArray(p + PREF_ONWINALERT + i);
                playerCuts[i] = prefs.getBooleanArray(p + PREF_PLAYER_CUTS + i);
            }
        }

        Logger.v(TAG, player.position + " Playing DNA: " + aiDNA + " Aggression: " + ORIGINAL_AGGRESSION);
    }

    @Override
    public boolean onDestroy(@NonNull GameController game) {
        SpadesGame g = (SpadesGame) game;
        g.removeOnSaveListener(this);
        g.removeOnBookListener(this);
        g.removeOnHandStartListener(this);
        g.removeOnPlayListener(this);
        return true;
    }

    public static int getRandomDNA() {
        int aggression;
        int skill;

        // nextInt(4): 0 gives aggressive, 3 gives conserving, 1 or 2 gives balanced. Skill uses
        // the same split between rookie, pro and experienced.
        int rand = SpadesGame.random.nextInt(4);

        if (rand == 0) {
            aggression = AGGRESSIVE;
        } else if (rand == 3) {
            aggression = CONSERVES;
        } else {
            aggression = BALANCED;
        }

        rand = SpadesGame.random.nextInt(4);

        if (rand == 0) {
            skill = ROOKIE;
        } else if (rand == 3) {
            skill = PRO;
        } else {
            skill = EXPERIENCED;
        }

        return skill | aggression;
    }

    /**
     * <p>
     * Check to see if we have a King or Ace and its playable. If so, return the first card we have.
     * </p>
     *
     * @param isSuitLeadsFactored If set to true, only suits that have not been led yet are considered.
     * @return A card that can be played right away. If one does not exist, null is returned.
     */
    @Nullable
    Card getAceOrKing(boolean isSuitLeadsFactored) {
        Card[] highCards = new Card[4];
        int[] suitSizes = new int[4];

        //Determining the top suits cards
        for (byte suit = 0; suit < 4; suit++) {
            // Spades (suit 0) are skipped; their slots stay null and 0.
            if (suit != 0) {
                highCards[suit] = hand.getCard(suit, Hand.HIGHEST);
                suitSizes[suit] = hand.size(suit);
            }
        }

        // We better have an ace or king
        if (isTopCard(highCards[2]) || isTopCard(highCards[3]) || isTopCard(highCards[1])) {

            // Suits that have been led less often are tried first
            for (byte leads = 0; leads < 3; leads++) {
                for (byte suitSize = 1; suitSize < 13; suitSize++) {
                    for (byte suit = 0; suit < 4; suit++) {
                        if (suit != 0 && suitSizes[suit] == suitSize &&
                                (is(ROOKIE) || !isCutThreaten(suit, STRICT)) &&
                                (is(ROOKIE) || suitLeads[suit] == leads) && isTopCard(highCards[suit])) {
                            return highCards[suit];

                        }
                    }
                }
                if (isSuitLeadsFactored || is(ROOKIE)) {
                    break;
                }
            }
        }
        return null;
    }

    /**
     * <p>
     * Examines the cut plays that partner is actively cutting. This method will take in
     * consideration the position of the current player to see if the person after or before is also
     * cutting and will break off the convoy by leading with a card that partner can feed off of.
     * </p>
     *
     * @return Returns a single card in response
     */
    @Nullable
    private Card getCardPartnerCutting() {
        Card highCard = null;

        if (game.getSettings().isTeamsOn) {
            byte partner = game.getPartner(player.position);

            if (is(ROOKIE) || !isSpadesEmpty(partner)) {
                byte nextOpponent = game.getOpponent(player, SpadesGame.NEXT_OPPONENT);
                byte prevOpponent = game.getOpponent(player, SpadesGame.PREV_OPPONENT.byteValue());

                for (byte suit = 0; suit < 4; suit++) {

                    // Only pros or aggressive players feed a partner's cut, and not when the
                    // previous opponent is a cut threat in the suit.
                    if (suit != 0 && !hand.isEmpty(suit) && isCutting(partner, suit, STRICT) &&
                            (is(PRO) || is(AGGRESSIVE)) && !isCutThreat(prevOpponent, suit, UNSTRICT)) {

                        highCard = hand.getCard(suit, Hand.HIGHEST);

                        // && binds before ||. The lowest card is played when a non-rookie sees the
                        // next opponent threaten, or when the high card is not the top card.
                        if (!is(ROOKIE) && isCutThreat(nextOpponent, suit, UNSTRICT) || !isTopCard(highCard)) {
                            highCard = hand.getCard(suit, Hand.LOWEST);
                        }
                        break;
                    }
                }
            }
        }
        return highCard;
    }

    /**
     * <p>
     * Number of cards in the suit that are higher than the provided card, less the ones in this hand that are
     * higher than it.
     * </p>
     *
     * @param card The target card to determine its height
     * @return The number of higher cards
     */
    private int getCardsHigher(@NonNull Card card) {
        return getCardsHigher(card, false);
    }

    /**
     * <p>
     * Return the number of cards in the suit that are higher than the designated card. Played cards are not taken
     * into account. This method give the option to account for the cards that are in the current player's hand.
     * </p>
     *
     * @param card         The card in which this method will perform its calculations on
     * @param countMyCards When set to false, the count will be offset with the player's cards that are higher than the
     *                     specified one. If set to true, the count will include the card that are in the player's
     *                     hand.
     * @return The total number of cards that are higher than the designated card
     */
    int getCardsHigher(@NonNull Card card, boolean countMyCards) {
        // Example in a 13-card suit: value 9 has 13 - 10 = 3 higher values; holding two of them
        // leaves 1. The loop expects the card in this hand with the suit ordered highest first;
        // for a card not in the hand, every held card of its suit is subtracted.
        int cardsHigher = game.getDeck().getSuitSize(card.suit) - (card.value + 1);

        if (!countMyCards) {
            for (Card testCard : hand.getSuit(card.suit)) {
                if (testCard.equals(card)) {
                    break;
                }
                cardsHigher--;
            }
        }
        return cardsHigher;
    }

    @Deprecated
    int getCardsHigherMergeCount(@NonNull Card card) {
        int cardsHigher;
        if (card.equals(hand.getCard(card.suit, Hand.HIGHEST))) {
            cardsHigher = getCardsHigher(card);
        } else {
            Logger.v(TAG, card.toString());
            Logger.v(TAG, "CH: " + getCardsHigher(card) + " HCH:" + getCardsHigher(getLowCard(card.suit, card)));
            cardsHigher = (getCardsHigher(card) - getCardsHigher(getLowCard(card.suit, card)));
        }
        return cardsHigher;
    }

    /**
     * <p>
     * Obtain a card allocation when cutting. Depending on the AI's mood, cards played may come from the middle of the
     * spades or from the highest one.
     * </p>
     *
     * @return A card that can be played to win the book while cutting. If the AI was in a forbidden state, a "play off"
     * will be the default command which should be a low spade or a discard card to be played.
     * @throws IllegalStateException
     */
    @NonNull
    Card getCutPlay() {
        // Only valid while following with no card of the lead suit; getPlay routes here after
        // isLeadSuitEmpty() returns true.
        if (isFirstToPlay()) {
            throw new IllegalStateException("Internal: Attempting to cut when leading");
        }

        Card playCard;
        double percentOfSpades;
        Card leadingCard;
        Card winningCard;
        Card highSpade;
        byte nextOpponent;
        boolean isTeamsOn;
        int cardsPlayed;
        byte p;
        int numberOfSpadesLeft;
        Card lowSpade;
        Card middleSpade;

        // Cutting needs a spade. Without one, or when the top spade cannot beat the winning card,
        // a card is thrown away through getPlayOff.
        if (hand.isEmpty((byte) 0)) {
            playCard = getPlayOff();
        } else {
            Book book = game.getStats().getBook();
            winningCard = book.getWinningCard();
            highSpade = hand.getCardSafely((byte) 0, Hand.HIGHEST);

            if (winningCard == null) {
                throw new IllegalStateException("Internal Error: Winning Card is not present");
            }

            // Our highest spade cannot beat the winning card
            if (winningCard.isGreater(highSpade)) {
                playCard = getPlayOff();
            } else {
                // Skipped when the next opponent led, which means this player is the last to play
                // in the book.
                if (book.leadPosition != game.getOpponent(player, SpadesGame.NEXT_OPPONENT)) {

                    updateSpadesAvailableForCuts();

                    Logger.v(TAG, "AVAILABLE: " + spadesAvailableForCuts);

                    // Count the first time the spades available for cutting run short
                    if ((spadesAvailableForCuts < -1 ||
                            spadesAvailableForCuts < 1 && !is(AGGRESSIVE) ||
                            spadesAvailableForCuts == -1 && is(PRO)) && countForSpadesAvailablePlay == 0) {
                        countForSpadesAvailablePlay++;
                    }
                }

                p = player.position;
                Logger.v(TAG, p + ": cannot follow suit");

                isTeamsOn = game.getSettings().isTeamsOn;
                nextOpponent = game.getOpponent(p, SpadesGame.NEXT_OPPONENT);

                numberOfSpadesLeft = hand.size((byte) 0);
                lowSpade = hand.getCardSafely((byte) 0, Hand.LOWEST);
                // Defaults to the lowest spade
                playCard = lowSpade;

                leadingCard = book.getLeadingCard();
                cardsPlayed = book.getCardsPlayed();

                int winningPosition = book.getWinningPosition();
                middleSpade = getMiddleSpadeSafely();

                // Share of spades in the hand
                percentOfSpades = (double) numberOfSpadesLeft / hand.size();

                if (leadingCard == null) {
                    throw new IllegalStateException("Internal Error: Lead Card is not present");
                }

                // Partner winning: the last player never spends a spade. The third player spends a
                // middle spade only if aggressive, the partner's card is the top card, and the
                // last player is a cut threat. If the partner's card is not the top card, the
                // default lowest spade stays chosen.
                if (isTeamsOn && winningPosition == game.getPartner(p)) {

                    Logger.v(TAG, p + ": cannot follow suit, have spades, partner is winning");

                    // end of the book so there is no need to really dump on your partner.
                    if (cardsPlayed == 3) {                     // Play off if all cards were played
                        playCard = getPlayOff();
                    } else if (cardsPlayed == 2) {
                        Logger.v(TAG, p + ": third to play");

                        // this block if partner is at risk when dumping the card on him
                        // so consider the risks and rewards
                        if (isSpadesEmpty(nextOpponent)) {
                            playCard = getPlayOff();
                        } else if (isTopCard(winningCard)) {
                            Logger.v(TAG, p + ": teammate played top card");
                            if (!isCutThreat(nextOpponent, leadingCard.suit, UNSTRICT)) {
                                playCard = getPlayOff();
                            } else {
                                if (is(AGGRESSIVE)) {
                                    playCard = middleSpade;
                                } else {
                                    if (percentOfSpades > .6) {
                                        Logger.v(TAG, "Wants to" + "Playing middle spade from commented move");
                                    }
                                    playCard = getPlayOff();
                                }
                            }
                        }
                    } else {
                        // Busy game, play off
                        Logger.v(TAG, String.format("Default: %s - cutting n team winning", cardsPlayed));
                        playCard = getPlayOff();
                    }
                } else if (cardsPlayed == 3) {
                    // Last to play against a winning opponent: play the lowest spade that still
                    // wins. getLowCard returns the lowest spade outright when a non-spade is
                    // winning.
                    playCard = getLowCard((byte) 0, winningCard);
                } else {
                    // If no one has been seen cutting the lead suit, the default lowest spade is
                    // kept. If a spade is already winning, the lowest spade above it is played
                    // instead.
                    if (!isSuitBeingCut(leadingCard.suit)) {
                        // Nobody has been seen cutting the lead suit yet

                        if (winningCard.isSuit((byte) 0)) {
                            playCard = getLowCard((byte) 0, winningCard);
                        }

                    } else if (percentOfSpades > .5 && isTopCard(highSpade) &&
                            numberOfSpadesLeft > 1 && isInTopCards(hand.getCard((byte) 0, Hand.SECOND_HIGHEST), 2, STRICT)) {
                        playCard = highSpade;
                    } else {

                        // Third to play. With no cut threat behind, play the lowest winning spade.
                        // With a threat, play a middle spade if the winning card does not beat it.
                        // Otherwise fall through to the default below. These returns bypass the
                        // final return.
                        if (cardsPlayed == 2) {
                            Logger.v(TAG, p + ": third to play");
                            if (!isCutThreat(nextOpponent, leadingCard.suit, UNSTRICT)) {
                                return getLowCard((byte) 0, winningCard);
                            } else if (!winningCard.isGreater(middleSpade)) {
                                return middleSpade;
                            }
                        } else if (cardsPlayed == 1) {
                            Logger.v(TAG, p + ": second to play");
                            if (isTeamsOn && isCutThreat(game.getPartner(p), leadingCard.suit, UNSTRICT)) {

                                // Partner can cut this suit
                                if (is(AGGRESSIVE) && isCutThreat(nextOpponent, leadingCard.suit, UNSTRICT) && !isInTopCards(highSpade, hand.size((byte) 0))) {
                                    playCard = highSpade;

                                } else {
                                    playCard = getPlayOff();
                                }

                            } else if (isCutThreat(nextOpponent, leadingCard.suit, UNSTRICT) ||
                                    (!isTeamsOn && isCutThreat(game.getOpponent(p, SpadesGame.ACROSS_OPPONENT), leadingCard.suit, UNSTRICT))) {
                                if (!winningCard.isGreater(middleSpade)) {
                                    playCard = middleSpade;
                                } else {
                                    if (is(AGGRESSIVE) && highSpade.isGreater(winningCard)) {
                                        playCard = highSpade;
                                    } else if (lowSpade.isGreater(winningCard)) {
                                        playCard = lowSpade;
                                    } else {
                                        playCard = getPlayOff();
                                    }
                                }
                            } else {

                                // Seems that the player is waiting for his partner to cut before committing to a high
                                // spade, so will tag this player as "expected cut"
                                if (isTeamsOn) {
                                    Logger.v(TAG, p + ": expecting partner to cut");
                                    setPartnerExpectedToCut(true);
                                }
                            }
                            return playCard;
                        }

                        Logger.v(TAG, String.format("Default: %s - cutting n team not winning", cardsPlayed));
                        playCard = getLowCard((byte) 0, winningCard);
                    }
                }
            }
        }
        return playCard;
    }

    byte getDNA(byte get) {
        byte type;
        // GET_AGGRESSION returns bits 0x07; any other argument returns the skill bits 0x38. E.g.
        // DNA 0x12 gives 0x02 and 0x10.
        if (get == GET_AGGRESSION) {
            type = (byte) (aiDNA & 0x07);
        } else {
            type = (byte) (aiDNA & 0x38);
        }
        return type;
    }

    /**
     * <p>
     * Played by a partner, lead the lowest card of a suit in which the partner is on win alert, as long as the
     * previous opponent is not threatening to cut it.
     *
     * @return Returns the least valued card to play
     */
    @Nullable
    private Card getFeedToWinAlertPartner() {

        Card card = null;

        if (game.getSettings().isTeamsOn && !is(ROOKIE)) {
            byte partner = game.getPartner(player.position);
            byte prevOpponent = game.getOpponent(player, SpadesGame.PREV_OPPONENT.byteValue());

            if (!isSpadesEmpty(partner)) {

                for (byte suit = 0; suit < 4; suit++) {
                    if (suit != 0 && !hand.isEmpty(suit) &&
                            isOnWinAlert(partner, suit) && (is(PRO) || is(AGGRESSIVE)) &&
                            !isCutThreat(prevOpponent, suit, UNSTRICT)) {
                        card = hand.getCard(suit, Hand.LOWEST);
                        break;
                    }
                }
            }
        }
        return card;
    }

    /**
     * <p>
     * Select a card for this player while following the lead. This method activates when it has
     * been determined that this player can follow suit.
     * </p>
     *
     * @return A playable card to follow the lead suit.
     */
    @NonNull
    Card getFollowPlay() {

        Card selectedCard = null;
        byte player = this.player.position;
        Logger.v(TAG, player + ": Enter general Indy play");


        byte nextOpponent = game.getOpponent(player, SpadesGame.NEXT_OPPONENT);
        Book book = game.getStats().getBook();
        int cardsPlayed = book.getCardsPlayed();
        int winningPosition = book.getWinningPosition();

        Card winningCard = book.getWinningCard();
        Card leadingCard = book.getLeadingCard();

        if (winningCard == null || leadingCard == null) {
            throw new IllegalStateException("Internal Error: Winning card or lead card is not present");
        }

        boolean isTeamsOn = game.getSettings().isTeamsOn;
        Logger.v(TAG, player + ": can follow suit");
        Card highSuit = hand.getCardSafely(leadingCard.suit, Hand.HIGHEST);
        Card lowSuit = hand.getCardSafely(leadingCard.suit, Hand.LOWEST);
        // getPlay only calls this method with at least two cards in the lead suit, so secondCard
        // is set on that path.
        Card secondCard = hand.getCardSafely(leadingCard.suit, Hand.SECOND_HIGHEST);

        Logger.v(TAG, player + ": highest Card: " + highSuit);

        // Important for short circuit testing that you've confirmed the card was not already the winning card
        if ((!winningCard.isSuit((byte) 0) || leadingCard.isSuit((byte) 0)) &&
                !winningCard.isGreater(highSuit) && !isTopCard(winningCard)) {

            Logger.v(TAG, player + ": team is on:" + isTeamsOn + "::" + winningPosition);

            // Team mates are winning the book and there is some strategy to consider now. Eg if you are the last to
            // play, win the book if the end is near.
            if (isTeamsOn && winningPosition == game.getPartner(player)) {
                Logger.v(TAG, player + ": teammate is winning");

                // No overtaking when last to play, or when our highest card is exactly one value
                // above the partner's card, e.g. 11 over 10.
                if (cardsPlayed != 3 && highSuit.value - 1 != winningCard.value) {

                    if (cardsPlayed == 2) {
                        Logger.v(TAG, player + ": third to play & partner lead");
                        if (leadingCard.isSuit((byte) 0)) {

                            Logger.v(TAG, player + ": spades lead");
                            if (isSpadesEmpty(nextOpponent)) {
                                selectedCard = lowSuit;
                            } else {
                                if (isTopCard(highSuit)) {
                                    Logger.v(TAG, player + ": have the top spade");
                                    // Holding the top spade, overtake the partner only if the
                                    // winning spade is outside the top 2 and one more condition
                                    // holds: it is outside the top 4, spades have been led at
                                    // least 3 times, or our top two spades touch. A player who is
                                    // both conserving and a rookie never overtakes here.
                                    if (!isInTopCards(winningCard, 2, STRICT) &&
                                            (!isInTopCards(winningCard, 4, STRICT) ||
                                                    suitLeads[0] >= 3 || highSuit.value == secondCard.value + 1)
                                            && (!is(CONSERVES) || !is(ROOKIE))) {

                                        selectedCard = highSuit;
                                    } else {
                                        selectedCard = lowSuit;
                                    }
                                } else {
                                    if (isInTopCards(winningCard, 2, STRICT)) {
                                        selectedCard = lowSuit;
                                    }
                                }
                            }
                        } else {
                            Logger.v(TAG, player + ": spades didn't lead, playing third, partner is winning");
                            if (isCutting(nextOpponent, leadingCard.suit, STRICT)) {
                                selectedCard = lowSuit;
                            } else {
                                if (isTopCard(highSuit)) {
                                    Logger.v(TAG, player + ": have highest spade");
                                    if (!isInTopCards(winningCard, 2, STRICT)) {
                                        selectedCard = highSuit;
                                    } else {
                                        selectedCard = lowSuit;
                                    }
                                } else {
                                    if (!isInTopCards(winningCard, 3, STRICT) && isInTopCards(highSuit, 3)) {
                                        selectedCard = highSuit;
                                    }
                                }
                            }
                        }
                    }

                    if (selectedCard == null) {
                        Logger.v(TAG, String.format("Default: %s - has suit n team winning", cardsPlayed));
                    }
                }
            } else {
                if (cardsPlayed == 3) {
                    Logger.v(TAG, player + ": last to play");
                    if (winningCard.isSuit(leadingCard)) {
                        selectedCard = getLowCard(leadingCard.suit, winningCard);
                    }
                } else {
                    if (isTopCard(highSuit) && suitLeads[leadingCard.suit] == 0) {
                        selectedCard = highSuit;
                    } else if (isInAbsTopCards(highSuit, isAceHigh() ? 3 : 2)) {
                        // Equivalent to: the suit is not being cut and highSuit is the top card.
                        if (!(isSuitBeingCut(leadingCard.suit) || !isTopCard(highSuit))) {
                            selectedCard = highSuit;
                        } else if (!isTopCard(highSuit) && isInTopCards(highSuit, 3)) {
                            Logger.v(TAG, player + ": have a top 3 card but not top card");
                            if (secondCard.isGreater(winningCard)) {
                                selectedCard = secondCard;
                            } else if (cardsPlayed == 2) {
                                selectedCard = highSuit;
                            }
                        }
                    } else {
                        selectedCard = highSuit;
                    }

                    if (selectedCard == null) {
                        if (cardsPlayed == 1) {
                            Logger.v(TAG, player + ": second to play");
                            // Second to play: the second card is played when it beats the lead,
                            // the lead is the lowest unplayed card, and nobody behind is known to
                            // cut. In teams that means the next opponent; in solo games the player
                            // two seats on is checked as well.
                            if (!(isCutting(nextOpponent, leadingCard.suit, STRICT) ||
                                    (!isTeamsOn && isCutting(game.getOpponent(player, SpadesGame.ACROSS_OPPONENT), leadingCard.suit,
                                            STRICT))) && isLowCard(leadingCard) && secondCard.isGreater(leadingCard)) {
                                selectedCard = secondCard;
                            }
                        } else if (cardsPlayed == 2) {
                            if (isCutting(nextOpponent, leadingCard.suit, STRICT)) {
                                // A cutter with no spades cannot trump, so the highest card of the
                                // suit can be played.
                                if (isSpadesEmpty(nextOpponent)) {
                                    selectedCard = highSuit;
                                }
                            } else if (secondCard.isGreater(winningCard)) {
                                selectedCard = secondCard;
                            }
                        }
                    }
                }
            }
        }
        // Defaults to the lowest card of the lead suit
        return selectedCard != null ? selectedCard : lowSuit;
    }

    @NonNull
    private Card getFreeKingAltMove(@NonNull Card finalPlay, byte lowestValue) {
        // Precondition: finalPlay's suit holds at least two cards; otherwise this throws.
        if (hand.size(finalPlay.suit) < 2) {
            throw new IllegalStateException("Internal Error: Suit must be more than 1 in order to free king");
        }

        Card alternate = null;
        Card betweenCard = hand.getCardSafely(finalPlay.suit, Hand.HIGHEST);

        // searching the other suits for the highest card that is below the top card of this suit
        for (byte suit = 0; suit < 4; suit++) {
            if (suit != 0 && betweenCard.suit != suit) {
                for (byte i = 0; i < hand.size(suit); i++) {
                    Card test = hand.getCardSafely(suit, i);
                    if (betweenCard.isGreater(test, true) && test.isGreater(alternate, true)) {
                        alternate = test;
                        break;
                    }
                }
            }
        }

        // Falls back to finalPlay when no alternate exists or it is unplayable, or when a
        // conserving player's alternate has a value below lowestValue.
        if (!isPlayable(alternate) || !is(CONSERVES) && isInAbsLowCards(alternate, lowestValue)) {
            alternate = finalPlay;
        }
        return alternate;
    }

    /**
     * <p>
     * Search for a single card or a group of card that can be lead when wanting to free up our king.
     * </p>
     */
    @Nullable
    private Card getFreeKingUpCard() {
        Card selectedCard = null;

        if (!is(ROOKIE)) {
            int stop = isAceHigh() ? 6 : 5;
            Card[] highCards = new Card[]{hand.getCard((byte) 0, Hand.HIGHEST), hand.getCard((byte) 1, Hand.HIGHEST),
                    hand.getCard((byte) 2, Hand.HIGHEST), hand.getCard((byte) 3, Hand.HIGHEST)};
            int[] suitSizes = new int[]{hand.size((byte) 0), hand.size((byte) 1),
                    hand.size((byte) 2), hand.size((byte) 3)};

            Card skippedPlay = null;
            // Suits of 2 to 5 cards are considered when spades hold 13 cards, and 2 to 4 cards
            // otherwise, shortest first.
            for (byte suitSize = 2; suitSize < stop; suitSize++) {
                for (byte suit = 0; suit < 4; suit++) {
                    // The top card must be within the absolute top 2 but not the current top card;
                    // the card led comes from below it.
                    if (suit != 0 && suitSizes[suit] == suitSize &&
                            !isFreeKingAttempted(suit) && !isCutThreaten(suit, STRICT) &&
                            isInAbsTopCards(highCards[suit], 2) && !isTopCard(highCards[suit])) {

                        Card testCard = hand.getCardSafely(suit, Hand.SECOND_HIGHEST);

                        // Conserving non-pros lead the lowest card of the suit instead of the
                        // second card.
                        if (is(CONSERVES) && !is(PRO)) {
                            testCard = hand.getCardSafely(suit, Hand.LOWEST);
                        }

                        // A pro keeps low second cards aside for a later choice
                        if (is(PRO) && isInAbsLowCards(testCard, stop)) {
                            if (!isPlayable(skippedPlay) || testCard.isGreater(skippedPlay, true)) {
                                skippedPlay = testCard;
                            }
                        } else {
                            selectedCard = testCard;
                            setFreeKingAttempted(suit);
                            return selectedCard;
                        }
                    }
                }
            }

            // There is a skipped play waiting to be chosen
            if (isPlayable(skippedPlay)) {
                selectedCard = getFreeKingAltMove(skippedPlay, (byte) stop);
                // The suit is marked attempted only when the held-back card itself is chosen. If
                // getFreeKingAltMove picks a card from another suit, the flag for this suit is
                // cleared.
                setFreeKingAttempted(skippedPlay.suit, selectedCard.equals(skippedPlay));
            }
        }
        return selectedCard;
    }


    /**
     * <p>
     * Obtain the highest card this hand can play. Although this will determine the card with
     * the highest value, it will make an extra analysis with options to skip spades.
     * </p>
     *
     * @param skipSpades Set true to skip the scan for a possible higher spade card
     * @return A Card object with the highest value from this hand. Use this for cutting plays
     * or scenarios when you know the other players will have to cut the book.
     * @throws IllegalStateException When hand is empty
     */
    @NonNull
    final Card getHighCard(boolean skipSpades) {

        if (hand.size() == 0) {
            throw new IllegalStateException("Internal: getting card from an empty hand.");
        }

        Card selectedCard = null;
        for (byte suit = 0; suit < 4; suit++) {
            if (!hand.isEmpty(suit)) {
                Card testCard = hand.getCardSafely(suit, Hand.HIGHEST);

                // Suit 0 is scanned first, so the top spade returns at once unless spades are
                // skipped while other suits remain.
                if (suit == 0) {
                    // The top spade is returned outright unless spades are skipped
                    if (!skipSpades || isOnlySpadesLeft()) {
                        return testCard;
                    }
                } else {
                    if (testCard.isGreater(selectedCard, true)) {
                        selectedCard = testCard;
                    }
                }
            }
        }

        if (!isPlayable(selectedCard)) {
            throw new IllegalStateException("Internal Error: Failed to get a high card");
        }

        return selectedCard;
    }

    /**
     * <p>
     * Obtain the highest card that can be played from a suit if it fits an attribute.
     * </p>
     *
     * @param size The size of the suit that we have to match to determine if this will play a card from it or not.
     * @return The highest card of a suit size as long as it fits the other attributes.
     */
    @Nullable
    private Card getHighCardBySuitSize(int size, boolean isStrict) {
        Card selectedCard = null;
        // Always returns null when this hand has no spades.
        if (!hand.isEmpty((byte) 0)) {
            Card[] potentialPlays = new Card[4];

            // pre processing on the important cards in this suit, testing if they would be playable and fit the attributes
            for (byte suit = 0; suit < 4; suit++) {
                // A strict pro only considers suits not yet led.
                if (suit != 0 && hand.size(suit) == size &&
                        (!isStrict || !is(PRO) || suitLeads[suit] == 0)) {

                    Card testCard = hand.getCardSafely(suit, Hand.HIGHEST);

                    // A high card that is not the top one is held back and the next card is led instead
                    if (size > 1 && !is(ROOKIE) && isInAbsTopCards(testCard, size) &&
                            !isTopCard(testCard) && (!is(AGGRESSIVE) || !is(PRO)
                            || suitLeads[suit] < size - 1)) {

                        potentialPlays[suit] = hand.getCard(suit, Hand.SECOND_HIGHEST);
                    } else {
                        potentialPlays[suit] = testCard;
                    }
                }
            }

            // Determine the better card from all the potential ones based off of the attributes
            for (Card card : potentialPlays) {
                if (card != null && card.isGreater(selectedCard, true)) {
                    // A rookie takes the first candidate that passes the comparison; others keep
                    // the greatest.
                    if (is(ROOKIE)) {
                        selectedCard = card;
                        break;
                    }
                    selectedCard = card;
                }
            }
        }

        return selectedCard;
    }

    /**
     * <p>
     * Select a card for this player while leading. This method activates when it has been
     * determined that this player is the leading player.
     * </p>
     *
     * @return Optimal card to play as the lead play
     */
    @NonNull
    Card getLeadPlay() {
        Logger.v(TAG, player.position + ": First play");
        Card testCard = getSuitWithGuaranteeBook(STRICT, STRICT);

        if (!isPlayable(testCard)) {
            // Only conserving players try a singleton's card first.
            if (is(CONSERVES)) {
                int targetSize = 1;

                Logger.v(TAG, player.position + ": play suit where you only have 2 cards in");
                // Playing off a high card and returning the lead
                testCard = getHighCardBySuitSize(targetSize, STRICT);
                if (isPlayable(testCard)) {
                    return testCard;
                }
            }

            testCard = getAceOrKing(STRICT);

            if (!isPlayable(testCard)) {

                // Butt into the partners cutting streak
                testCard = getCardPartnerCutting();
                if (!isPlayable(testCard)) {
                    boolean onlySpadesLeft = isOnlySpadesLeft();

                    // Spades are led when only spades remain, or when spades are broken for a
                    // player without the CONSERVES bit. A null from getSpadesLeadPlay lets the
                    // chain go on.
                    if ((onlySpadesLeft || game.getStats().isSpadesBroken() && !is(CONSERVES)) &&
                            !hand.isEmpty((byte) 0)) {
                        testCard = getSpadesLeadPlay();
                        if (isPlayable(testCard)) {
                            return testCard;
                        }
                    }

                    Logger.v(TAG, player.position + ": spades not broken");

                    testCard = getFeedToWinAlertPartner();

                    if (!isPlayable(testCard)) {
                        testCard = getHighCardBySuitSize(1, STRICT);
                        if (!isPlayable(testCard)) {

                            testCard = getSuitWithGuaranteeBook(STRICT, UNSTRICT);

                            if (!isPlayable(testCard)) {
                                // unboomerang our king
                                testCard = getFreeKingUpCard();

                                if (!isPlayable(testCard)) {
                                    testCard = getAceOrKing(UNSTRICT);
                                    if (!isPlayable(testCard)) {
                                        Logger.v(TAG, player.position + ": play suit where you only have 2 cards in");
                                        testCard = getHighCardBySuitSize(1, UNSTRICT);
                                        if (!isPlayable(testCard)) {
                                            testCard = getHighCardBySuitSize(2, STRICT);
                                            if (!isPlayable(testCard)) {
                                                boolean lastWeakPlayed;
                                                // A partner weak lead counts only when all of these
                                                // hold: one was recorded, the player is not a
                                                // rookie, it is not spades (suit 0), and the hand
                                                // still holds that suit. isLastWeakLeadPlayed allows
                                                // it once per suit per hand.
                                                lastWeakPlayed = !partnerLastWeakLead.equals(INVALID_LEAD) &&
                                                        !is(ROOKIE) && partnerLastWeakLead.byteValue() != 0 &&
                                                        !hand.isEmpty(partnerLastWeakLead);

                                                if (lastWeakPlayed && !isLastWeakLeadPlayed[partnerLastWeakLead]) {
                                                    Logger.v(TAG, "Playing where your partner last lead weak at");
                                                    isLastWeakLeadPlayed[partnerLastWeakLead] = true;
                                                    testCard = hand.getCardSafely(partnerLastWeakLead, Hand.HIGHEST);
                                                } else {
                                                    testCard = getHighCardBySuitSize(2, UNSTRICT);
                                                    if (!isPlayable(testCard)) {
                                                        if (lastWeakPlayed && !is(AGGRESSIVE)) {
                                                            isLastWeakLeadPlayed[partnerLastWeakLead] = true;
                                                            Logger.v(TAG, "Playing where your partner last lead weak at (2)");
                                                            testCard = hand.getCardSafely(partnerLastWeakLead, Hand.HIGHEST);
                                                        } else {
                                                            testCard = getSuitWithGuaranteeBook(UNSTRICT, UNSTRICT);
                                                            if (!isPlayable(testCard)) {

                                                                Logger.v(TAG, "Defaults: play high card not a spade!!!");
                                                                // Conserving players throw their lowest non-spade
                                                                // and others their highest. Both give a spade when
                                                                // only spades remain.
                                                                if (is(CONSERVES)) {
                                                                    testCard = getLowCard(SKIP_SPADES);
                                                                } else {
                                                                    testCard = getHighCard(SKIP_SPADES);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return testCard;
    }

    /**
     * <p>
     * Obtain the lowest card that this hand can play.
     * </p>
     *
     * @param skipSpades Set true to skip the search for a possible lower spade card
     * @return A Card object with the lowest value.
     * @throws IllegalStateException When the hand is empty
     */
    @NonNull
    final Card getLowCard(boolean skipSpades) {

        Card selectedCard;

        if (hand.size() == 0) {
            throw new IllegalStateException("Internal: getting card from an empty hand.");
        }

        if (isOnlySpadesLeft()) {
            selectedCard = hand.getCardSafely((byte) 0, Hand.LOWEST);

        } else {
            Card testCard = null;
            for (byte suit = 0; suit < 4; suit++) {
                if (!hand.isEmpty(suit) && (suit != 0 || !skipSpades)) {

                    Card card = hand.getCardSafely(suit, Hand.LOWEST);
                    // Among each suit's lowest cards, the one Card.isGreater ranks lowest wins.
                    if (!isPlayable(testCard) || testCard.isGreater(card, true)) {
                        testCard = card;
                    }
                }
            }
            selectedCard = testCard;

            if (!isPlayable(selectedCard)) {
                throw new IllegalStateException("Internal Error: Failed to get a low card");
            }
        }
        return selectedCard;
    }

    /**
     * <p>
     * Obtain the lowest card of the suit that beats the minimum card. If none does, the lowest card of the suit
     * is returned. When spades are asked for and the minimum card is not a spade, the lowest spade is returned.
     * </p>
     *
     * @param suit    The suit id to search in
     * @param minCard The minimum card that needs to be exceeded
     * @return A card of a suit that is playable from the AI's hand
     */
    @NonNull
    Card getLowCard(byte suit, @NonNull Card minCard) {
        Card selectedCard;

        if (hand.size() == 0) {
            throw new IllegalStateException("Internal: getting card from an empty hand.");
        }

        if (suit == 0 && !minCard.isSuit((byte) 0)) {
            selectedCard = hand.getCardSafely((byte) 0, Hand.LOWEST);
        } else {

            List<Card> cards = hand.getSuit(suit);
            int size = cards.size();
            if (size > 0) {
                size -= 1;  // Convert size to index of the list

                // Iterate through the list in reverse order
                for (int value = size; value > -1; value--) {
                    selectedCard = cards.get(value);
                    if (minCard.value < selectedCard.value) {
                        return selectedCard;
                    }
                }
            }
            selectedCard = hand.getCardSafely(suit, Hand.LOWEST);
        }
        return selectedCard;
    }

    /**
     * <p>
     * Retrieve a middle valued Spade card. The chosen position depends on the number of spades held and on the
     * aggression of the player.
     * </p>
     *
     * @return Middle spade card
     */
    @NonNull
    private Card getMiddleSpadeSafely() {
        int size = hand.size((byte) 0);
        Card card;
        if (size == 0) {
            throw new IllegalStateException("Internal Error: Cannot pull a Spade when there is none left");
        } else if (size == 1) {
            card = hand.getCardSafely((byte) 0, Hand.HIGHEST);
        } else if (size == 2) {
            card = hand.getCardSafely((byte) 0, Hand.LOWEST);
        } else {

            // Spades are ordered highest first, so index size / 2 lands mid-suit. With 4 spades it
            // is 2, the third highest. With 5 it is 2, or 3 for a conserving player. Aggressive
            // players offset it by Hand.HIGHER_CARD.
            byte index = (byte) Math.floor(size / 2);

            // The simplest of one of the cases.
            if (size == 3) {
                card = hand.getCardSafely((byte) 0, index);
            } else if (is(AGGRESSIVE)) {
                index += Hand.HIGHER_CARD;
                card = hand.getCardSafely((byte) 0, index);
            } else if (((size & 0x1) == 1) && is(CONSERVES)) {// true on odd numbers but not 3
                index++;
                card = hand.getCardSafely((byte) 0, index);
            } else {
                index = (byte) Math.floor(size / 2);
                card = hand.getCardSafely((byte) 0, index);
            }
        }
        return card;
    }

    /**
     * <p>
     * Select a card for this player. This method will analyze the current state of the game instance that
     * this hand is attached to, then determines which one of the logic engines to use in order to select from this
     * hand of cards.
     * </p>
     *
     * @return A playable card for this hand.
     */
    @NonNull
    public Card getPlay() {
        Card selectedCard;
        // A single card is forced, and getHighCard with spades included returns it.
        if (hand.size() == 1) {
            selectedCard = getHighCard(INCLUDE_SPADES);
        } else if (isFirstToPlay()) {
            selectedCard = getLeadPlay();
        } else if (!isLeadSuitEmpty()) {
            Card leadingCard = game.getStats().getBook().getLeadingCard();
            // A single card of the lead suit must be played.
            if (hand.size(leadingCard.suit) == 1) {
                selectedCard = hand.getCardSafely(leadingCard.suit, Hand.HIGHEST);
            } else {
                selectedCard = getFollowPlay();
            }
        } else {
            selectedCard = getCutPlay();
        }

        return selectedCard;
    }

    /**
     * <p>
     * Attempt to evacuate low or null value cards from the hand in preparation for a cut threat.
     * In other words, the action of playing off low cards or discard cards (which are usually cards
     * with the lowest value in a suit), is seen as playing off.
     * </p>
     *
     * @return Returns a card that is playable for the state of the play. If one does not exist, the
     * lowest one from the hand is forced out as the selected card. Null is NEVER returned
     */
    @NonNull
    private Card getPlayOff() {

        boolean isTeamPlay = game.getSettings().isTeamsOn;
        Logger.v(TAG, player.position + ":: entering play off");

        if (!hand.isEmpty((byte) 0)) {
            Logger.v(TAG, player.position + ":: have spades");
            if (isOnlySpadesLeft()) {
                return hand.getCardSafely((byte) 0, Hand.LOWEST);
            } else {

                // Pros run passes 0 to 2; everyone else runs only pass 2. Passes 0 and 1 spare
                // suits the partner is a cut threat in. Pass 0 also spares the unled suits
                // described below.
                int skillLevel = is(PRO) ? 0 : 2;
                Card testCard;

                for (int toggle = skillLevel; toggle < 3; toggle++) {
                    for (byte size = 1; size < 4; size++) {
                        for (byte suit = 0; suit < 4; suit++) {
                            if (hand.size(suit) == size && suit != 0) {

                                // Priority ditching: keep suits whose top cards have not been led yet
                                if (toggle == 0) {
                                    testCard = hand.getCardSafely(suit, Hand.HIGHEST);

                                    // && binds tighter than ||. The suit is spared when it is an
                                    // unled doubleton whose top card is among the absolute top 2
                                    // but is not the top card, or when it is unled and holds the
                                    // top card.
                                    if ((isInAbsTopCards(testCard, 2) && size == 2) &&
                                            !isTopCard(testCard) && suitLeads[suit] == 0||
                                            isTopCard(testCard) &&
                                            suitLeads[suit] == 0) {
                                        continue;
                                    }
                                }

                                if (toggle >= 2 ||
                                        (!isTeamPlay || !isCutThreat(game.getPartner(player), suit, UNSTRICT))) {

                                    testCard = hand.getCardSafely(suit, Hand.LOWEST);

                                    // A card still within the top `size` unplayed cards is kept.
                                    // For example, the lower card of a doubleton is kept when the
                                    // only unplayed card above it is our own top card.
                                    if (!isInTopCards(testCard, size)) {
                                        return testCard;
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }

        if (is(PRO)) {

            Logger.v(TAG, player.position + ":: Entering advanced play off");

            // With no spades, the lowest card of the largest suit holding 2 or more cards is
            // dumped. The block after this loop is reached only when every suit holds at most one
            // card.
            if (hand.isEmpty((byte) 0)) {
                // Dump from the largest suit
                for (byte size = 13; size >= 2; size--) {
                    for (byte suit = 0; suit < 4; suit++) {
                        if (size == hand.size(suit)) {
                            return hand.getCardSafely(suit, Hand.LOWEST);
                        }
                    }
                }

                // The next opponent led: dump from a suit that they are cutting
                Book book = game.getStats().getBook();
                book.getWinningPosition();
                byte leadPosition = book.leadPosition;
                byte opponent = game.getOpponent(player, SpadesGame.NEXT_OPPONENT);

                if (leadPosition == opponent) {
                    for (byte size = 13; size >= 1; size--) {
                        for (byte suit = 0; suit < 4; suit++) {
                            if (size == hand.size(suit) && isCutting(leadPosition, suit, UNSTRICT)) {
                                return hand.getCardSafely(suit, Hand.LOWEST);
                            }
                        }
                    }
                }
            }
        }

        Logger.v(TAG, player.position + ":: defaults to low card");
        return getLowCard(SKIP_SPADES);
    }

    /**
     * <p>
     * Select a spade for this player to lead, used when spades are broken or only spades are left.
     * </p>
     *
     * @return A spade to lead, or null if no spade lead fits, in which case getLeadPlay() goes on
     * to other suits
     */
    @Nullable
    private Card getSpadesLeadPlay() {
        Card testCard = null;
        byte p = player.position;
        byte nextOpponent = game.getOpponent(p, SpadesGame.NEXT_OPPONENT);
        byte prevOpponent = game.getOpponent(p, SpadesGame.PREV_OPPONENT.byteValue());

        Card lowestSpade = hand.getCard((byte) 0, Hand.LOWEST);
        Card topSpade = hand.getCard((byte) 0, Hand.HIGHEST);

        Logger.v(TAG, p + ": spades broken or only have spades left");


        StatsController stats = game.getStats();
        Card secondCard = hand.getCard((byte) 0, Hand.SECOND_HIGHEST);
        boolean onlySpades = isOnlySpadesLeft();
        int size = hand.size((byte) 0);

        // Give the other guys a chance to cut in partners suit or head off the Opponent if they are
        // going after the opponents spades
        if (game.getSettings().isTeamsOn && isOnWinAlert(game.getPartner(player), (byte) 0) &&
                onlySpades && is(AGGRESSIVE)) {
            testCard = lowestSpade;
        } else {

            // Cut triggered into Spades
            if (is(PRO) && (isOnWinAlert(nextOpponent, (byte) 0) || isOnWinAlert(prevOpponent, (byte) 0)) &&
                    (size > 1 || is(AGGRESSIVE))) {
                if (isTopCard(topSpade)) {
                    //throw the top spade
                    testCard = topSpade;
                } else {
                    // throw the lowest spade
                    testCard = lowestSpade;
                }
            } else {

                int top = 10;
                if (secondCard != null) {
                    // Number of spade values above secondCard, e.g. 2 for secondCard value 10 of
                    // 13. It stays 10 with a single spade.
                    top = getSuitSize((byte) 0) - secondCard.value - 1;
                }

                if (isTopCard(topSpade)) {

                    Logger.v(TAG, p + ": have top spade");

                    // The top spade is led in any of these cases: the second spade is within the
                    // top 4 unplayed and the spade count reaches top - 1, getBookIndex() exceeds
                    // 4, the player is a rookie, or the player is aggressive.
                    if (isInTopCards(secondCard, 4) && size >= top - 1 ||
                            stats.getBookIndex() > 4 || is(ROOKIE) || is(AGGRESSIVE)) {
                        testCard = topSpade;
                        return testCard;
                    }
                }
                boolean isTopSpade = isInAbsTopCards(topSpade, 4);

                if (isTopSpade && is(AGGRESSIVE)) {

                    Logger.v(TAG, p + ": have a high spade");

                    if (size > 3 && isInAbsTopCards(secondCard, 4) && size >= (top - 1)) {

                        testCard = getMiddleSpadeSafely();
                        return testCard;
                    }
                }

                double percentOfSpades = (double) size / hand.size();

                // Pros with a large share of spades (over 49% if aggressive, 65% otherwise) lead
                // from the middle.
                if (is(PRO) && percentOfSpades > (is(AGGRESSIVE) ? .49 : .65)) {
                    testCard = getMiddleSpadeSafely();

                } else if (is(ROOKIE) || !onlySpades) {
                    // testCard is still null here, so a rookie, or anyone still holding other
                    // suits, gives up on a spade lead and getLeadPlay moves on.
                    return testCard;

                } else {
                    Logger.d(TAG, p + ": Experienced with only spades left");
                    if (is(CONSERVES)) {
                        testCard = lowestSpade;
                    } else if (isTopSpade) {
                        Logger.d(TAG, p + ": Have a top spade");
                        if (is(AGGRESSIVE)) {
                            testCard = secondCard;
                        } else {
                            testCard = getMiddleSpadeSafely();
                        }
                    }
                }
            }
        }
        return testCard;
    }

    /**
     * <p>
     * Obtain the number of cards in a suit of the deck.
     * </p>
     *
     * @param suit The suit for which the size will be of.
     * @return the number of cards in the suit, played or not.
     */
    private int getSuitSize(byte suit) {
        return cardsPlayed[suit].length;
    }

    /**
     * <p>
     * Extract a card from a skilled or experienced hand only. This point is to only extract cards that are guaranteed
     * to push the book.
     * </p>
     *
     * @return A card from the hand which is a guaranteed book or a partner's partial book push.
     */
    @Nullable
    private Card getSuitWithGuaranteeBook(boolean considerWinAlert, boolean isStrict) {
        Card selectedCard = null;

        // Only runs when leading and not a rookie.
        if (!(is(ROOKIE) || !isFirstToPlay())) {
            int size;
            // Suits of 1 to 5 cards when strict, 1 to 7 otherwise, shortest first.
            int stop = isStrict ? 6 : 8;
            boolean isPlayable;
            Logger.v(TAG, "In get suit with guarantee book");

            for (size = 1; size < stop; size++) {
                for (byte suit = 0; suit < 4; suit++) {
                    if (suit != 0 && size == hand.size(suit)) {
                        Card test = hand.getCard(suit, Hand.HIGHEST);

                        if (test != null && isPlayable(test) &&
                                !isCutThreaten(suit, considerWinAlert)) {
                            isPlayable = true;

                            if (!isTopCard(test)) {
                                // Without the top card, every other player but the partner must be
                                // seen cutting this suit
                                for (byte position = 0; position < 4; position++) {
                                    if (position != player.position &&
                                            !(game.getSettings().isTeamsOn && position == game.getPartner(player))) {

                                        if (!isCutting(position, suit, STRICT)) {
                                            isPlayable = false;
                                            break;
                                        }
                                    }
                                }
                            }

                            // Strict mode also needs the suit led fewer than 3 times when spades
                            // hold 13 cards, or fewer than 2 times otherwise.
                            if (isPlayable && (!isStrict || suitLeads[suit] < (isAceHigh() ? 3 : 2))) {
                                Logger.v(TAG, "Playing suit with guarantee book");
                                selectedCard = test;
                                break;
                            }
                        }
                    }
                }

                if (selectedCard != null) {
                    break;
                }
            }
        }
        return selectedCard;
    }

    /**
     * <p>
     * Determine if the indicated personality feature is activated. These are the following features:
     * <ul>
     * <li>{@link #BALANCED}</li>
     * <li> {@link #AGGRESSIVE}</li>
     * <li> {@link #CONSERVES}</li>
     * <li> {@link #ROOKIE}</li>
     * <li> {@link #EXPERIENCED}</li>
     * <li> {@link #PRO}</li>
     * </ul>
     * </p>
     *
     * @param feature Target feature for verification
     * @return True if the target personality feature can be observed in this player unit, otherwise false
     */
    boolean is(byte feature) {
        // A feature counts only when all of its bits are set. GET_AGGRESSION is 0x01, the same bit
        // as CONSERVES, so is(GET_AGGRESSION) is true exactly for conserving players.
        // GET_EXPERIENCE is 0, so is(GET_EXPERIENCE) would match every DNA.
        return (aiDNA & feature) == feature;
    }

    /** Determine if the spade suit holds 13 cards */
    boolean isAceHigh() {
        return getSuitSize((byte) 0) == 13;
    }

    /**
     * <p>
     * Determine if a player still has spades and is cutting the suit, and, when asked for, is on win alert
     * in it.
     * </p>
     *
     * @param player         The player position to verify if this cutting or has alerted its intentions
     * @param suit           Target suit to play off of
     * @param considerAlerts Also require a win alert for the player in this suit
     */
    private boolean isCutThreat(byte player, byte suit, boolean considerAlerts) {
        return !isSpadesEmpty(player) && isCutting(player, suit, STRICT) &&
                (!considerAlerts || isOnWinAlert(player, suit));
    }

    /**
     * Check to see if a cutter is threatening us or it looks that what they were trying to do
     *
     * @param suit           The suit id of the suit sought for cutting
     * @param considerAlerts Also require a win alert for the cutting opponent
     * @return True if there is a threat to both your top and even low cards
     */
    private boolean isCutThreaten(byte suit, boolean considerAlerts) {
        boolean threatening = false;
        if (!is(ROOKIE)) {

            // Experienced players overlook the threat some of the time
            if (is(EXPERIENCED)) {
                if (SpadesGame.random == null) {
                    SpadesGame.random = new Random();
                }
                // Experienced players ignore the threat when nextInt(9) gives 0 to 3, i.e. 4 times
                // in 9. The shared Random is created on first use.
                if (SpadesGame.random.nextInt(9) < 4) {
                    return false;
                }
            }

            byte nextOpponent = game.getOpponent(player, SpadesGame.NEXT_OPPONENT);
            byte prevOpponent = game.getOpponent(player, SpadesGame.PREV_OPPONENT.byteValue());

            if (isCutThreat(nextOpponent, suit, considerAlerts) ||
                    isCutThreat(prevOpponent, suit, considerAlerts)) {

                return true;
            }

            // In teams only the two opponents are checked; solo games also check the player two
            // seats on. The partner is never a threat here.
            if (!game.getSettings().isTeamsOn) {
                if (isCutThreat(game.getOpponent(player, SpadesGame.ACROSS_OPPONENT), suit, considerAlerts)) {

                    return true;
                }
            }
        }
        return threatening;
    }

    /**
     * <p>
     * Determine if the designated position is cutting in the suit.
     * </p>
     *
     * @return True if the player was seen not following this suit, or, when strict, if this hand holds every
     * unplayed card of the suit
     */
    boolean isCutting(byte player, byte suit, boolean isStrict) {
        // playerCuts is set only from onPlay. When strict, a pro holding every unplayed card of
        // the suit sees every player as cutting it.
        return playerCuts[player][suit] || (isStrict && isSuitOwned(suit));
    }

    /**
     * Determine if this AI is leading the current book
     *
     * @return True if this player was the first to play
     */
    private boolean isFirstToPlay() {
        return game.getStats().getBook().getCardsPlayed() == 0;
    }

    /**
     * Determine if this suit has been freed up on. Freeing in this case does usually only consider the top
     * most King or the Ace.
     *
     * @param suit Suit to determine if the king ride play has already been evacuated for this play.
     * @return True if this suit already has the attempted flag set.
     */
    private boolean isFreeKingAttempted(byte suit) {
        return kingRideAttempts[suit];
    }

    /**
     * <p>
     * Determine if the designated card's value is below the given value.
     * </p>
     *
     * @param card     The target card
     * @param topValue The value the card has to be under
     * @return True if the card's value is below topValue
     */
    boolean isInAbsLowCards(@Nullable Card card, int topValue) {
        return card != null && card.value < topValue;
    }

    /**
     * Counts down from the top by value alone, ignoring played cards. In a 13-card suit, minValue
     * 2 accepts values 11 and 12.
     */
    boolean isInAbsTopCards(@Nullable Card card, int minValue) {
        return card != null && (getSuitSize(card.suit) - 1 - card.value) < minValue;
    }

    /**
     * <p>
     * Determine in the designated card's value is inside of the minimum top value of permissible cards.
     * For example, if you are wanting to know if a suit card is in the top 4 cards, you can set v = 4.
     * Any values of 3 or below, would return true.
     * </p>
     * <p>
     * Cards that are played will not be counted and it is expected that a card can be played if the true count
     * is within the range of topCards. Eg, if you are checking for v = 2, and the first 2 cards in the suit
     * have been played, the third card will still be counted as the 2 highest cards in that suit
     * </p>
     *
     * @param card     The target card to determine the high root of
     * @param minValue The number of top cards
     * @return True if the target card is in the top cards
     */
    boolean isInTopCards(@Nullable Card card, int minValue) {
        boolean isInRange = false;
        if (card != null) {
            int rank = 0;
            byte mark = (byte) (card.value + 1);
            int suitSize = getSuitSize(card.suit);

            // While game.getBooksPlayed() is 0, the absolute rank is used. After that only
            // unplayed higher cards count, including those in this hand. Example: value 9 of 13
            // with value 12 played gives rank 2, so it is within the top 3.
            if (game.getBooksPlayed() != 0) {
                for (byte position = mark; position < suitSize; position++) {
                    if (!isPlayed(card.suit, position)) {
                        rank++;
                    }
                }
            } else {
                rank = suitSize - 1 - card.value;
            }

            if (rank < minValue) {
                isInRange = true;
            }
        }

        return isInRange;
    }

    /**
     * <p>
     * Determine in the designated card's value is inside of the minimum top value of permissible cards.
     * For example, if you are wanting to know if a suit card is in the top 4 cards, you can set v = 4.
     * Any values of 3 or below, would return true.
     * </p>
     * <p>
     * Cards that are played will NOT be counted and it is expected that a card can be played if the true count
     * is within the range of topCards. Eg, if you are checking for v = 2, and the first 2 cards in the suit
     * have been played, the third card will still be counted as the 2 highest cards in that suit
     * </p>
     *
     * @param card        The target card to determine the high root of
     * @param minValue    The number of top cards
     * @param includeHand When true, all but one of the cards in this hand that are higher than card are not counted
     * @return True if the target card is in the top cards
     */
    boolean isInTopCards(@Nullable Card card, int minValue, boolean includeHand) {
        boolean isInRange = false;
        if (card != null) {
            int total = 0;
            byte position = (byte) (card.value + 1);
            int suitSize = getSuitSize(card.suit);

            for (byte mark = position; mark < suitSize; mark++) {
                if (!isPlayed(card.suit, mark)) {
                    total++;
                }
            }

            // All but one of our own higher cards are discounted. Example: nothing played, card
            // value 10 of 13, and we hold 12 and 11. The total of 2 becomes 1, so the card is
            // within the top 2.
            if (includeHand) {
                int subtract = 0;
                for (Card testCard : hand.getSuit(card.suit)) {
                    if (testCard.isGreater(card)) {
                        // Stops at the first held card that is not above it, since suits are
                        // ordered highest first.
                        subtract--;
                    } else {
                        break;
                    }
                }

                if (subtract < 0) {
                    subtract++;
                }

                total += subtract;
            }

            if (total < minValue) {
                isInRange = true;
            }
        }

        return isInRange;
    }

    /** Determine if this hand has no cards in the lead suit */
    boolean isLeadSuitEmpty() {
        return hand.isEmpty(game.getStats().getBook().getLeadingCard().suit);
    }

    /**
     * <p>
     * Determine if all the lower cards in the range of this card are played.
     * </p>
     *
     * @param card The card that will be probed for determining it the lowest card
     * @return true if the Card is the lowest unplayed card in the suit
     */
    private boolean isLowCard(@Nullable Card card) {
        boolean isLow = false;

        if (card != null) {
            // Value 0 has nothing below it and is always low.
            for (byte position = (byte) (card.value - 1); position >= 0; position--) {
                if (!isPlayed(card.suit, position)) {
                    return isLow;
                }
            }
            isLow = true;
        }

        return isLow;
    }

    /**
     * <p>
     * Determine if there is a cut alert warning on a target player for a suit.
     * It is set when the player played a high card of the lead suit that did not win the book.
     * </p>
     *
     * @param playerPos: Position to be extracted if on winAlert
     * @param suit:      The suit to extract the value of winAlert
     */
    private boolean isOnWinAlert(byte playerPos, byte suit) {

        return winAlert[playerPos][suit];
    }

    /**
     * @return True if all cards left are spades in this hand
     */
    boolean isOnlySpadesLeft() {

        return hand.size() == hand.size((byte) 0);
    }

    /**
     * <p>
     * Determine if this card is currently playable. When leading, a spade is only playable if spades are broken
     * or only spades are left. When following, the card has to follow the lead suit unless this hand has none of it.
     * </p>
     *
     * @param testCard the card to be tested for validity
     */
    public boolean isPlayable(@Nullable Card testCard) {
        boolean isPlayable = false;

        if (testCard != null) {

            StatsController stats = game.getStats();
            if (isFirstToPlay()) { //  This hand is leading the book
                // A spade may lead only if spades are broken or the hand holds nothing else.
                isPlayable = isOnlySpadesLeft() || !testCard.isSuit((byte) 0) || stats.isSpadesBroken();
            } else {    // This hand is following the lead
                Card leadCard = stats.getBook().getLeadingCard();

                if (leadCard == null) {
                    throw new IllegalStateException("Internal Error: Lead card in the current book is not set");
                }

                isPlayable = testCard.isSuit(leadCard) || hand.isEmpty(leadCard.suit);
            }
        }
        return isPlayable;
    }

    /**
     * <p>
     * Determine if a card has already been played.
     * </p>
     *
     * @param suit  The suit that the card belongs to
     * @param value The value of the card in that which is used to extract the card
     * @return True if the suit card has already been played
     */
    boolean isPlayed(byte suit, int value) {
        return cardsPlayed[suit][value];
    }


    boolean isSpadesEmpty(byte position) {
        boolean empty = false;

        if (position == player.position) {
            empty = hand.isEmpty((byte) 0);
        } else if (!is(ROOKIE) && (noSpades[position] || isSuitOwned((byte) 0))) {
            empty = true;
        }

        return empty;
    }

    /**
     * <p>
     * Check the tracking list which contains the suits that are currently being cut into
     * by the opponents and the partner.
     * </p>
     *
     * @param suit Suit to be verified if it has been cut into by a player
     * @return True if present
     */
    private boolean isSuitBeingCut(byte suit) {

        boolean cut = false;

        for (byte playerPosition = 0; playerPosition < 4; playerPosition++) {
            // Unstrict, so only observed cuts count. onPlay never marks this player's own
            // position.
            if (isCutting(playerPosition, suit, UNSTRICT)) {
                cut = true;
                break;
            }
        }

        return cut;
    }

    /**
     * <p>
     * Determine if you have all the unplayed cards in this suit. Only a pro keeps track of this.
     * </p>
     *
     * @param suit the suit id of the suit to be tested
     * @return True if you own all the cards in this suit that has yet to be played.
     */
    boolean isSuitOwned(byte suit) {

        boolean yours = false;

        // Example: 13 spades with 9 played and 4 held gives true. Through isCutting(STRICT) and
        // isSpadesEmpty, a pro who owns the suit treats every other player as cutting it, or as
        // having no spades.
        if (is(PRO)) {

            int top = getSuitSize(suit);
            int count = top;

            for (byte x = 0; x < top; x++) {
                if (isPlayed(suit, x)) {
                    count--;
                }
            }

            if (count == hand.size(suit)) {
                yours = true;
            }
        }
        return yours;
    }

    /**
     * <p>
     * Determine if the designated card is the top most in the range of this suit. If someone were to ask you
     * what the top most live card is in the suit. Types of cards here can be seen as Aces and Kings in play.
     * </p>
     *
     * @param card The card that will be probed for determining it the highest card
     * @return true if the Card is the highest card in the suit
     */
    boolean isTopCard(@Nullable Card card) {
        boolean isTop = false;

        if (card != null) {
            int suitSize = getSuitSize(card.suit);

            // Cards still in this hand count as unplayed, so a card sitting under our own higher
            // card is not the top card.
            for (int position = card.value + 1; position < suitSize; position++) {
                if (!isPlayed(card.suit, position)) {
                    return isTop;
                }
            }
            isTop = true;
        }
        return isTop;
    }

    /** Determines if the game appears to be a losing venture for this
     * player at its current stand.
     *
     * @param allowPartner, false will get the output of the single player.
     * @return True if a loss is concerning at the latest standards.
     */
    /* package */
    abstract boolean isLosingConcerning(boolean allowPartner);

    public abstract boolean getNoSpadesAction();

    public abstract boolean getNoSpadesRejectionAction();

    /**
     * <p>
     * Gather all the important information on this book that needs to be
     * recorded and analyzed. Method will be called upon booking the hand.
     * </p>
     *
     * @param book The cards that were played as part of the book
     */
    @Override
    public void onBook(@NonNull Book book) {

        byte playerPlace;
        Card leadCard = book.getLeadingCard();
        Card winningCard = book.getWinningCard();
        Card playerCard;
        player.setMood(Player.getRandomMood());

        if (leadCard == null || winningCard == null) {
            throw new IllegalStateException("Hand was booked w/o a lead card and/or w/o a winning card");
        }

        // Get the last weak partner lead if it is on
        if (game.getSettings().isTeamsOn) {

            if (!is(ROOKIE) && book.leadPosition == game.getPartner(player)) {
                if (!leadCard.equals(winningCard)) {
                    // The partner's lead was weak when it lost and was outside the top 6 (spades)
                    // or top 4 (other suits), after discounting our own higher cards.
                    if (!isInTopCards(leadCard, (leadCard.suit == 0) ? 6 : 4, true)) {
                        Logger.v(TAG, "LeadSuit: " + leadCard.suit);
                        partnerLastWeakLead = leadCard.suit;
                    }
                }
            }


            // Partner was expected to cut this book
            if (isPartnerExpectedToCut) {

                // No spade was led and none won, so partner did not cut and is taken to have no spades
                if (!(winningCard.isSuit((byte) 0) || leadCard.isSuit((byte) 0))) {
                    setNoSpades(game.getPartner(player.position));
                }
                // Cleared after every book, so the flag covers one book only.
                setPartnerExpectedToCut(false);
            }
        }

        // Loop through each hand, and watch for the winAlert play
        for (playerPlace = 0; playerPlace < 4; playerPlace++) {
            playerCard = book.getCard(playerPlace);

            // Win alert: another player followed suit with a card in the absolute top 2 (top 4 for
            // spades) and still lost the book. Once set it stays until onHandStart.
            if (playerPlace != player.position && !isOnWinAlert(playerPlace, leadCard.suit) &&
                    !winningCard.equals(playerCard) && leadCard.isSuit(playerCard) &&
                    isInAbsTopCards(playerCard, leadCard.isSuit((byte) 0) ? 4 : 2)) {

                setWinAlert(playerPlace, leadCard.suit);
            }
        }

        // Only pros change aggression, and it is re-evaluated after every book.
        if (isLosingConcerning(true)) {
            setAggression(AGGRESSIVE);
        } else {
            setAggression(ORIGINAL_AGGRESSION);
        }
    }

    @Override
    public void onHandStart() {
        for (byte x = 0; x < 4; x++) {
            int cardCount = getSuitSize(x);

            for (int y = 0; y < cardCount; y++) {
                // x is the suit for cardsPlayed but the player for playerCuts and winAlert. The y
                // < 4 guard keeps the 4 by 4 arrays in bounds; every cell is cleared as long as
                // each suit holds at least 4 cards.
                if (y < 4) {
                    playerCuts[x][y] = false;
                    winAlert[x][y] = false;
                }
                cardsPlayed[x][y] = false;
            }

            isLastWeakLeadPlayed[x] = false;
            noSpades[x] = false;
            kingRideAttempts[x] = false;

            suitLeads[x] = 0;
            suitCardCount[x] = 0;
        }

        countForSpadesAvailablePlay = 0;
        partnerLastWeakLead = INVALID_LEAD;
        isPartnerExpectedToCut = false;

        // The working aggression in aiDNA is recomputed each hand; ORIGINAL_AGGRESSION never
        // changes.
        if (isLosingConcerning(true)) {
            setAggression(AGGRESSIVE);
        } else {
            setAggression(ORIGINAL_AGGRESSION);
        }
    }

    @Override
    public void onPlay(@NonNull Card card, byte position) {
        StatsController stats = game.getStats();

        cardsPlayed[card.suit][card.value] = true;

        suitCardCount[card.suit]++;

        // The leader's card counts as a lead of its suit. Any other player who does not follow is
        // recorded as cutting the lead suit; this player's own plays are never recorded.
        if (stats.getBook().leadPosition == position) {

            suitLeads[card.suit]++;

        } else if (position != player.position) {

            // This card is being played by one of our opponents or partner
            Card leadCard = stats.getBook().getLeadingCard();

            // cutting or dumping
            if (!card.isSuit(leadCard)) {

                setCutter(position, leadCard.suit);

                // Did not follow a spade lead: out of spades
                if (leadCard.isSuit((byte) 0)) {
                    // Not following a spade lead marks the player as having no spades. Rookies
                    // never infer this from the arrays, so for them it is always set.
                    if (!isSpadesEmpty(position)) {
                        setNoSpades(position);
                    }
                }
            }
        }
    }

    @Override
    public void onSave(@NonNull SourMap prefs) {

        // Keys are prefixed with the position, so four AIs can share one map. Per-suit rows also
        // get the suit index as a suffix, matching the constructor's reads.
        int p = player.position;
        prefs.put(p + PREF_SPADES_AVAILABLE_FOR_CUT, countForSpadesAvailablePlay);
        prefs.put(p + PREF_EXPECT_PARTNER_TO_CUT, isPartnerExpectedToCut);
        prefs.put(p + PREF_PLAYEDNOSPADES, noSpades);
        prefs.put(p + PREF_KING_RIDE_ATTS, kingRideAttempts);
        prefs.put(p + PREF_STALESUITLEADS, suitLeads);
        prefs.put(p + PREF_SUITCARDS_PLAYED, suitCardCount);
        prefs.put(p + PLAYER_GAME_DNA, aiDNA);
        prefs.put(p + PREF_LAST_WEAK_LEAD_LIST, isLastWeakLeadPlayed);
        prefs.put(p + PREF_PARTNER_LAST_WEAK_LEAD, partnerLastWeakLead);
        prefs.put(p + PF_SPADES_AVAILABLE_FOR_CUTS, spadesAvailableForCuts);
        prefs.put(p + PREF_ORIGINAL_AGGRESSION, ORIGINAL_AGGRESSION);

        for (byte i = 0; i < 4; i++) {

            prefs.put(p + PREF_CARDS_PLAYED + i, cardsPlayed[i]);
            prefs.put(p + PREF_ONWINALERT + i, winAlert[i]);
            prefs.put(p + PREF_PLAYER_CUTS + i, playerCuts[i]);
        }
    }

    final boolean setAggression(byte level) {
        boolean success = false;
        if (is(PRO) && !is(level)) {
            Logger.v(TAG, player + " Aggression changed from: " +
                    (aiDNA & level) + " to " + level);
            // Rebuilds the DNA as PRO | level, replacing every other bit. Returns false for
            // non-pros or when level is already set.
            aiDNA = PRO | level;
            success = true;
        }
        return success;
    }

    /**
     * <p>
     * When the player plays a card that is not of the lead suit, this method is called
     * to mark the player as cutting in the lead suit.
     * </p>
     *
     * @param position The player position that will cut
     * @param suit     The suit that this player set to cut in
     */
    private void setCutter(byte position, byte suit) {

        playerCuts[position][suit] = true;

    }

    /**
     * Mark whether the king ride has been attempted in this suit.
     *
     * @param suit Suit to mark for the ride. The king must be in the hand of the AI
     * @param attempted True if the ride has been attempted
     */
    private void setFreeKingAttempted(byte suit, boolean attempted) {
        kingRideAttempts[suit] = attempted;
    }

    private void setFreeKingAttempted(byte suit) {

        setFreeKingAttempted(suit, true);
    }

    /** Mark the player as having no spades left */
    private void setNoSpades(byte player) {
        noSpades[player] = true;
    }

    /**
     * Mark whether the partner is expected to cut the current book
     */
    private void setPartnerExpectedToCut(boolean cutExpected) {
        isPartnerExpectedToCut = cutExpected;
    }

    /** Process the onWinAlert mechanics for the player position and suit */
    private void setWinAlert(byte playerPos, byte suit) {

        winAlert[playerPos][suit] = true;
    }

    /**
     * <p>
     * Update the variable assigned to count the number of spade cards that the player can expect to cut with.
     * </p>
     */
    final void updateSpadesAvailableForCuts() {

        byte size = (byte) hand.size((byte) 0);
        byte cardsLeft = size;

        // Rookies, or hands with only spades left, count every spade
        if (size > 0 && !is(ROOKIE) && !isOnlySpadesLeft()) {

            byte guessedPlays = 0;

            // Walks the spades from highest down. Example with 13 spades, holding spade values 12,
            // 9 and 3 plus other suits: 12 costs 1, leaving cardsLeft at 2. 9 costs 3 - 1 + 1 = 3,
            // which is more than 2, so it is skipped unless the player conserves, in which case it
            // is spent and leaves -1. 3 then costs more than what is left. The result is 2, or -1
            // for a conserving player.
            for (byte count = 0; count < size; count++) {

                Card card = hand.getCardSafely((byte) 0, count);
                // The number of spades needed to make this card good: every higher spade of the
                // deck, played or held, less those already spent on higher spades, plus the card
                // itself.
                int spadesAbove = getCardsHigher(card, true) - guessedPlays + 1;

                // Spend spades to cover the ones above this card
                if (spadesAbove <= cardsLeft) {
                    cardsLeft -= spadesAbove;
                    guessedPlays += spadesAbove;
                } else if (spadesAbove - 1 == cardsLeft && is(CONSERVES)) {
                    cardsLeft -= spadesAbove;
                    guessedPlays += spadesAbove;
                }
            }
        }

        spadesAvailableForCuts = cardsLeft;
    }
}
