/*
 * Runs the points-scoring variant of the spades game on top of SpadesGame. After the deal it may
 * run a blind nil bidding round, then a regular bidding round, and then a card passing cycle
 * between nil bidders and their partners before play starts. Requests go out through
 * dispatchBidRequest and dispatchPassCardRequest, answers come back through sendBid and
 * sendPassCard, and onBid and onCardPass advance biddingIndex to the next seat. The flags,
 * biddingIndex, cardPassType and cardPasserTurn are written by onSave and read back in
 * onInitialize, so onContinue can resume the pending request. In run type GROUP_PLAY the host
 * drives every step and clients forward their own bids and passes as messages; validateGame and
 * onEnd decide and announce the result.
 */
package com.obvaren.spadesrun;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvaren.sourcandy.Client;
import com.obvaren.sourcandy.Message;
import com.obvaren.sourcandy.utils.Animation;
import com.obvaren.sourcandy.utils.Logger;
import com.obvaren.sourcandy.utils.SourMap;
import com.obvaren.sourcandy.utils.StatisticalAdapter;
import com.obvaren.sourcandy.widget.Dialog;
import com.obvaren.spadesrun.listener.OnBidListener;
import com.obvaren.spadesrun.listener.OnCardPassListener;
import com.obvaren.spadesrun.settings.PointsSettings;
import com.obvaren.spadesrun.settings.Preferences;
import com.obvaren.spadesrun.settings.Settings;
import com.obvaren.spadesrun.stats.PointsStatsController;
import com.obvaren.spadesrun.stats.StatsController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PointsGame extends SpadesGame implements OnBidListener, OnCardPassListener {

    private static final String TAG             = "PointsGame";
    /**
     * Keys returned by getSavePath and getSavePathBool; hasSavedInstance checks the boolean one.
     */
    private static final String SAVED_PATH      = "_pOINTS_game_series";
    private static final String SAVED_BOOL      = "_Points_game_bool";
    /**
     * Keys under which onSave stores the bidding and card passing state that onInitialize
     * restores.
     */
    private static final String PREF_IS_BIDDING = "com.obvaren.spadesrun.pointsgame.is_bidding";
    private static final String PREF_IS_BLIND_BIDDING = "com.obvaren.spadesrun.pointsgame.is_blind_bidding";
    private static final String PREF_IS_PASSING_CARDS = "com.obvaren.spadesrun.pointsgame.is_passing_cards";
    private static final String PREF_BIDDING_INDEX    = "com.obvaren.spadesrun.pointsgame.bidding_index";
    private static final String PREF_CARD_PASS_TYPE   = "com.obvaren.spadesrun.pointsgame.card_pass_type";
    private static final String PREF_CARD_PASSER_TURN = "com.obvaren.spadesrun.pointsgame.card_passer_turn";
    /**
     * Marker written into all three bid bytes when a client sends no bid; the host turns a
     * SEND_BID whose first bid byte equals it into a null bid.
     */
    private static final Byte NULL_BID = -15;

    public static final byte MAX_CARDS_ALLOWED_TO_PASS = 1;

    /**
     * Each listener is added at most once and is also registered as a destroy listener.
     */
    private final List<OnBidListener>      mOnBidListeners = new ArrayList<>();
    private final List<OnCardPassListener> mOnCardPassListeners = new ArrayList<>();
    /**
     * Indexed by [position][pass type]; set once a pass of that type for that seat is accepted, so
     * a repeated sendPassCard is dropped, and cleared again when a new local pass request is made.
     */
    private final boolean[][] sendingCardPass = new boolean[4][2];

    private PointsStatsController stats;
    private PointsSettings        settings;

    /**
     * Offset from stats.getStartTurn() that selects the seat currently bidding or passing; a round
     * finishes when a step completes at offset 3.
     */
    private byte biddingIndex;

    /**
     * True for the whole bidding and passing phase; isPlayAllowed refuses card play while it is
     * set.
     */
    private boolean isBidding;
    /**
     * Set during the blind nil round, when only seats allowed to bid blind nil are asked and the
     * rest are skipped.
     */
    private boolean isBlindNilBidding;
    private boolean isInPassingCardCycle;

    /**
     * 0 while a partner gives a card back, 1 while a nil bidder passes a card; replayed by
     * onContinue.
     */
    private byte  cardPassType;
    /**
     * Seat whose passing step is in progress; isValidCardGiver and isValidCardPasser compare
     * against it.
     */
    private int cardPasserTurn;

    /**
     * Created on first use by showPassCardDialog and then only shown or hidden.
     */
    private TextView passCardMessage;

    /**
     * Both dialogs are built on first use and reused; showBidDialog refreshes their contents on
     * each show.
     */
    private Dialog blindBiddingDialog;
    private Dialog biddingDialog;
    private View   bidDialogBody;

    /**
     * Series passed to onInitialize, kept so build can restore the stats from it.
     */
    private SourMap savedInstance;

    static boolean hasSavedInstance(@NonNull Context context) {
        return hasSavedInstance(context, SAVED_BOOL);
    }

    /**
     * Guards seat bytes taken from network messages; seats are 0 to 3.
     */
    private static boolean isPositionInRange(byte position) {
        return position >= 0 && position < 4;
    }

    /**
     * Only pass types 0 and 1 exist.
     */
    private static boolean isPassTypeInRange(byte type) {
        return type == 0 || type == 1;
    }

    /**
     * Duplicate registrations are ignored, so a listener is never notified twice per bid.
     */
    public void addOnBidListener(@NonNull OnBidListener listener) {
        if (!mOnBidListeners.contains(listener)) {
            mOnBidListeners.add(listener);
            addOnDestroyListener(listener);
        }
    }

    public void addOnCardPassListener(@NonNull OnCardPassListener listener) {
        if (!mOnCardPassListeners.contains(listener)) {
            mOnCardPassListeners.add(listener);
            addOnDestroyListener(listener);
        }
    }

    /**
     * Fills the score overview for the hand at index; bid columns show "-" for a hand that took no
     * bids, and team columns are filled only in teams mode.
     */
    @Override
    public void bindScoreOverview(@NonNull ViewGroup overview, byte index) {
        super.bindScoreOverview(overview, index);

        // Indices 0 to 3 are seats and 4 to 5 are the two teams, which is why team bids go to team
        // + 4.
        TextView[] playerbids = { // ordered by position, then teams
                overview.findViewById(R.id.player1bid),
                overview.findViewById(R.id.player2bid),
                overview.findViewById(R.id.player3bid),
                overview.findViewById(R.id.player4bid),
                overview.findViewById(R.id.team1bid),
                overview.findViewById(R.id.team2bid)
        };

        TextView[] handbags = { // ordered by teams
                overview.findViewById(R.id.team1handBags),
                overview.findViewById(R.id.team2handBags),
                overview.findViewById(R.id.team3handBags),
                overview.findViewById(R.id.team4handBags)
        };

        TextView[] gamebags = { // ordered by teams
                overview.findViewById(R.id.team1gameBags),
                overview.findViewById(R.id.team2gameBags),
                overview.findViewById(R.id.team3gameBags),
                overview.findViewById(R.id.team4gameBags)
        };

        TextView[] gamesets = { // ordered by teams
                overview.findViewById(R.id.team1gameSets),
                overview.findViewById(R.id.team2gameSets),
                overview.findViewById(R.id.team3gameSets),
                overview.findViewById(R.id.team4gameSets)
        };

        final boolean acceptingBids = isAcceptingBids(index);

        byte x;
        // With teams on, only the first two team rows are filled from the team totals.
        if (getSettings().isTeamsOn) {
            for (byte team = 0; team < 2; ++team) {
                gamesets[team].setText("" + stats.getSets(team));
                gamebags[team].setText("" + stats.getBags(team));
                handbags[team].setText("" + stats.getBags(team, index));

                if (acceptingBids)
                    playerbids[team + 4].setText("" + stats.getTeamBid(team, index));
                else playerbids[team + 4].setText("-");
            }
        } else {
            // Without teams each of the four players has its own bags and sets row.
            for (x = 0; x < 4; ++x) {
                handbags[x].setText("" + stats.getBags(x, index));
                gamebags[x].setText("" + stats.getBags(x));
                gamesets[x].setText("" + stats.getSets(x));
            }
        }

        for (x = 0; x < 4; ++x) {
            if (acceptingBids) {
                final Bid bid        = stats.getBid(x, index);
                // For the hand in progress, a seat that has not bid yet shows "-"; earlier hands
                // show the recorded bid.
                final boolean hasBid = !(stats.getHandIndex() == index && stats.getBid(x) == null);

                playerbids[x].setText(hasBid ? bid.toString(false, "%s", true) : "-");
            } else playerbids[x].setText("-");
        }
    }

    @Override
    public void bindSeatView(byte pos, String points, String hBags, String name) {
        if (points != null && stats.getHandIndex() != -1 && isAcceptingBids()) {
            final Bid bid = stats.getBid(pos);
            if (bid != null) points += ("/" + bid.toString(false, "%s", true));

            if (!isBidAndBookNil(pos))
                colorSeatView(pos);
        }
        super.bindSeatView(pos, points, hBags, name);
    }

    @Override
    public void build() {
        // Stats are created only once and never on a group play client; built from the saved
        // series, a restored game keeps its scores, while clients get stats through resetSettings.
        if (!isCreated() && (!isRunType(GROUP_PLAY) || isHost()) )
            stats = new PointsStatsController(settings, this, savedInstance);
        super.build();
    }

    /**
     * Colors the seat of a player who bid nil and has not taken a book yet: blind nil uses the danger color,
     * nil the warning color. Otherwise the default seat coloring is used.
     * @param pos Takes a byte representing the players position. PLAYER1, 2, 3, 4 = 0, 1, 2, 3
     */
    @Override
    public void colorSeatView(byte pos) {
        final Bid bid = stats.getBid(pos);

        // The highlight lasts only while the nil bidder has zero books, so taking a first book
        // drops back to the default coloring.
        if (getPreferences().highlight_nilbids && Bid.IsNil(bid) && stats.getBooks(pos) == 0) {
            final View view    = getSeatView(pos);
            final int teamcolor = getTeamColor(pos);

            view.findViewById(R.id.playertotals).setBackgroundResource(teamcolor);
            view.findViewById(R.id.playername)  .setBackgroundResource(teamcolor);
            view.findViewById(R.id.playerbooks) .setBackgroundResource(Bid.IsBlindNil(bid) ? R.color.danger : R.color.warning);
        } else super.colorSeatView(pos);
    }

    @Override
    public void createScoreOverview(@NonNull ViewGroup overview) {
        // The title reads the points label, a dash and the winning points target.
        super.createScoreOverview(overview);

        final TextView title = overview.findViewById(R.id.score_overview_title);
        if (title != null)
            title.setText(getString(R.string.points) + " - " + settings.winningPoints);
    }

    /**
     * The bidder is the seat biddingIndex places after the hand's start turn, as mapped by
     * getPosition; for example, start turn 2 with index 1 asks getPosition(3).
     */
    private void dispatchBidRequest() {
        final byte position = getPosition(stats.getStartTurn() + biddingIndex);
        dispatchBidRequest(position, isBlindNilLegal(position));
    }

    /**
     * A seat that already bid, or that may not bid blind nil during the blind round, is skipped
     * with a null bid, which still advances the round through onBid. A group play host sends a
     * remote human the request as one byte, 1 meaning blind nil is allowed; users and CPUs are
     * asked directly.
     */
    private void dispatchBidRequest(byte position, final boolean isAllowedToBlindNil) {
        if (stats.getBid(position) == null && (!isBlindNilBidding || isAllowedToBlindNil)) {
            if (isRunType(GROUP_PLAY) && isHost() && position != getUserPosition() && !isCPU(position))
                sendMessage(getClientByPosition(position), new Message(PointsSubject.REQUEST_BID, new byte[]{ isAllowedToBlindNil ? (byte) 1 : 0 }));
            else getPlayerByPlayingPosition(position).requestBid(isAllowedToBlindNil);
        } else sendBid(position, null);
    }

    /**
     * onBid runs once after the loop, not per listener, and it is what advances the bidding.
     */
    private void dispatchOnBidListeners(byte who, Bid bid) {
        for (final OnBidListener l : mOnBidListeners) l.onBid(who, bid);
            onBid(who, bid);
    }

    private void dispatchOnBidResetListeners(byte who, @NonNull Bid bid) {
        for (final OnBidListener l : mOnBidListeners) l.onBidReset(who, bid);
            onBidReset(who, bid);
    }

    private void dispatchOnCardPassListeners(byte who, Card card, byte type) {
        for (final OnCardPassListener l : mOnCardPassListeners) l.onCardPass(who, card, type);
            onCardPass(who, card, type);
    }

    /**
     * The passing seat is chosen the same way as the bidder, from the start turn plus
     * biddingIndex.
     */
    private void dispatchPassCardRequest(byte type) {
        /*
         * passType == 0 -> Partner gives a card back
         * passType == 1 -> Nil bidder passes a card
         */
        dispatchPassCardRequest(type, getPosition(stats.getStartTurn() + biddingIndex));
    }

    /**
     * For type 0 the partner of position gives a card back, and for type 1 position itself passes.
     * When the chosen player is not allowed, the step is closed at once with a null card so
     * onCardPass moves on.
     */
    private void dispatchPassCardRequest(byte type, byte position) {
        Logger.v(TAG, "Pass Card Requested: " + (type == 1));
        /*
         * passType == 0 -> Partner gives a card back
         * passType == 1 -> Nil bidder passes a card
         */
        cardPasserTurn      = position;
        // Recorded before asking the player, because isValidCardGiver and isValidCardPasser check
        // these values.
        isInPassingCardCycle = true;
        cardPassType        = type;
        final Player player  = getPlayerByPlayingPosition(position);
        final Player partner = getPlayerByPlayingPosition(getPartner(position));

        if (type == 0 && isValidCardGiver(partner)) {
            if (isRunType(GROUP_PLAY) && isHost() && partner.position != getUserPosition() && !isCPU(partner))
                sendMessage(getClientByPosition(partner.position), new Message(PointsSubject.REQUEST_CARD_PASS, new byte[]{ 0 }));
            else {
                // Clears the guard so the sendPassCard that answers this request is accepted.
                sendingCardPass[partner.position][type] = false;
                partner.requestCardPass(type);
            }
        } else if (type == 1 && isValidCardPasser(player)) {
            if (isRunType(GROUP_PLAY) && isHost() && position != getUserPosition() && !isCPU(player))
                sendMessage(getClientByPosition(position), new Message(PointsSubject.REQUEST_CARD_PASS, new byte[]{ 1 }));
            else {
                sendingCardPass[position][type] = false;
                player.requestCardPass(type);
            }
        } else onCardPass(position, null, type);
    }

    @NonNull
    @Override
    public String getGameStyleChar() {
        return "#";
    }

    @NonNull
    @Override
    public String getInitialScore() {
        return "-/-";
    }

    /**
     * Board rule: with teams and board on, the partners must bid at least 4 between them, so a
     * partner bid of 1 makes the minimum 3. No partner bid, or a partner bid of 4 or more, leaves
     * 0.
     */
    private byte getNonNilMinBid(byte position) {
        byte minBid = 0;

        if (settings.isTeamsOn && settings.isBoardOn) {
            final Bid partnerBid = stats.getBid(getPartner(position));

            if (partnerBid != null && partnerBid.books < 4)
                minBid = (byte) (4 - partnerBid.books);
        }

        return minBid;
    }

    private byte getNonNilMinBid(@NonNull Player player) {
        return getNonNilMinBid(player.position);
    }

    @NonNull
    @Override
    public String getSavePath() {
        return SAVED_PATH;
    }

    @NonNull
    @Override
    public String getSavePathBool() {
        return SAVED_BOOL;
    }

    @Override
    public String getScreenName() {
        return "Points Game";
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

    private void hidePassCardDialog() {
        if (passCardMessage != null && passCardMessage.getVisibility() != View.GONE)
            passCardMessage.setVisibility(View.GONE);
    }

    /**
     * Hands after the first always take bids; hand 0 does only when first-hand bidding is on.
     */
    public boolean isAcceptingBids() {
        return isAcceptingBids(stats.getHandIndex());
    }

    private boolean isAcceptingBids(final int handIndex) {
        return handIndex > 0 || settings.isFirstHandBiddingOn;
    }

    /**
     * Needs blind nil enabled, the blind round active, no bid yet from the seat, a hand that takes
     * bids, and nil being legal for the seat. Unless availability is ALWAYS, its value is the
     * deficit required: with 100, opponents on 350 and the team on 200 give 150, so blind nil is
     * allowed.
     */
    private boolean isBlindNilLegal(byte position) {
        boolean result = false;

        final Bid bid = stats.getBid(position);

        if (             settings.blindNilAvailability != Settings.OFF
                && isBlindNilBidding
                && bid == null
                && ( settings.isFirstHandBiddingOn || stats.getHandIndex() != 0)
                && isNilLegal(position)) {
            // The team computed from team + 1 is used as the opposing side.
            final byte team    = getTeam(position);
            final byte otherTeam = getTeam(team + 1);

            result = settings.blindNilAvailability == Settings.ALWAYS || (stats.getScore(otherTeam) - stats.getScore(team)) >= settings.blindNilAvailability;
        }

        return result;
    }

    /**
     * A seat may pass only in teams mode, only after bidding, and only when its nil or blind nil
     * bid matches the passing mode.
     */
    private boolean isCardPassingLegal(byte player) {
        boolean result = true;

        /*
         * Not Legal if..
         * (-) Settings are not set to allow card passing OR
         * (-) Player has not bid OR
         * (-) NOT ((the card passing is set to pass cards when blind nil-ing) AND (the bid is a blind nil)) AND
         *     NOT ((the card passing is set to pass cards when non-blind nil-ing) AND (the user is bidding nil))
         */
        if (!settings.isTeamsOn || settings.cardPassing == Settings.OFF)
            result = false;
        else {
            final Bid bid = stats.getBid(player);

            if (bid == null
                    || (( settings.cardPassing != PointsSettings.PASS_ONE_CARD_BLIND_NILS || !Bid.IsBlindNil(bid))
                    && ( settings.cardPassing != PointsSettings.PASS_ONE_CARD_ALL_NILS || !Bid.IsNil(bid))))
                result = false;
        }

        return result;
    }

    private boolean isCardPassingLegal(@NonNull Player player) {
        return isCardPassingLegal(player.position);
    }

    boolean isInPassingCardCycle() {
        return isInPassingCardCycle;
    }

    /**
     * Nil is refused only on the board in teams mode when the partner already bid nil.
     */
    private boolean isNilLegal(byte player) {
        boolean result = true;

        if (settings.isTeamsOn && settings.isBoardOn) {
            final Bid bid = stats.getBid(getPartner(player));
            if (!(bid == null || !Bid.IsNil(bid)) ) result = false;
        }

        return result;
    }

    public boolean isNilLegal(@NonNull Player player) {
        return isNilLegal(player.position);
    }

    /**
     * Final so bidding and passing can never be bypassed by a subclass allowing play.
     */
    @Override
    public final boolean isPlayAllowed(byte position) {
        return !isBidding && super.isPlayAllowed(position);
    }

    /**
     * True for a nil bidder with no books yet in a hand that takes bids.
     */
    public boolean isBidAndBookNil(byte position) {
        return isAcceptingBids() && stats.getBooks(position) == 0 && Bid.IsNil(stats.getBid(position));
    }

    public boolean isBidAndBookNil(@NonNull Player player) {
        return isBidAndBookNil(player.position);
    }

    /**
     * A single qualifying seat is enough to start the passing cycle after regular bidding.
     */
    private boolean isPlayerWaitingToPass() {
        for (byte x = 0; x < 4; ++x)
            if (isCardPassingLegal(x)) return true;

        return false;
    }

    /**
     * Any blind nil on the table blocks a redeal; otherwise the superclass decides.
     */
    @Override
    public boolean isReDealable() {
        for (byte x = 0; x < 4; ++x)
            if (Bid.IsBlindNil(stats.getBid(x)))
                return false;

        return super.isReDealable();
    }

    /**
     * A seat gives a card back only when its partner is the current passer and may pass, and only
     * outside group play, in teams mode, during the cycle.
     */
    private boolean isValidCardGiver(byte player) {
        boolean result = false;

        if (isInPassingCardCycle && settings.isTeamsOn && !isRunType(GROUP_PLAY)) {
            final Player partner = getPlayerByPlayingPosition(getPartner(player));

            if (partner.position == cardPasserTurn && isCardPassingLegal(partner))
                result = true;
        }

        return result;
    }

    boolean isValidCardGiver(@NonNull Player player) {
        return isValidCardGiver(player.position);
    }

    /**
     * Same limits as the giver check, applied to the seat whose turn it is to pass.
     */
    private boolean isValidCardPasser(byte player) {
        return isInPassingCardCycle && settings.isTeamsOn
                && cardPasserTurn == player && !isRunType(GROUP_PLAY)
                && isCardPassingLegal(player);
    }

    boolean isValidCardPasser(@NonNull Player player) {
        return isValidCardPasser(player.position);
    }

    /**
     * A null bid is a skipped seat: it advances the round without a toast or recoloring. Only the
     * host, or a game outside group play, advances; clients only update their display.
     */
    @Override
    public void onBid(byte whoFor, Bid bid) {
        if (bid != null && !isExiting()) {
            updateScore(whoFor);
            Toast.makeText(this, getString(R.string.on_bid_toast, getPlayerByPlayingPosition(whoFor).name, bid), Toast.LENGTH_SHORT).show();
            colorSeatView(whoFor);
        }

        if (!isRunType(GROUP_PLAY) || isHost()) {

            // Offset 3 is the last seat. The blind round hands over to the superclass deal end;
            // the regular round starts the passing cycle if any seat qualifies, otherwise play
            // begins.
            if (biddingIndex == 3) {
                if (isBlindNilBidding)
                    super.onDealEnd();
                else if (isPlayerWaitingToPass()) {
                    // The passing cycle goes through the seats again from offset 0, starting with
                    // the nil bidder's pass.
                    biddingIndex = 0;
                    isInPassingCardCycle = true;

                    dispatchPassCardRequest((byte) 1);
                } else {
                    isBidding = false;
                    super.startPlay();
                }
            } else {
                // Not the last seat yet, so the next seat after the start turn is asked.
                ++biddingIndex;
                dispatchBidRequest();
            }
        }
    }

    @Override
    public void onBidReset(byte player, Bid bid) {
        // Only a real replacement bid updates the score and seat and shows the reset toast.
        if (bid != null && !isExiting()) {
            updateScore(player);
            Toast.makeText(this, getString(R.string.on_bid_reset_toast, getPlayerByPlayingPosition(player).name), Toast.LENGTH_SHORT).show();
            colorSeatView(player);
        }
    }

    /**
     * A type 1 pass with a card asks the same seat's partner to give one back. A give-back or a
     * skipped pass moves to the next seat, or ends the cycle and starts play at offset 3. For
     * example, at offset 0 the nil bidder passes, the partner returns a card, and offset 1 is
     * asked to pass.
     */
    @Override
    public void onCardPass(byte position, Card card, byte passType) {
        hidePassCardDialog();

        if (biddingIndex == 3 && (passType == 0 || card == null)) {
            isInPassingCardCycle = false;
            isBidding = false;
            dispatchOnTakeCardsListener();
            super.startPlay();
        } else if (passType == 1 && card != null)
            dispatchPassCardRequest((byte) 0);
        else {
            ++biddingIndex;
            dispatchPassCardRequest((byte) 1);
        }
    }

    /**
     * After a restore, re-sends whichever request was pending: the saved pass type during the
     * passing cycle, otherwise the current bid.
     */
    @Override
    public void onContinue() {
        Logger.v(TAG, "" + isBidding + " :CYCLES: " + isInPassingCardCycle);
        if (isBidding) {
            if (isInPassingCardCycle)
                dispatchPassCardRequest(cardPassType);
            else dispatchBidRequest();
        } else super.onContinue();
    }

    @Override
    public void onDealEnd() {
        boolean blindIsAvail = false;

        // Set before the check because isBlindNilLegal requires the blind round to be active.
        isBlindNilBidding = true;

        // A blind round is held only in a hand that takes bids and only when at least one seat may
        // bid blind nil.
        if (isAcceptingBids()) for (byte x = 0; x < 4; ++x) {
            if (isBlindNilLegal(x)) {
                blindIsAvail = true;
                break;
            }
        }

        if (blindIsAvail) {
            isBidding = true;

            biddingIndex = 0;

            dispatchBidRequest();
        } else {
            // No blind round: the flag is cleared so later bid requests are not filtered.
            isBlindNilBidding = false;

            super.onDealEnd();
        }
    }

    @Override
    public void onEnd() {
        super.onEnd();

        // Builds and shows the game over message once validateGame has ended the game.
        if (isOver()) {
            final Player user        = getPlayerByPlayingPosition(getUserPosition());
            // Indexed by seat; the user's own entry is replaced with the "you" string.
            final String[] nameArray = { // Index by Player Number (0..3)
                    getPlayerByPlayingPosition(0).name, getPlayerByPlayingPosition(1).name,
                    getPlayerByPlayingPosition(2).name, getPlayerByPlayingPosition(3).name
            };

            final byte gameResults = stats.getGameResult();

            nameArray[user.position] = getString(R.string.you);

            // Format lookup indexed by the number of names joined; index 0 is unused.
            final int[] concatList = { 0, R.string.team_and, R.string.players_and, R.string.players_and_4 }; // Used as a lookup for Resources

            final int winnerSize = stats.getWinnersCount();

            // With teams the user is judged by team, otherwise by seat.
            final byte userTeam = settings.isTeamsOn ? getTeam(user) : user.position;

            final String message;

            if (gameResults == StatsController.WINNING_SCORE) {
                if (stats.isTied())
                    message = getString(R.string.points_tie_format, getRandomNegativeMessage());
                else {
                    final String randomMsg = stats.isAWinner(userTeam) ? getRandomPositiveMessage() : getRandomNegativeMessage();
                    final String winnersStr;
                    final String losersStr;

                    if (settings.isTeamsOn) {
                        final int winningTeam = stats.getWinner();
                        // Only two teams exist, so the other team is (winner + 1) % 2; partners
                        // sit at team and team + 2, for example seats 1 and 3 for team 1.
                        final int losingTeam  = (winningTeam + 1) % 2;

                        winnersStr = getString(concatList[1], nameArray[winningTeam], nameArray[winningTeam + 2]);
                        losersStr  = getString(concatList[1], nameArray[losingTeam], nameArray[losingTeam + 2]);
                    } else {
                        winnersStr = nameArray[stats.getWinner()];
                        losersStr  = getString(R.string.everybody);
                    }

                    message = getString(R.string.points_won_format, randomMsg, winnersStr, losersStr, settings.winningPoints);
                }
            } else { // Bag Limit reached, Set Limit reached, or Hand Limit reached
                // A tie or a loss by the user's side gets a negative message.
                final String randomMsg          = stats.isTied() || !stats.isAWinner(userTeam) ? getRandomNegativeMessage() : getRandomPositiveMessage();
                final String nameOfTeams        = getString(settings.isTeamsOn ? R.string.team : R.string.players);
                final String winOrTie           = getString(stats.isTied() ? R.string.tied : R.string.wins);
                final String limitReached;

                // Whatever is not a bag or set limit ends on the hand limit.
                if (gameResults == PointsStatsController.BAG_LIMIT_REACHED)
                    limitReached = getString(R.string.bag);
                else if (gameResults == PointsStatsController.SET_LIMIT_REACHED)
                    limitReached = getString(R.string.set);
                else limitReached = getString(R.string.title_hand_limit);

                final String winnersName;

                // Everybody won when all four players, or both teams, share the win.
                if (winnerSize == 4 || (settings.isTeamsOn && winnerSize == 2))
                    winnersName = getString(R.string.everybody);
                else if (settings.isTeamsOn) {
                    final int winningTeam = stats.getWinner();

                    winnersName = getString(concatList[1], nameArray[winningTeam], nameArray[winningTeam + 2]);
                } else {
                    if (winnerSize == 1) winnersName = nameArray[stats.getWinner()];
                    else {
                        // Several solo winners are joined with the format matching their count.
                        final String[] winnersNameStrs = new String[winnerSize];

                        byte x = 0;

                        for (byte player : stats.getWinningTeams())
                            winnersNameStrs[x++] = nameArray[player];

                        winnersName = getString(concatList[winnerSize], (Object[]) winnersNameStrs);
                    }
                }

                message = getString(R.string.points_limit_format, randomMsg, limitReached, nameOfTeams, winnersName, winOrTie);
            }

            showGameOverDialog(message);
        }
    }

    @Override
    public void onHandStart() {
        super.onHandStart();

        for (byte x = 0; x < 4; ++x)
            colorSeatView(x);
    }

    @Override
    public void onInitialize(Bundle savedInstanceState, SourMap series) {
        // Settings are built before super.onInitialize runs, so getSettings already returns them
        // during it.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        savedInstance = series;

        settings = new PointsSettings(getResources(), preferences, series);

        super.onInitialize(savedInstanceState, series);

        // Starting a new game while a saved one exists counts that game as played; outside group
        // play the saved flag is also cleared.
        if (hasSavedInstance(this) && isRunType(RUN_NEW_GAME)) {
            final StatisticalAdapter sa = PointsStatsController.getAdapter(this);
            PointsStatsController.addGamePlayed(sa);
            final SharedPreferences.Editor editor = preferences.edit();
            sa.bindStats(editor);
            if (!isRunType(GROUP_PLAY)) editor.putBoolean(getSavePathBool(), false).apply();
            else editor.apply();
        }

        // Bid's shared labels come from the string resources.
        Bid.STR_NIL          = getString(R.string.nil);
        Bid.STR_BLIND_NIL    = getString(R.string.blind_nil);
        Bid.STR_SHORT_BLIND_NIL = getString(R.string.short_blind_nil);

        // The defaults leave a fresh game with no bidding or passing in progress.
        if (series != null) {
            isBidding            = series.getBoolean(PREF_IS_BIDDING, false);
            isBlindNilBidding    = series.getBoolean(PREF_IS_BLIND_BIDDING, false);
            isInPassingCardCycle  = series.getBoolean(PREF_IS_PASSING_CARDS, false);
            biddingIndex         = series.getByte(PREF_BIDDING_INDEX, (byte) 0);

            cardPassType  = series.getByte(PREF_CARD_PASS_TYPE, (byte) 0);
            cardPasserTurn = series.getInt(PREF_CARD_PASSER_TURN, 0);

            Logger.v(TAG, "Saving indexes:: " + biddingIndex + " : " + cardPasserTurn);
            Logger.v(TAG, "" + isBidding + " :CYCLES: " + isInPassingCardCycle);
        }

        addOnSaveListener(settings);
    }

    @Override
    public void onMessageReceived(Client instance, Message message, boolean isOutOfSync) {
        // Body layouts: REQUEST_BID holds a blind-nil flag; SEND_BID holds a seat plus three bid
        // bytes; REQUEST_CARD_PASS holds a pass type; SEND_CARD_PASS holds a seat, a card resource
        // index and a pass type. Malformed bodies are ignored, but endMessage still runs.
        super.onMessageReceived(instance, message, isOutOfSync);

        final byte[] body = message.getMessage();

        if (message.is(PointsSubject.REQUEST_BID)) {
            if (body != null && body.length >= 1) {
                hideScoreOverview();
                dispatchBidRequest((byte) getUserPosition(), body[0] == 1);
            }
            endMessage();
        } else if (message.is(PointsSubject.SEND_BID)) {
            Logger.v(TAG, "message received: " + Arrays.toString(body));
            // Needs the seat and all three bid bytes, so at least four bytes.
            if (body != null && body.length >= 4 && isPositionInRange(body[0])) {
                final byte pos    = body[0];
                final byte[] bidBytes = new byte[3];

                // Byte 0 holds the player's position, bytes 1..3 hold the bid
                System.arraycopy(body, 1, bidBytes, 0, 3);

                // Only the host reads the null marker; a client always builds a Bid from what the
                // host sent.
                final Bid bid = (isHost() && bidBytes[0] == NULL_BID) ? null : new Bid(bidBytes);

                // Marked as coming from the host, so a client applies the bid instead of sending
                // it back.
                sendBid(pos, bid, true);
            }
            endMessage();
        } else if (message.is(PointsSubject.REQUEST_CARD_PASS)) {
            if (body != null && body.length >= 1 && isPassTypeInRange(body[0]))
                dispatchPassCardRequest(body[0], (byte) getUserPosition());
            endMessage();
        } else if (message.is(PointsSubject.SEND_CARD_PASS)) {
            if (body != null && body.length >= 3
                    && isPositionInRange(body[0]) && isPassTypeInRange(body[2]))
                sendPassCard(getPlayerByPlayingPosition(body[0]), getDeck().getCard(body[1]), body[2], true);
            endMessage();
        }
    }

    @Override
    public void onSave(SourMap series) {
        // Stores the same keys onInitialize reads back.
        super.onSave(series);

        series.put(PREF_IS_BIDDING, isBidding);
        series.put(PREF_IS_BLIND_BIDDING, isBlindNilBidding);
        series.put(PREF_IS_PASSING_CARDS, isInPassingCardCycle);

        Logger.v(TAG, "Saving indexes::" + biddingIndex + " : " + cardPasserTurn);
        Logger.v(TAG, "" + isBidding + " :CYCLES: " + isInPassingCardCycle);

        series.put(PREF_CARD_PASS_TYPE, cardPassType);
        series.put(PREF_BIDDING_INDEX, biddingIndex);
        series.put(PREF_CARD_PASSER_TURN, cardPasserTurn);
    }

    public void removeOnBidListener(OnBidListener listener) {
        mOnBidListeners.remove(listener);
    }

    public void removeOnCardPassListener(OnCardPassListener listener) {
        mOnCardPassListeners.remove(listener);
    }

    /**
     * Under the board, when a seat bids nil below the minimum its partner's bid is replaced by a
     * 4-book bid keeping its possibles, so the team still meets the board. A group play host also
     * sends clients the seat in RESET_BID.
     */
    private void resetBid(byte pos) {
        final Bid firstBid = stats.getBid(pos);

        if (settings.isTeamsOn && settings.isBoardOn && firstBid != null) {
            if (isRunType(GROUP_PLAY) && isHost())
                messageAll(new Message(PointsSubject.RESET_BID, new byte[]{ pos }));

            dispatchOnBidResetListeners(pos, new Bid((byte) 4, firstBid.possibles, false));
        }
    }

    @Override
    public void resetSettings(byte[] rawdata) {
        // The old settings are destroyed before being replaced; null rawdata means local
        // preferences, otherwise settings bytes received from another device.
        settings.onDestroy(this);

        settings = rawdata == null ?
                new PointsSettings(getResources(), PreferenceManager.getDefaultSharedPreferences(this)) :
                new PointsSettings(getResources(), rawdata);

        // && binds before ||. A run type 2 client always rebuilds its stats (on joining it has
        // none yet); elsewhere they are rebuilt only if reset fails with the new settings.
        if (isRunType(GROUP_PLAY) && !isHost() || !stats.reset(settings)) {
            if (stats != null) stats.destroy(this);
            stats = new PointsStatsController(settings, this, null);
        }

        addOnSaveListener(settings);

        // The deck's trumps follow the new settings.
        getDeck().setTrumps(settings);
    }

    void sendBid(byte position, @Nullable Bid bid) {
        sendBid(position, bid, false);
    }

    /**
     * The host, or a game outside group play, enforces the board: a bid under the minimum is
     * either a legal nil, which resets the partner, or is raised to the minimum keeping its
     * possibles and blind flag. For example, a partner bid of 1 turns a bid of 2 into 3.
     */
    private void sendBid(final byte position, @Nullable Bid bid, final boolean calledByHost) {

        if (bid != null && (!isRunType(GROUP_PLAY) || isHost())) {

            final byte nonNilMinBid = getNonNilMinBid(position);

            if (bid.books < nonNilMinBid) // Bid is below the board minimum
                if (isNilLegal(position) && Bid.IsNil(bid))
                    resetBid(getPartner(position));
                else bid = new Bid(nonNilMinBid, bid.possibles, bid.isBlind);
        }

        if (isRunType(GROUP_PLAY)) {
            // Byte 0 is the seat and bytes 1 to 3 the bid, matching the layout read in
            // onMessageReceived.
            final byte[] array = {position, 0, 0, 0};

            // The host sends every real bid to all clients before applying it locally; null bids
            // are not sent.
            if (isHost() && bid != null) {
                System.arraycopy(bid.toArray(), 0, array, 1, 3);
                messageAll(new Message(PointsSubject.SEND_BID, array));
            }

            // A client's own bid goes to the host, with NULL_BID bytes for no bid, and is applied
            // only when the host sends it back.
            if (!isHost() && !calledByHost) {
                System.arraycopy(bid != null ?
                                bid.toArray() :
                                new byte[]{ NULL_BID, NULL_BID, NULL_BID },
                        0, array, 1, 3);
                sendMessage(new Message(PointsSubject.SEND_BID, array));
                return;
            }
        }

        // A null bid skips the listeners and only advances the round.
        if (bid != null) dispatchOnBidListeners(position, bid);
            else onBid(position, null);
    }

    void sendPassCard(@NonNull Player recipient, @NonNull Card card, byte type) {
        sendPassCard(recipient, card, type, false);
    }

    /**
     * Moves the card face down toward the hand of the given player's partner; the pass listeners,
     * and so onCardPass, fire only when the animation ends.
     */
    private void sendPassCard(@NonNull final Player recipient, @NonNull final Card card, final byte type, final boolean calledByHost) {
        final byte pos = recipient.position;

        if (pos == getUserPosition())
            hidePlayHint();

        // The guard is kept only where the cycle is driven, so a pass for the same seat and type
        // counts once.
        if (!isRunType(GROUP_PLAY) || isHost()) {
            if (sendingCardPass[pos][type]) return;
            else sendingCardPass[pos][type] = true;
        }

        // The host sends the pass to all clients; a client sends its own pass to the host, hides
        // the prompt and waits for the host's copy.
        if (isRunType(GROUP_PLAY)) {
            final Message msg = new Message(PointsSubject.SEND_CARD_PASS, pos, card.resourceIndex, type);

            if (isHost())
                messageAll(msg);
            else if (!calledByHost && pos == getUserPosition()) {
                hidePassCardDialog();
                sendMessage(msg);
                return;
            }
        }

        // On a group play client the card is added to the hand at pos when the recipient's seat is
        // not 2.
        if (isRunType(GROUP_PLAY) && !isHost() && recipient.seat != 2)
            playerHands[pos].add(card, (byte) 0);

        bindViewToGameLayout(card, true);

        final Point location = getPlayerByPlayingPosition(getPartner(recipient)).getHandLocation();

        final CardMotionAnimation animation = new CardMotionAnimation(card, location.x, location.y) {
            @Override
            public void onEnd(Animation animation) {
                dispatchOnCardPassListeners(pos, card, type);
            }

            @Override
            public void onStart(Animation animation) {
                super.onStart(animation);

                card.showBack();
            }
        };
        // The animation length follows the play speed preference.
        animation.duration = getPreferences().Speed(Preferences.PLAY_SPEED);

        animation.start();
    }

    /**
     * Blind nil requests get a two-button prompt, and other requests get the full bid dialog,
     * which is rebuilt in content on every show.
     */
    void showBidDialog(boolean allowBlindNil) {
        hideScoreOverview();

        final Player player = getPlayerByPlayingPosition(getUserPosition());

        if (allowBlindNil) {
            if (blindBiddingDialog == null) {
                final Dialog.OnClickListener clickListener = new Dialog.OnClickListener() {
                    @Override
                    public void onClick(Dialog dialog, int button) {
                        dialog.close();

                        // Button -1, the show cards button, declines blind nil with a null bid;
                        // the other sends a blind nil.
                        if (button == -1)
                            sendBid((byte) getUserPosition(), null);
                        else sendBid((byte) getUserPosition(), new Bid(Bid.NIL, (byte) 0, true));
                    }
                };

                blindBiddingDialog = new Dialog(this);
                blindBiddingDialog.setMessage(R.string.bid_blind_message);
                blindBiddingDialog.setPositiveButton(R.string.show_cards, clickListener);
                blindBiddingDialog.setNegativeButton(R.string.bid_blind_nil, clickListener);
                blindBiddingDialog.setTint(0f);
            }

            blindBiddingDialog.show();
        } else {
            if (biddingDialog == null) {
                biddingDialog = new Dialog(this);
                biddingDialog.setTitle(R.string.bid_dialog_title);
                biddingDialog.setTint(0f);
                bidDialogBody = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bid_dialog_body, null);
                {
                  // Fields
                    final TextView possibles = bidDialogBody.findViewById(R.id.possible_view);
                    final TextView bid       = bidDialogBody.findViewById(R.id.bid_view);
                  // Buttons
                    final TextView popInc  = bidDialogBody.findViewById(R.id.possible_plus);
                    final TextView popDec  = bidDialogBody.findViewById(R.id.possible_minus);
                    final TextView bidInc = bidDialogBody.findViewById(R.id.bid_plus);
                    final TextView bidDec = bidDialogBody.findViewById(R.id.bid_minus);
                  // Listeners
                    popDec.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final String txt = possibles.getText().toString();

                            // The possibles field starts out as its placeholder label, which
                            // counts as 0.
                            byte value = txt.equals(getString(R.string.possibles)) ? 0 : Byte.parseByte(txt);

                            // Stepping down stops at 0: from 1 it sets 0 and disables the minus
                            // button.
                            if (value != 0) { // Bid has been selected
                                if (value < 2) {
                                    popDec.setEnabled(false);
                                    possibles.setText("0");
                                } else {
                                    if (!popInc.isEnabled())
                                        popInc.setEnabled(true);
                                    possibles.setText("" + --value);
                                }
                            }
                        }
                    });
                    final View.OnClickListener onPopIncClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final String txt = possibles.getText().toString();

                            byte value = txt.equals(getString(R.string.possibles)) ? 0 : Byte.parseByte(txt);

                            // Stepping up stops at 13: from 12 it sets 13 and disables the plus
                            // button; tapping the field also steps up.
                            if (value != 13) {
                                if (value > 11) {
                                    popInc.setEnabled(false);
                                    possibles.setText("13");
                                } else {
                                    if (!popDec.isEnabled()) popDec.setEnabled(true);
                                    possibles.setText("" + (byte) (value + 1));
                                }
                            }
                        }
                    };
                    popInc.setOnClickListener(onPopIncClickListener);
                    possibles.setOnClickListener(onPopIncClickListener);
                    bidDec.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Stepping down never goes below 1 or the board minimum. With a
                            // minimum of 3, a value of 3 stays 3 and any lower value snaps to 3;
                            // with no minimum, 2 becomes 1 and disables the minus button.
                            byte value = Byte.parseByte(bid.getText().toString());

                            final int currentMinBid = getNonNilMinBid(player);

                            if (value == 1 || value == currentMinBid) return;
                            if (value < currentMinBid) bid.setText(currentMinBid + "");
                            else if (value < 3) {
                                bidDec.setEnabled(false);
                                bid.setText("1");
                            }
                            else {
                                if (!bidInc.isEnabled())
                                    bidInc.setEnabled(true);

                                bid.setText((byte) (value - 1) + "");
                            }
                        }
                    });
                    final View.OnClickListener onBidIncClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Stepping up stops at 13, as for possibles; tapping the bid field
                            // also steps up.
                            byte value = Byte.parseByte(bid.getText().toString());

                            if (value != 13) {
                                if (value > 11) {
                                    bidInc.setEnabled(false);
                                    bid.setText("13");
                                } else {
                                    if (!bidDec.isEnabled()) bidDec.setEnabled(true);
                                    bid.setText("" + (byte) (value + 1));
                                }
                            }
                        }
                    };
                    bidInc.setOnClickListener(onBidIncClickListener);
                    bid.setOnClickListener(onBidIncClickListener);
                }
                biddingDialog.setView(bidDialogBody);
                final Dialog.OnClickListener clickListener = new Dialog.OnClickListener() {
                    @Override
                    public void onClick(Dialog d, int whichButton) {
                        d.close();

                        // Button -1 sends the chosen books and possibles; the other button sends a
                        // plain nil.
                        if (whichButton == -1) {
                            final TextView pops   = bidDialogBody.findViewById(R.id.possible_view);
                            final TextView bid    = bidDialogBody.findViewById(R.id.bid_view);
                          // Unset possibles count as zero
                            final String popsStr = pops.getText().toString();
                            final byte possibles = popsStr.equals(PointsGame.this.getString(R.string.possibles)) ? 0 : Byte.parseByte(popsStr);
                            sendBid((byte) getUserPosition(), new Bid(Byte.parseByte(bid.getText().toString()), possibles, false));
                        } else sendBid((byte) getUserPosition(), new Bid(Bid.NIL, (byte) 0, false));
                    }
                };
                biddingDialog.setNegativeButton(R.string.bid_nil, clickListener);
                biddingDialog.setPositiveButton(R.string.send_bid, clickListener);
            }

            final Bid  partnerBid;

            // A partner bid exists only in teams mode.
            if (settings.isTeamsOn)
                partnerBid = stats.getBid(getPartner(player));
            else partnerBid = null;

            final int     minBid   = getNonNilMinBid(player);
            final boolean nilIsAvail = isNilLegal(player);

            final TextView pops = bidDialogBody.findViewById(R.id.possible_view);
            final TextView bid  = bidDialogBody.findViewById(R.id.bid_view);

            final boolean partnerHasBid = settings.isTeamsOn && partnerBid != null;
            final boolean isPossiblesOn = settings.isPossiblesOn && settings.isTeamsOn;

            // Reset on every show; the possibles row appears only with possibles on in teams mode
            // and before the partner has bid.
            pops.setText(R.string.possibles);
            if ( isPossiblesOn && !partnerHasBid ) {
                ( (View) pops.getParent()).setVisibility(View.VISIBLE);
            } else ( (View) pops.getParent() ).setVisibility(View.GONE);

            final Preferences prefs = getPreferences();

            {   // individual dialog manipulation
              // Board Row (The minimum bid - based on what the partner has bid)
                TextView boardView = bidDialogBody.findViewById(R.id.board_row);
                // The nil button, -2, is hidden whenever nil is illegal for this seat.
                biddingDialog.setVisible(-2, nilIsAvail);

                // With a board minimum, the row names the minimum, preceded by nil when nil is
                // legal, and the bid starts at that minimum; otherwise the bid starts at 1.
                if ( minBid > 0 ) {
                    boardView.setVisibility(View.VISIBLE);
                    boardView.setText(Html.fromHtml(getString(R.string.board_row , (nilIsAvail ?
                            ("<b>" + getString(R.string.nil) + "</b> " + getString(R.string.or) + " ")
                            : "") + "<b>" + minBid + "</b>")));
                    bid.setText("" + minBid);
                } else {
                    boardView.setVisibility(View.GONE);
                    bid.setText("1");
                }

              // Partner Row
                TextView partnerRow = bidDialogBody.findViewById(R.id.partner_row);

                if ( settings.isTeamsOn && partnerBid != null ) {
                    partnerRow.setVisibility(View.VISIBLE);
                    partnerRow.setText(Html.fromHtml(getString(R.string.partner_row, partnerBid.toString(isPossiblesOn, "<b>%s</b>", false))));
                } else partnerRow.setVisibility(View.GONE);

              // Bid Assist Row
                TextView assistRow = bidDialogBody.findViewById(R.id.assist_row);

                // The assist row shows the bid the player object suggests.
                if (prefs.isBidAssist) {
                    assistRow.setVisibility(View.VISIBLE);
                    Bid assist = player.getBid();
                    assistRow.setText(Html.fromHtml(getString(R.string.assist_row, assist.toString(isPossiblesOn && !partnerHasBid, "<b>%s</b>", false))));
                } else assistRow.setVisibility(View.GONE);

                // The header appears only with possibles on and at least one information row
                // visible.
                if (isPossiblesOn && (assistRow.getVisibility() != View.GONE || partnerRow.getVisibility() != View.GONE
                        || boardView.getVisibility() != View.GONE))
                    bidDialogBody.findViewById(R.id.bid_row_header).setVisibility(View.VISIBLE);
                else bidDialogBody.findViewById(R.id.bid_row_header).setVisibility(View.GONE);
            }
            biddingDialog.show();
        }
    }

    void showPassCardDialog() {
        // First call creates the message centered, twice Card.WIDTH_DP wide, on a translucent
        // white background; later calls only bring it to the front and show it.
        if (passCardMessage == null) {
            passCardMessage = new TextView(this);
            bindViewToGameLayout(passCardMessage);

            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) passCardMessage.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            layoutParams.width = Card.WIDTH_DP * 2;

            passCardMessage.setText(R.string.pass_card_message);
            passCardMessage.setLayoutParams(layoutParams);
            passCardMessage.setPadding(5, 5, 5, 5);
            passCardMessage.setBackgroundColor(Color.argb(200, 255, 255, 255));
        }

        passCardMessage.bringToFront();
        passCardMessage.setVisibility(View.VISIBLE);
    }

    @Override
    public void startPlay() {
        // A hand that takes bids starts the regular round at offset 0 with the blind flag cleared;
        // otherwise cards are shown and play starts at once.
        if (isAcceptingBids()) {
            isBidding         = true;
            isBlindNilBidding = false;

            biddingIndex      = 0;

            dispatchBidRequest();
        } else {
            isBidding = false;

            dispatchOnShowCardsListener();

            super.startPlay();
        }
    }

    /**
     * Check to see if someone has won the game.
     * Ends once a team reaches the settings' points goal, or a bag, set or hand limit is reached.
     * More than one winner is possible in the same round only when each winner has the same exact score.
     */
    @Override
    public void validateGame() {
        if (!isOver()) {
            List<Byte> winners = new ArrayList<>();
            final List<Byte> losers  = new ArrayList<>();

            byte team;
            int winningScore = settings.winningPoints;
            byte results = -1;

            // A team hitting a bag or set limit under a loss penalty becomes a loser; results
            // keeps the last limit found.
            for (team = 0; team < settings.getTeamCount(); ++team) {
                  // if the game is set to end on Bag Limit and you aren't on the loser list yet and your team went over the bag limit
                if (settings.bagPenalty == Settings.LOSS && !losers.contains(team) && stats.getBags(team) >= settings.bagLimit) {
                    losers.add(team);
                    results = PointsStatsController.BAG_LIMIT_REACHED;
                }

                  // if the game is set to end on Set Limit and you aren't on the loser list yet and your team went over the set limit
                if (settings.setPenalty == Settings.LOSS && !losers.contains(team) && stats.getSets(team) >= settings.setLimit) {
                    losers.add(team);
                    results = PointsStatsController.SET_LIMIT_REACHED;
                }
            }

              // If there are no losers AND the hand limit has NOT been reached.. then validate points
            if (losers.size() > 0 || settings.handLimit - 1 == stats.getHandIndex()) {
                winningScore = Integer.MIN_VALUE;
                if (results == -1) results = StatsController.HAND_LIMIT_REACHED;
            } else results = StatsController.WINNING_SCORE;

            for (team = 0; team < settings.getTeamCount(); ++team) {
                if (!losers.contains(team)) {
                    final int teamScore = stats.getScore(team);

                    // Equal scores are all kept as winners: with 500 to win, scores 520 and 510
                    // give one winner, and two teams on 520 tie.
                    if (teamScore == winningScore)
                        winners.add(team);
                    else if (teamScore > winningScore) {
                        winners.clear();
                        winners.add(team);
                        winningScore = teamScore;
                    }
                }
            }

            // When every team lost, all of them are recorded as the winners.
            if (losers.size() == settings.getTeamCount())
                winners = losers;

            // With no winner, for example nobody reaching the points target, the game simply
            // continues.
            if (!winners.isEmpty()) {
                stats.setWinners(winners, results);
                end();
            }
        }
    }

} // End of "public class PointsGame"
