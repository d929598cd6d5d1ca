package com.obvaren.spadesrun;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.obvaren.sourcandy.Client;
import com.obvaren.sourcandy.GameController;
import com.obvaren.sourcandy.NearbyGame;
import com.obvaren.sourcandy.OnReplayListener;
import com.obvaren.sourcandy.OnSaveListener;
import com.obvaren.sourcandy.utils.SourMap;
import com.obvaren.spadesrun.ai.AI;
import com.obvaren.spadesrun.ai.Mood;
import com.obvaren.spadesrun.ai.PointsAI;
import com.obvaren.spadesrun.ai.SeriesAI;
import com.obvaren.spadesrun.settings.Preferences;

/**
 * One seat at the table: its hand, and the AI that plays it for a CPU and gives the user hints.
 * The game asks a player for each action through the request methods. A CPU answers through its
 * AI after a delay, and the user answers through a dialog or a tap on a card of the own hand.
 */
public final class Player implements OnSaveListener, OnReplayListener, View.OnTouchListener {

    private static final String PREF_HAND = "com.obvaren.spadesrun.player.hand";
    private static final String PREF_IS_FACED_UP = "com.obvaren.spadesrun.player.is_faced_up";

    private static final int[] MOODS = new int[] {Mood.NO_MOOD, Mood.ANGRY, Mood.SURPRISED,
            Mood.HAPPY, Mood.AMUSED, Mood.CONFUSED, Mood.BLANK, Mood.FRIENDLY, Mood.UNAMUSED};

    /**
     * Indexed 0 to 3 (top, right, bottom, left), then x and y. SpadesGame fills them from the
     * display size: where a dealt card lands, and where a played card is placed.
     */
    static final int[][] LANDING_POSITION = new int[4][2];
    static final int[][] PLAYING_POSITIONS = new int[4][2];

    public final byte position;
    public final byte seat;
    public final String name;

    @NonNull
    private final SpadesGame game;
    @NonNull
    private final Hand hand;
    @NonNull
    private final Preferences preferences;
    @NonNull
    private AI ai;

    /*
     * Set while the user is asked for a play or a card pass, and cleared by the tap that answers.
     */
    private boolean isPlayRequested, isCardPassRequested;
    private byte cardPassType;

    Player(@NonNull SpadesGame game, @NonNull Hand hand, @NonNull Client client, byte seat,
           @Nullable SourMap savedInstance) {
        this(game, hand, client.name, (byte) client.position, seat, savedInstance);
    }

    @SuppressLint("ClickableViewAccessibility")
    Player(@NonNull SpadesGame game, @NonNull Hand hand, @NonNull String name, byte position,
           byte seat, @Nullable SourMap savedInstance) {
        this.game = game;
        this.hand = hand;
        this.name = name;
        this.position = position;
        this.seat = seat;
        preferences = game.getPreferences();

        game.addOnCardDealtListener(hand);
        game.addOnPlayListener(hand);
        game.addOnPlayStartListener(hand);
        game.addOnShowCardsListener(hand);
        if (game instanceof PointsGame)
            ((PointsGame) game).addOnCardPassListener(hand);

        game.addOnSaveListener(this);
        game.addOnReplayListener(this);

        ai = createAI(savedInstance);

        if (savedInstance != null)
            restoreHand(savedInstance);

        // Only the user's own hand answers taps.
        if (position == game.getUserPosition())
            hand.setOnTouchListener(this);
    }

    public static int getRandomMood() {
        return MOODS[SpadesGame.random.nextInt(MOODS.length)];
    }

    @NonNull
    private AI createAI(@Nullable SourMap savedInstance) {
        if (game instanceof PointsGame)
            return new PointsAI((PointsGame) game, this, hand, savedInstance);
        else
            return new SeriesAI((SeriesGame) game, this, hand, savedInstance);
    }

    /**
     * The bid the AI would make for this hand, as the bid assist shows it. Points games only.
     */
    @NonNull
    Bid getBid() {
        return ((PointsAI) ai).getBid();
    }

    /**
     * @return the top-left corner of this player's hand in the game layout.
     */
    @NonNull
    Point getHandLocation() {
        return new Point((int) hand.getX(), (int) hand.getY());
    }

    boolean isPlayable(@Nullable Card card) {
        return ai.isPlayable(card);
    }

    @Override
    public boolean onDestroy(@NonNull GameController game) {
        // The player stays for the next game. onReplay gives it a new AI.
        return false;
    }

    /**
     * The AI leaves the game when the game is destroyed for a replay, so a new one is made for the
     * new game, sized for the deck style of the new settings.
     */
    @Override
    public void onReplay() {
        isPlayRequested = isCardPassRequested = false;
        ai = createAI(null);
    }

    @Override
    public void onSave(SourMap map) {
        boolean isFacedUp = false;
        for (byte i = 0; i < 4; i++) for (Card card : hand.getSuit(i))
            isFacedUp |= card.isFacedUp();

        // Keys are prefixed with the position, so the four players share one map.
        map.put(position + PREF_HAND, hand.toString());
        map.put(position + PREF_IS_FACED_UP, isFacedUp);
    }

    /**
     * The user answers a play request or a card pass request by tapping a card of the own hand. A
     * card that may not be played is refused, and taps at any other time do nothing.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            final Card card = hand.getCardAt((int) event.getX(), (int) event.getY());

            if (card != null) {
                if (isPlayRequested) {
                    if (isPlayable(card)) {
                        isPlayRequested = false;
                        // A group play guest asks the host, who sends the play back when allowed.
                        if (game.isRunType(NearbyGame.GROUP_PLAY) && !game.isHost())
                            game.isPlayAllowed(position, card.resourceIndex);
                        else
                            game.sendPlay(this, card);
                    }
                } else if (isCardPassRequested) {
                    isCardPassRequested = false;
                    ((PointsGame) game).sendPassCard(this, card, cardPassType);
                }
            }
        }
        return true;
    }

    /**
     * Asks for a bid. A CPU bids blind nil in the blind round when its AI wants to, and otherwise
     * the AI's bid. The user gets the bid dialog, with the cards shown unless the bid is blind.
     */
    void requestBid(final boolean allowBlindNil) {
        final PointsGame pointsGame = (PointsGame) game;

        if (game.isCPU(this)) {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!game.isExiting()) {
                        final Bid bid;
                        if (allowBlindNil)
                            bid = ((PointsAI) ai).getBlindBid() ? new Bid(Bid.NIL, (byte) 0, true) : null;
                        else
                            bid = ((PointsAI) ai).getBid();
                        pointsGame.sendBid(position, bid);
                    }
                }
            }, preferences.Speed(Preferences.CPU_BID_SPEED));
        } else {
            if (!allowBlindNil)
                hand.onShowCards();
            pointsGame.showBidDialog(allowBlindNil);
        }
    }

    /**
     * Asks for a card to pass: type 0 gives a card back to the nil bidding partner, type 1 passes
     * the nil bidder's card. The user passes the card tapped next.
     */
    void requestCardPass(final byte type) {
        final PointsGame pointsGame = (PointsGame) game;

        if (game.isCPU(this)) {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!game.isExiting()) {
                        final PointsAI pointsAI = (PointsAI) ai;
                        pointsGame.sendPassCard(Player.this, type == 0 ? pointsAI.getCardToGive()
                                : pointsAI.getCardToPass(), type);
                    }
                }
            }, preferences.Speed(Preferences.CPU_PLAY_SPEED));
        } else {
            cardPassType = type;
            isCardPassRequested = true;
            hand.onShowCards();
            pointsGame.showPassCardDialog();
        }
    }

    /**
     * Asks for a play. A CPU plays its AI's card. The user plays by a tap on a card of the own
     * hand, with the hint and the covers of the cards that may not be played as the preferences
     * ask.
     */
    void requestPlay() {
        if (game.isCPU(this)) {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    game.sendPlay(Player.this, ai.getPlay());
                }
            }, preferences.Speed(Preferences.CPU_PLAY_SPEED));
        } else {
            isPlayRequested = true;
            // A blind nil bidder has not seen the cards yet. Cards already showing stay as they
            // are.
            hand.onShowCards();

            if (preferences.playAssist)
                game.showPlayHint(ai.getPlay(), getHandLocation());

            if (preferences.hideIllegalCards) {
                for (byte i = 0; i < 4; i++) for (Card card : hand.getSuit(i)) {
                    if (!isPlayable(card))
                        card.showCover();
                }
            }
        }
    }

    /**
     * Asks whether to redeal for a hand without spades. Only a hand without spades may ask, so
     * any other answers no at once.
     */
    void requestRedealAction() {
        if (!hand.isEmpty((byte) 0))
            game.sendRedealAction(position, false);
        else if (game.isCPU(this))
            game.sendRedealAction(position, ai.getNoSpadesAction());
        else
            game.showReDealDialog();
    }

    /**
     * Refills the hand saved with the game, with the faces as they were.
     */
    private void restoreHand(@NonNull SourMap savedInstance) {
        final String cards = savedInstance.getString(position + PREF_HAND);
        final boolean isFacedUp = savedInstance.getBoolean(position + PREF_IS_FACED_UP, false);

        if (!TextUtils.isEmpty(cards)) {
            final Deck deck = game.getDeck();
            for (String index : cards.split(":")) {
                final Card card = deck.getCard(Byte.parseByte(index));
                if (isFacedUp)
                    card.showFront();
                else
                    card.showBack();
                hand.onCardDealt(position, card);
            }
            hand.onTakeCards();
        }
    }

    /**
     * Shows the mood's character by the player's seat. NO_MOOD clears it.
     */
    public void setMood(int mood) {
        game.setMoodIcon(this, mood == Mood.NO_MOOD ? "" : new String(Character.toChars(mood)));
    }
}
