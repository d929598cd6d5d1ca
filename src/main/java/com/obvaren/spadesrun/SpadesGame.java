/*
 * Runs a four-seat card game screen: it lays out seat views, deals a 52-card deck, asks each
 * position to play in turn, animates cards to the centre and back to the book winner, and shows
 * scores, while subclasses supply settings, stats, scoring text and save paths. Play is driven by
 * the gameCycle state machine, HAND_START, PLAY_START, PLAYING, BOOKING, HAND_END: cycleChange
 * picks the next state and cycleRun acts on it by dispatching to registered listeners and then to
 * this class's own handler, and those handlers finish by calling cycleChange again, often after an
 * animation or a delay. In group play only the host runs that cycle; the other devices follow it
 * through the subjects handled in onMessageReceived, and plays are checked by the host before
 * anyone moves a card. The expected order is onInitialize for views and table geometry, then
 * onResume, which calls build once to create players and seats and then play, and onStop, which
 * saves state and dismisses tracked dialogs.
 */
package com.obvaren.spadesrun;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.connection.Connections;
import com.obvaren.sourcandy.Client;
import com.obvaren.sourcandy.GameController;
import com.obvaren.sourcandy.Message;
import com.obvaren.sourcandy.NearbyGame;
import com.obvaren.sourcandy.ad.Ad;
import com.obvaren.sourcandy.ad.AdsLocal;
import com.obvaren.sourcandy.ad.LocalAdListener;
import com.obvaren.sourcandy.ad.LocalFullScreenAd;
import com.obvaren.sourcandy.utils.Logger;
import com.obvaren.sourcandy.utils.MediaUtilities;
import com.obvaren.sourcandy.utils.SourMap;
import com.obvaren.sourcandy.utils.Utilities;
import com.obvaren.sourcandy.widget.FaTextView;
import com.obvaren.sourcandy.widget.SelectListPreference;
import com.obvaren.spadesrun.listener.AnimatorAlternateListener;
import com.obvaren.spadesrun.listener.OnBookListener;
import com.obvaren.spadesrun.listener.OnCardDealtListener;
import com.obvaren.spadesrun.listener.OnHandEndListener;
import com.obvaren.spadesrun.listener.OnHandStartListener;
import com.obvaren.spadesrun.listener.OnPlayListener;
import com.obvaren.spadesrun.listener.OnPlayStartListener;
import com.obvaren.spadesrun.listener.OnRedealActionListener;
import com.obvaren.spadesrun.listener.OnShowCardsListener;
import com.obvaren.spadesrun.settings.Preferences;
import com.obvaren.spadesrun.settings.Settings;
import com.obvaren.spadesrun.stats.StatsController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Abstract base screen for a game; it implements its own listener interfaces so each dispatch
 * method can notify every registered listener first and then call the matching handler on this
 * instance last, which is where the game advances.
 */
public abstract class SpadesGame extends NearbyGame implements
        OnHandEndListener, OnBookListener, OnHandStartListener, OnPlayListener, OnPlayStartListener,
        OnRedealActionListener, OnCardDealtListener, View.OnClickListener {

    public static final String TAG = "SpadesGame";
    public static final String TAG_SEND_BIG_DATA = TAG + "_SendData";

    /**
     * Seat offsets added to a position and then wrapped by getPosition, so from position 3
     * NEXT_OPPONENT gives 0 and ACROSS_OPPONENT gives 1; ACROSS_OPPONENT is also the default user
     * position.
     */
    public static final byte ACROSS_OPPONENT = 2;
    @NonNull public static final Byte PREV_OPPONENT = -1;
    public static final byte NEXT_OPPONENT = 1;

    /**
     * Shared by every instance and created lazily by whichever method needs it first, so it may
     * still be null before onInitialize or the message pickers run.
     */
    public static Random random;
    /**
     * Set from dimension resources in build and read by setDealerChip when it sizes and offsets
     * the dealer chip.
     */
    private static short DEALER_CHIP_DIAMETER;
    /**
     * Stored as the negated radius dimension; setDealerChip negates it again, so a 12 pixel radius
     * is stored as -12 and applied as a 12 pixel margin.
     */
    private static short DEALER_CHIP_RADIUS;

    /**
     * Keys under which onSave writes game progress into the SourMap and onInitialize reads it
     * back; the cycle key is suffixed with getSavePath so each game style keeps its own entry.
     */
    private static final String PREF_PLACE = "com.obvaren.spadesrun.game.place";
    private static final String PREF_CHECKING_MISS_DEALS = "com.obvaren.spadesrun.game.checking_miss_deals";
    private static final String PREF_MISS_DEAL_INDEX = "com.obvaren.spadesrun.game.missdealcheckindex";
    private static final String PREF_IS_DEAL_ENDED = "com.obvaren.spadesrun.spadesgame.is_deal_ended";

    /**
     * Every dialog shown through addDialog lands here so onStop can dismiss any that are still
     * showing when the screen goes away.
     */
    private final ArrayList<Dialog> dialogs = new ArrayList<>();
    @Nullable private Dialog gameOverDialog;
    @Nullable private Dialog groupPlayDialog;

    /**
     * Set by the CONTINUE_GAME path of onResume and cleared when play's delayed runnable has run,
     * so play resumes a restored game through onContinue instead of a fresh cycleRun.
     */
    private boolean isContinuing;
    /**
     * Guards build so players, seat views and overlays are created only once per screen instance.
     */
    private boolean isCreated;
    /**
     * Set in onStop and cleared in onRestart; while true, sounds are muted and cycleRun,
     * dispatchPlayRequest, dispatchRedealQuery and isPlayAllowed do nothing.
     */
    private boolean isExiting;
    /**
     * Keeps the hand-end handlers from running twice within one hand; onHandStart resets it for
     * the next hand.
     */
    private boolean isHandEndDispatched;
    /**
     * Set in onRestart so onResume calls play and play's runnable resumes through onContinue;
     * onStop clears it.
     */
    private boolean isRestarting;
    private boolean isReconnecting;

    private ProgressBar loader;
    private ViewGroup container, gameLayout, scoreOverView;
    private ImageView userImage;
    private TextView assistCaret;
    private ObjectAnimator assistCaretAnimator;
    private View dealerChip;
    private AlphaAnimation dealerChipAnimation;
    private TextView[] moodViews;

    /**
     * Hands indexed by playing position, created in createPlayer; the user's entry receives show
     * and take card calls during dealing and redeals.
     */
    ActionableHand[] playerHands;
    /**
     * Host-only record of the resource index of every card dealt to each position, filled in
     * onCardDealt and sent to remote players in onDealEnd.
     */
    private ArrayList<byte[]> nearbyPlayerHands;
    private Player[] players;
    private Deck deck;
    private Cycle gameCycle;
    /**
     * Playing position of the local user, two unless setUserPosition changes it; createPlayers
     * rotates seats around it.
     */
    private byte userPosition;

    private Preferences preferences;
    private SourMap savedMap;
    private String playerName;
    /**
     * Screen size and the top-left corner that centres one card, computed in onInitialize and
     * shared statically with the placing and animation code.
     */
    private static int DISPLAY_HEIGHT;
    static int DISPLAY_WIDTH;
    private static int CENTER_CARD_X;
    private static int CENTER_CARD_Y;
    private MediaUtilities media;
    /**
     * Sound pool ids returned by loadSoundIntoPool and played by the methods of the same names.
     */
    private int GlassBreak,Pity,Swoosh,Shuffle,Cheering;

    /**
     * One flag per position, set when sendPlay starts moving that position's card and cleared when
     * dispatchPlayRequest asks that position again; isPlayAllowed refuses while it is set, so a
     * second tap during the animation is dropped.
     */
    private final boolean[] sendingPlay = new boolean[4];
    /**
     * True on a group-play device that is waiting for the host's CAN_PLAY answer; a further play
     * attempt is ignored until the reply clears it.
     */
    private boolean isSendingCanPlayRequest;

    /*
     * Miss Deal Checking attributes
     */
    private boolean isMissDealChecking;
    /**
     * How many positions, counted from the start turn, have already declined a redeal;
     * onRedealAction starts play once it reaches four.
     */
    private int missDealCheckIndex;
    /*
     * Group Play
     */
    private View groupPlayView;
    /**
     * Keeps onResume from starting discovery a second time while the group-play lobby is being set
     * up.
     */
    private boolean initializingGroupPlay;
    /**
     * Set when discovery was wanted before the connection was ready; onConnected starts discovery
     * and clears it.
     */
    private boolean isWaitingToConnect;
    /*
     * Deal attributes
     */
    private int cardsDealt;
    /**
     * Built once in startDeal and reused for every deal; it reads the animation preferences at run
     * time, so changes to them apply to the next deal.
     */
    private Runnable dealDelayRunnable;
    private Runnable startPlayDelay;
    /**
     * Whether the current deal has finished; it is saved so onContinue knows whether to resume
     * redeal checking or play, and it defaults to true when a restored map lacks it.
     */
    private boolean isDealEnded;
    private static final byte MAX_CARDS_IN_PLAY = 52;

    /*
    Score Overview attributes
     */
    private View.OnClickListener continueGameListener;
    /**
     * Closes the score overview without advancing the game; used when the overview is opened from
     * the scoreboard.
     */
    private View.OnClickListener hideScoreOverviewListener;
    /**
     * Ad objects exist only outside the Full flavor; both ad close callbacks continue the game and
     * request fresh ads.
     */
    private InterstitialAd mInterstitialAd;
    private AdsLocal adsLocal;
    private TextView scoreOverviewContinue;

    /*
     * Listeners
     */
    private final List<OnBookListener> mOnBookListeners = new ArrayList<>();
    private final List<OnCardDealtListener> mOnCardDealtListeners = new ArrayList<>();
    private final List<OnHandEndListener> mOnHandEndListeners = new ArrayList<>();
    private final List<OnHandStartListener> mOnHandStartListeners = new ArrayList<>();
    private final List<OnPlayListener> mOnPlayListeners = new ArrayList<>();
    private final List<OnRedealActionListener> mOnRedealActionListeners = new ArrayList<>();
    private final List<OnShowCardsListener> mOnShowCardsListeners = new ArrayList<>();
    private final List<OnPlayStartListener> onPlayStartListeners = new ArrayList<>();

    /**
     * When present, any request tagged TAG_SEND_BIG_DATA is cancelled in onStop.
     */
    private RequestQueue volleyQueue;

    /**
     * Builds a two-pass flip: scaleX shrinks to zero and then reverses once, and the card changes
     * face at the repeat point, while it is edge-on, so the swap is not visible.
     */
    @NonNull
    static ObjectAnimator getCardFlipAnimator(final Card card) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(card, "scaleX", 0f);
        anim.setRepeatCount(1);
        anim.setRepeatMode(ObjectAnimator.REVERSE);
        anim.addListener(new AnimatorAlternateListener() {

            @Override
            public void onAnimationRepeat(Animator animation) {
                card.flip();
            }
        });
        return anim;
    }

    /**
     * Wraps any int, negatives included, into 0 to 3; for example -1 gives ((-1 % 4) + 4) % 4 = 3
     * and 6 gives 2, which lets callers add offsets to positions freely.
     */
    static byte getPosition(int position) {
        return (byte) ((position % 4 + 4) % 4);
    }

    /**
     * Adds the x and y offsets of every ancestor below the root view to the view's own offset,
     * giving a point that bindViewToGameLayout can reapply after moving the view into the game
     * layout.
     */
    @NonNull
    private static float[] getPositionInLayout(@NonNull View view) {
        float[] coord = new float[] {view.getX(), view.getY()};
        View parent = (View) view.getParent();
        while (parent != null) {
            if (parent == view.getRootView())
                break;
            coord[0] += parent.getX();
            coord[1] += parent.getY();
            parent = (View) parent.getParent();
        }
        return coord;
    }

    /**
     * Reads the boolean flag that onSave sets and onEnd or onStop clear under getSavePathBool,
     * defaulting to false when nothing has been stored.
     */
    static boolean hasSavedInstance(@NonNull Context context, @NonNull String
            path) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(path, false);
    }

    /**
     * Android refuses to add a view that already has a parent, so any view is detached here before
     * being added elsewhere.
     */
    static void removeFromParent(@NonNull View view) {
        if (view.getParent() != null)
            ((ViewGroup) view.getParent()).removeView(view);
    }

    /**
     * Each of these plays its sound only when sounds are enabled in the preferences and the screen
     * is not exiting.
     */
    private void Cheering(){
        if(preferences.isSounds && !isExiting)
            media.playSoundFromPool(Cheering);
    }
    private void GlassBreak(){
        if(preferences.isSounds && !isExiting)
            media.playSoundFromPool(GlassBreak);
    }
    private void Pity(){
        if(preferences.isSounds && !isExiting) {
        }
    }
    private void Shuffle(){
        if(preferences.isSounds && !isExiting)
            media.playSoundFromPool(Shuffle);
    }
    private void Swoosh(){
        if(preferences.isSounds && !isExiting)
            media.playSoundFromPool(Swoosh);
    }

    /**
     * Tracks a shown dialog so onStop can dismiss it.
     */
    private void addDialog(@NonNull Dialog dialog) {
        this.dialogs.add(dialog);
    }

    /**
     * Adds a listener once; a listener already present is neither added again nor registered twice
     * for destroy notification.
     */
    public final void addOnBookListener(@NonNull OnBookListener listener) {
        if (!this.mOnBookListeners.contains(listener)) {
            this.mOnBookListeners.add(listener);
            this.addOnDestroyListener(listener);
        }
    }

    final void addOnCardDealtListener(@NonNull OnCardDealtListener listener) {
        if (!this.mOnCardDealtListeners.contains(listener)) {
            this.mOnCardDealtListeners.add(listener);
            this.addOnDestroyListener(listener);
        }
    }

    public final void addOnHandEndListener(@NonNull OnHandEndListener listener) {
        if (!this.mOnHandEndListeners.contains(listener)) {
            this.mOnHandEndListeners.add(listener);
            this.addOnDestroyListener(listener);
        }
    }

    /**
     * Appends, so the listener runs after those already registered.
     */
    public final void addOnHandStartListener(@NonNull OnHandStartListener listener) {
        addOnHandStartListener(listener, this.mOnHandStartListeners.size());
    }

    /**
     * Inserts at the given index, letting a caller run before earlier listeners; a listener
     * already present is ignored and keeps its place.
     */
    public final void addOnHandStartListener(@NonNull OnHandStartListener listener, int index) {
        if (!this.mOnHandStartListeners.contains(listener)) {
            this.mOnHandStartListeners.add(index, listener);
            this.addOnDestroyListener(listener);
        }
    }

    public final void addOnPlayListener(@NonNull OnPlayListener listener) {
        if (!this.mOnPlayListeners.contains(listener)) {
            this.mOnPlayListeners.add(listener);
            this.addOnDestroyListener(listener);
        }
    }

    /**
     * Unlike the other add methods this one does not register the listener with
     * addOnDestroyListener.
     */
    final void addOnPlayStartListener(@NonNull OnPlayStartListener listener) {
        if (!this.onPlayStartListeners.contains(listener)) {
            this.onPlayStartListeners.add(listener);
        }
    }

    public final void addOnShowCardsListener(@NonNull OnShowCardsListener listener) {
        if (!this.mOnShowCardsListeners.contains(listener)) {
            this.mOnShowCardsListeners.add(listener);
            this.addOnDestroyListener(listener);
        }
    }

    /**
     * Fills the overview for one hand and wires next and previous buttons that rebind the same
     * view with the neighbouring index, replacing the previous listeners each time.
     */
    public void bindScoreOverview(@NonNull final ViewGroup overview, final byte handIndex) {
        final TextView nextButton = overview.findViewById(R.id.score_overview_next);
        final TextView prevButton = overview.findViewById(R.id.score_overview_previous);
        final TextView index = overview.findViewById(R.id.overview_index);

        final StatsController stats = getStats();
        // Shows a one-based counter; with handIndex 0 and a stats hand index of 2 it reads "1/3",
        // next is visible and previous is hidden.
        index.setText(handIndex + 1 + "/" + (stats.getHandIndex() + 1));
        if (handIndex < stats.getHandIndex()) {
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bindScoreOverview(overview, (byte) (handIndex + 1));
                }
            });
        } else {
            nextButton.setVisibility(View.GONE);
        }
        if (handIndex > 0) {
            prevButton.setVisibility(View.VISIBLE);
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bindScoreOverview(overview, (byte) (handIndex - 1));
                }
            });
        } else {
            prevButton.setVisibility(View.GONE);
        }

        TextView[] players = new TextView[]{
                overview.findViewById(R.id.player1books),
                overview.findViewById(R.id.player2books),
                overview.findViewById(R.id.player3books),
                overview.findViewById(R.id.player4books),
                overview.findViewById(R.id.team1books),
                overview.findViewById(R.id.team2books),
        };
        TextView[] extras = new TextView[]{
                overview.findViewById(R.id.team1handExtras),
                overview.findViewById(R.id.team2handExtras),
                overview.findViewById(R.id.team3handExtras),
                overview.findViewById(R.id.team4handExtras),
        };
        TextView[] hands = new TextView[]{
                overview.findViewById(R.id.team1handScore),
                overview.findViewById(R.id.team2handScore),
                overview.findViewById(R.id.team3handScore),
                overview.findViewById(R.id.team4handScore),
        };
        TextView[] games = new TextView[]{
                overview.findViewById(R.id.team1gameScore),
                overview.findViewById(R.id.team2gameScore),
                overview.findViewById(R.id.team3gameScore),
                overview.findViewById(R.id.team4gameScore)
        };

        // Team mode fills only the first two columns and puts each team's book count in entries
        // four and five of the players array; individual mode fills all four columns.
        if (getSettings().isTeamsOn) {
            for (byte team = 0; team < 2; team++) {
                hands[team].setText("" + stats.getScore(team,
                        handIndex));
                extras[team].setText("" + stats.getExtras(team, handIndex));
                games[team].setText("" + stats.getScore(team));
                players[team + 4].setText("" + (int) stats.getTeamBooks(team, handIndex));
            }
        } else {
            for (byte x = 0; x < 4; x++) {
                extras[x].setText("" + stats.getExtras(x, handIndex));
                hands[x].setText("" + stats.getScore(x, handIndex));
                games[x].setText("" + stats.getScore(x));
            }
        }
        // Per-player book counts are written in both modes.
        for (byte x = 0; x < 4; x++) {
            players[x].setText("" + (int) stats.getBooks(x, handIndex));
        }
    }

    /**
     * Shows the two team score fields with the initial score text only in team mode and routes
     * scoreboard taps to onClick, which opens the score overview.
     */
    private void bindScoreboard() {
        ViewGroup scoreboard = findViewById(R.id.scoreboard);
        if (scoreboard != null) {
            TextView team1info = scoreboard.findViewById(R.id.team1info);
            TextView team2info = scoreboard.findViewById(R.id.team2info);

            if (getSettings().isTeamsOn) {
                if (team1info != null) {
                    team1info.setText(getInitialScore());
                    team1info.setVisibility(View.VISIBLE);
                }
                if (team2info != null) {
                    team2info.setText(getInitialScore());
                    team2info.setVisibility(View.VISIBLE);
                }
            } else {
                if (team1info != null)
                    team1info.setVisibility(View.GONE);
                if (team2info != null)
                    team2info.setVisibility(View.GONE);
            }
            scoreboard.setOnClickListener(this);
        }
    }

    /**
     * Fills the seat for a player; in group play remote human players get a user icon, placed
     * after the name for seat 3 and before it for the other seats.
     */
    private void bindSeatView(@NonNull Player player) {
        View seatView = getSeatView(player.position);
        bindSeatView(player.position, getInitialScore(), getInitialScore(), player.name);
        final FaTextView name = seatView.findViewById(R.id.playername);
        if (name != null && this.isRunType(GROUP_PLAY) && player.position != userPosition && !isCPU(player)) {
            if (player.seat == 3)
                name.setSuffix(R.string.fa_user);
            else
                name.setPrefix(R.string.fa_user);
        }
    }

    /**
     * A null argument leaves that field's current text untouched, which is how the shorter
     * overloads update one field at a time.
     */
    public void bindSeatView(byte position, String score, String indyScore, String playerName) {
        final View seatView = getSeatView(position);
        if (score != null)
            ((TextView) seatView.findViewById(R.id.playerbooks)).setText(score);
        if (indyScore != null)
            ((TextView) seatView.findViewById(R.id.playertotals)).setText(indyScore);
        if (playerName != null)
            ((TextView) seatView.findViewById(R.id.playername)).setText(playerName);
    }

    private void bindSeatView(byte position, String score, String indyScore) {
        bindSeatView(position, score, indyScore, null);
    }

    private void bindSeatView(byte position, String score) {
        bindSeatView(position, score, null);
    }

    /**
     * Detaches first so the view can move from any parent into the game layout.
     */
    final void bindViewToGameLayout(@NonNull View view) {
        removeFromParent(view);
        this.gameLayout.addView(view);
    }

    /**
     * Records the view's summed on-screen offset before reparenting and reapplies it as x and y,
     * so a card keeps its place while changing parent.
     */
    final void bindViewToGameLayout(View view, boolean atSpecifiedPosition) {
        float[] rect = getPositionInLayout(view);
        bindViewToGameLayout(view, rect[0], rect[1]);
    }

    private void bindViewToGameLayout(View view, float toX, float toY) {
        bindViewToGameLayout(view);
        view.setX(toX);
        view.setY(toY);
    }

    /**
     * Records the book winner, then reads the book index; if it is not yet 13 the winner leads the
     * next book, otherwise the hand is closed and team scores are refreshed. The seat score and
     * cycleChange come last because cycleChange makes the same 13 check to choose between PLAYING
     * and HAND_END.
     */
    private void book(byte winningP) {
        final StatsController stats = getStats();
        stats.book(winningP);

        if (stats.getBookIndex() != 13) {
            stats.setTurn(winningP);
            stats.newBook();
        } else {
            stats.endHand(this);
            updateTeamScores();
        }
        updateScore(winningP);
        this.cycleChange();
    }

    /**
     * Runs once per instance. The order matters: players must exist before seat views are created
     * and bound, mood views and profile images look up seat views, and the score overview reads
     * player names, so play starts only after everything is in place.
     */
    public void build() {
        if (!isCreated) {
            if (this.isRunType(GROUP_PLAY)) {
                groupPlayDialog.dismiss();
                if (!isHost()) {
                    deck.onPlayStart();
                    stopDiscovery();
                } else
                    preferences.setSpeedToSlow();
            }

            sendAnalytics();

            // Dealer chip sizes are read here rather than in onInitialize; the radius is stored
            // negated, as noted on its field.
            DEALER_CHIP_DIAMETER = (short) (int) (getResources().getDimension
                    (R.dimen.game_activity_dealerchip_diameter));
            DEALER_CHIP_RADIUS = (short) ((int) (getResources().getDimension
                    (R.dimen.game_activity_dealerchip_radius_i)) * -1);

            createPlayers(savedMap);
            bindScoreboard();
            for (final Player player: players) {
                createSeatView(player.position, player.seat);
                this.bindSeatView(player);
            }
            setProfileImages();
            createMoodViews();
            createScoreOverview();
            container.invalidate();
            isCreated = true;
            play();
        }
    }

    /**
     * Finds the chip once, then either fades it out and back in, moving it at the repeat when it
     * is fully transparent, or moves it at once when full animations are off.
     */
    private void changeDealer() {
        if (this.dealerChip == null) {
            this.dealerChip = findViewById(R.id.dealer_chip);
            this.dealerChip.setVisibility(View.VISIBLE);
            this.dealerChip.bringToFront();
        }
        if (preferences.isMaxAnimations) {
            if (this.dealerChipAnimation == null) {
                this.dealerChipAnimation = new AlphaAnimation(1, 0);
                this.dealerChipAnimation.setRepeatCount(1);
                this.dealerChipAnimation.setFillAfter(true);
                this.dealerChipAnimation.setRepeatMode(Animation.REVERSE);
                this.dealerChipAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        setDealerChip();
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
            }
            this.dealerChip.startAnimation(this.dealerChipAnimation);

        } else {
            setDealerChip();
        }
    }

    /**
     * Gives the seat's three text fields the colour that getTeamColor picks for that position.
     */
    public void colorSeatView(byte position) {
        final View seatView = getSeatView(position);
        final int colorResid = getTeamColor(position);
        seatView.findViewById(R.id.playertotals).setBackgroundResource(colorResid);
        seatView.findViewById(R.id.playername).setBackgroundResource(colorResid);
        seatView.findViewById(R.id.playerbooks).setBackgroundResource(colorResid);
    }

    /**
     * On devices that run the cycle, validateGame may end the match; only when it has not ended
     * does the cycle move on from HAND_END to HAND_START.
     */
    private void continueGame() {
        if (!this.isRunType(GROUP_PLAY) || isHost()) {
            validateGame();
            if (!isOver())
                cycleChange();
        }
    }

    /**
     * Collects one mood view per index; setMoodIcon indexes this array by seat. With moods off
     * they are removed from their parents, otherwise view 2 is lifted by the hand offset and view
     * 0 is placed below the first seat view.
     */
    private void createMoodViews() {
        this.moodViews = new TextView[]{
                this.findViewById(R.id.player1mood),
                this.getSeatView((byte) 1).findViewById(R.id.playermood),
                this.findViewById(R.id.player3mood),
                this.getSeatView((byte) 3).findViewById(R.id.playermood)
        };
        if (!this.preferences.isMoodsOn) {
            for (final TextView mood : this.moodViews) {
                ((ViewGroup) mood.getParent()).removeView(mood);
            }
        } else {
            final RelativeLayout.LayoutParams lp =
                    (RelativeLayout.LayoutParams) this.moodViews[2].getLayoutParams();
            lp.bottomMargin += Hand.OFFSET_Y;
            ((RelativeLayout.LayoutParams) this.moodViews[0].getLayoutParams())
                    .addRule(RelativeLayout.BELOW, R.id.booktracker_1);
        }
    }

    /**
     * Creates the caret used as the play hint once and adds it to the game layout on top of the
     * other views.
     */
    private void createPlayHint() {
        if (this.assistCaret == null) {
            this.assistCaret = new FaTextView(this);
            this.assistCaret.setText(R.string.fa_caret_down);
            this.assistCaret.setTextColor(Color.WHITE);
            this.assistCaret.setTextSize(28);
            this.bindViewToGameLayout(this.assistCaret);
            assistCaret.bringToFront();
        }
    }

    /**
     * Creates the hand and player for one position; in group play a connected client at that
     * position supplies the player, otherwise a name is read from the preferences using index 2
     * for seat 2 and the position number for the others.
     */
    private void createPlayer(final SourMap savedInstance, final byte position, final byte seat) {
        final String name = Preferences.getName(this, seat == 2 ? 2 : position);
        final Client client;
        if (this.isRunType(GROUP_PLAY)) {
            client = getClientByPosition(position);
        } else
            client = null;

        if (playerHands == null)
            playerHands = new ActionableHand[4];
        playerHands[position] = new Hand(this, position, seat);

        Player player;
        if (client != null)
            player = new Player(this, (Hand) playerHands[position], client, seat, savedInstance);
        else
            player = new Player(this, (Hand) playerHands[position], name, position, seat, savedInstance);

        players[position] = player;
    }

    /**
     * Creates all four players in position order; the players array must already exist, as
     * onInitialize sets it up.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void createPlayers(SourMap savedInstance) {
        // The offset maps the user's position to seat 2; with userPosition 0 the offset is 2, so
        // positions 0, 1, 2 and 3 get seats 2, 3, 0 and 1.
        final int userSeatPositionDif = ACROSS_OPPONENT - userPosition;
        for (byte position = 0; position < 4; position++) {
            // rotate the seats so the user always sits in seat 2
            createPlayer(savedInstance, position, getPosition(position + userSeatPositionDif));
        }
    }

    /**
     * Prepares the overview once per rule set: individual mode strips the team columns, team mode
     * strips the third and fourth columns and widens the first two with weight 3, and each player
     * column gets a name and colour.
     */
    public void createScoreOverview(@NonNull ViewGroup scoreOverView) {
        this.scoreOverView = scoreOverView;
        scoreOverviewContinue = scoreOverView.findViewById(R.id.score_overview_button);
        if (scoreOverviewContinue != null) {
            hideScoreOverviewListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideScoreOverview();
                }
            };
            scoreOverviewContinue.setOnClickListener(hideScoreOverviewListener);
        }
        LinearLayout row1 = scoreOverView.findViewById(R.id.score_overview_row1);
        LinearLayout row2 = scoreOverView.findViewById(R.id.score_overview_row2);
        LinearLayout row3 = scoreOverView.findViewById(R.id.score_overview_row3);

        if (!getSettings().isTeamsOn) {
            if (row1 != null) {
                row1.removeView(row1.findViewById(R.id.team1total_header));
                row1.removeView(row1.findViewById(R.id.team2total_header));
            }
            if (row2 != null) {
                row2.removeView(row2.findViewById(R.id.team1bid));
                row2.removeView(row2.findViewById(R.id.team2bid));
            }
            if (row3 != null) {
                row3.removeView(row3.findViewById(R.id.team1books));
                row3.removeView(row3.findViewById(R.id.team2books));
            }
        } else {
            LinearLayout row4 = scoreOverView.findViewById(R.id.score_overview_row4);
            LinearLayout row5 = scoreOverView.findViewById(R.id.score_overview_row5);
            LinearLayout row6 = scoreOverView.findViewById(R.id.score_overview_row6);
            LinearLayout row7 = scoreOverView.findViewById(R.id.score_overview_row7);
            LinearLayout row8 = scoreOverView.findViewById(R.id.score_overview_row8);
            LinearLayout row9 = scoreOverView.findViewById(R.id.score_overview_row9);
            LinearLayout row10 = scoreOverView.findViewById(R.id.score_overview_row10);

            if (row4 != null) {
                row4.removeView(row4.findViewById(R.id.team3handBags));
                row4.removeView(row4.findViewById(R.id.team4handBags));
                ((LinearLayout.LayoutParams) row4.findViewById(R.id.team1handBags).getLayoutParams()).weight = 3;
                ((LinearLayout.LayoutParams) row4.findViewById(R.id.team2handBags).getLayoutParams()).weight = 3;
            }
            if (row5 != null) {
                row5.removeView(row5.findViewById(R.id.team3handExtras));
                row5.removeView(row5.findViewById(R.id.team4handExtras));
                ((LinearLayout.LayoutParams) row5.findViewById(R.id.team1handExtras).getLayoutParams()).weight = 3;
                ((LinearLayout.LayoutParams) row5.findViewById(R.id.team2handExtras).getLayoutParams()).weight = 3;
            }
            if (row6 != null) {
                row6.removeView(row6.findViewById(R.id.team3handScore));
                row6.removeView(row6.findViewById(R.id.team4handScore));
                ((LinearLayout.LayoutParams) row6.findViewById(R.id.team1handScore).getLayoutParams()).weight = 3;
                ((LinearLayout.LayoutParams) row6.findViewById(R.id.team2handScore).getLayoutParams()).weight = 3;
            }
            if (row8 != null) {
                row8.removeView(row8.findViewById(R.id.team3gameBags));
                row8.removeView(row8.findViewById(R.id.team4gameBags));
                ((LinearLayout.LayoutParams) row8.findViewById(R.id.team1gameBags).getLayoutParams()).weight = 3;
                ((LinearLayout.LayoutParams) row8.findViewById(R.id.team2gameBags).getLayoutParams()).weight = 3;
            }
            if (row9 != null) {
                row9.removeView(row9.findViewById(R.id.team3gameSets));
                row9.removeView(row9.findViewById(R.id.team4gameSets));
                ((LinearLayout.LayoutParams) row9.findViewById(R.id.team1gameSets).getLayoutParams()).weight = 3;
                ((LinearLayout.LayoutParams) row9.findViewById(R.id.team2gameSets).getLayoutParams()).weight = 3;
            }
            if (row10 != null) {
                row10.removeView(row10.findViewById(R.id.team4gameScore));
                row10.removeView(row10.findViewById(R.id.team3gameScore));
                ((LinearLayout.LayoutParams) row10.findViewById(R.id.team1gameScore).getLayoutParams()).weight = 3;
                ((LinearLayout.LayoutParams) row10.findViewById(R.id.team2gameScore).getLayoutParams()).weight = 3;
            }
            if (row7 != null) {
                row7.removeView(row7.findViewById(R.id.overview_row7col4));
                row7.removeView(row7.findViewById(R.id.overview_row7col5));
                final TextView row7col3 = row7.findViewById(R.id.overview_row7col3);
                final TextView row7col2 = row7.findViewById(R.id.overview_row7col2);
                row7col3.setBackgroundResource(getTeamColor((byte) 1));
                row7col2.setBackgroundResource(getTeamColor((byte) 0));
                ((LinearLayout.LayoutParams) row7col2.getLayoutParams()).weight = 3;
                ((LinearLayout.LayoutParams) row7col3.getLayoutParams()).weight = 3;
            }
        }
        final TextView[] names = new TextView[]{
                scoreOverView.findViewById(R.id.player1Name),
                scoreOverView.findViewById(R.id.player2Name),
                scoreOverView.findViewById(R.id.player3Name),
                scoreOverView.findViewById(R.id.player4Name)
        };
        for (byte x = 0; x < 4; x++) {
            names[x].setText(getPlayerByPlayingPosition(x).name);
            names[x].setBackgroundResource(getTeamColor(x));
        }

        // The view is added first so the container assigns it layout params; those are then
        // copied, widened and centred, and the overview stays hidden until showScoreOverview
        // brings it to the front.
        container.addView(scoreOverView, 0);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(scoreOverView.getLayoutParams());
        lp.width = (int) getResources().getDimension(R.dimen.scoreoverview_width);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        scoreOverView.setLayoutParams(lp);
        scoreOverView.setVisibility(View.GONE);
    }

    private void createScoreOverview() {
        final LayoutInflater li = this.getLayoutInflater();
        final ViewGroup scoreOverView = (ViewGroup) li.inflate(R.layout.scoreoverview, null);
        createScoreOverview(scoreOverView);
    }

    /**
     * Inflates the seat layout for a screen seat, anchors it to the top, right, bottom or left,
     * and gives it the id of its playing position so getSeatView can find it later; any seat
     * outside 0 to 3 throws.
     */
    @NonNull
    private View createSeatView(byte playingPosition, byte seat) {
        final LayoutInflater li = this.getLayoutInflater();
        View view;
        if (seat == 0) {
            view = li.inflate(R.layout.booktracker_1, null);
            // The view is added before its params are read, because only an attached view has
            // RelativeLayout params to adjust.
            this.bindViewToGameLayout(view);
            final RelativeLayout.LayoutParams layout =
                    (RelativeLayout.LayoutParams) view.getLayoutParams();
            layout.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        } else if (seat == 1) {
            view = li.inflate(R.layout.booktracker_2, null);
            this.bindViewToGameLayout(view);
            final RelativeLayout.LayoutParams layout =
                    (RelativeLayout.LayoutParams) view.getLayoutParams();
            layout.addRule(RelativeLayout.CENTER_VERTICAL);
            layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            view.setPadding(0, 0, 0, userImage.getHeight());
        } else if (seat == 2) {
            view = li.inflate(R.layout.booktracker_3, null);
            // The bottom seat goes into the outer container just above the game layout, not into
            // the game layout like the other three.
            container.addView(view, container.indexOfChild(gameLayout) + 1);
            final RelativeLayout.LayoutParams layout =
                    (RelativeLayout.LayoutParams) view.getLayoutParams();
            layout.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else if (seat == 3) {
            view = li.inflate(R.layout.booktracker_4, null);
            this.bindViewToGameLayout(view);
            final RelativeLayout.LayoutParams layout =
                    (RelativeLayout.LayoutParams) view.getLayoutParams();
            layout.addRule(RelativeLayout.CENTER_VERTICAL);
            layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            view.setPadding(0, 0, 0, userImage.getHeight());
        } else {
            throw new IllegalStateException("Attempting to get an invalid seat");
        }
        if (playingPosition == 0) {
            view.setId(R.id.booktracker_1);
        } else if (playingPosition == 1) {
            view.setId(R.id.booktracker_2);
        } else if (playingPosition == 2) {
            view.setId(R.id.booktracker_3);
        } else if (playingPosition == 3) {
            view.setId(R.id.booktracker_4);
        }
        view.findViewById(R.id.playertotals).setVisibility(getSettings().isTeamsOn ? View.GONE : View.VISIBLE);
        this.colorSeatView(playingPosition);
        return view;
    }

    /**
     * Only the device that runs the cycle moves it on; BOOKING returns to PLAYING until the book
     * index reaches 13 and then goes to HAND_END, and HAND_END wraps to HAND_START.
     */
    private void cycleChange() {
        if (!this.isRunType(GROUP_PLAY) || isHost()) {
            final Cycle current = this.gameCycle;
            switch (current) {
                case HAND_START:
                    this.gameCycle = Cycle.PLAY_START;
                    break;
                case PLAY_START:
                    this.gameCycle = Cycle.PLAYING;
                    break;
                case PLAYING:
                    this.gameCycle = Cycle.BOOKING;
                    break;
                case BOOKING:
                    if (getStats().getBookIndex() != 13) {
                        this.gameCycle = Cycle.PLAYING;
                    } else {
                        this.gameCycle = Cycle.HAND_END;
                    }
                    break;
                case HAND_END:
                    this.gameCycle = Cycle.HAND_START;
                    break;
                default:
            }
            cycleRun();
        }
    }

    /**
     * Acts on the current state; nothing runs while saving or exiting, so a stopped screen stops
     * advancing and play or onContinue picks it up again later.
     */
    private void cycleRun() {
        if (!this.isRunType(GROUP_PLAY) || isHost()) {
            if (isSaving() || isExiting)
                return;
            switch (this.gameCycle) {
                case HAND_START:
                    dispatchOnHandStartListeners();
                    break;
                case PLAY_START:
                    dispatchOnPlayStartListeners();
                    break;
                case PLAYING:
                    final Book current = getStats().getBook();
                    // A book that already holds four cards needs no more requests, so the cycle
                    // moves straight on to BOOKING.
                    if (current.getCardsPlayed() != 4) {
                        dispatchPlayRequest();
                    } else {
                        cycleChange();
                    }
                    break;
                case BOOKING:
                    dispatchOnBookListeners(getStats().getBook());
                    break;
                case HAND_END:
                    dispatchOnHandEndListeners();
                    break;
            }
        }
    }

    /**
     * Animates one random card towards the recipient's landing spot; its end dispatches the dealt
     * listeners, and onCardDealt then counts the card and calls this again, chaining the deal one
     * card at a time.
     */
    private void dealCard() {
        final Card card = this.deck.randomDraw();
        // The recipient rotates from the start turn; with start turn 1, card 0 goes to position 1
        // and card 3 wraps to position 0.
        final Player player = this.getPlayerByPlayingPosition(this.cardsDealt + getStats().getStartTurn());
        final byte position = player.position;
        ObjectAnimator x, y, rotate;
        x = ObjectAnimator.ofFloat(card, "x", Player.LANDING_POSITION[position][0]);
        y = ObjectAnimator.ofFloat(card, "y", player.getHandLocation().y + Hand.OFFSET_Y);
        rotate = ObjectAnimator.ofFloat(card, "rotation", 180);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(x, y, rotate);
        set.setDuration(preferences.Speed(Preferences.DEAL_SPEED));
        set.addListener(new AnimatorAlternateListener() {

            @Override
            public void onAnimationEnd(Animator animation) {
                dispatchOnCardDealtListeners(position, card);
            }
        });
        set.start();
    }

    /**
     * Each dispatcher notifies the registered listeners first and then the handler on this
     * instance, so the game advances only after the listeners have seen the event.
     */
    private void dispatchOnBookListeners(Book book) {
        for (OnBookListener listener : this.mOnBookListeners) {
            listener.onBook(book);
        }
        this.onBook(book);
    }

    private void dispatchOnCardDealtListeners(byte position, Card card) {
        for (OnCardDealtListener listener : this.mOnCardDealtListeners) {
            listener.onCardDealt(position, card);
        }
        this.onCardDealt(position, card);
    }

    /**
     * Skips the whole dispatch when the hand end has already been handled for this hand.
     */
    private void dispatchOnHandEndListeners() {
        if (!this.isHandEndDispatched) {
            for (OnHandEndListener listener : this.mOnHandEndListeners) {
                listener.onHandEnd();
            }
            this.onHandEnd();
            this.isHandEndDispatched = true;
        }
    }

    private void dispatchOnHandStartListeners() {
        for (OnHandStartListener listener : this.mOnHandStartListeners) {
            listener.onHandStart();
        }
        this.onHandStart();
    }

    private void dispatchOnPlayListeners(@NonNull Card card, byte position) {
        for (OnPlayListener listener : this.mOnPlayListeners) {
            listener.onPlay(card, position);
        }
        this.onPlay(card, position);
    }

    private void dispatchOnPlayStartListeners() {
        for (OnPlayStartListener listener : this.onPlayStartListeners) {
            listener.onPlayStart();
        }
        this.onPlayStart();
    }

    private void dispatchOnRedealActionListeners(boolean action) {
        for (OnRedealActionListener listener : this.mOnRedealActionListeners) {
            listener.onRedealAction(action);
        }
        this.onRedealAction(action);
    }

    final void dispatchOnShowCardsListener() {
        for (OnShowCardsListener listener : this.mOnShowCardsListeners)
            listener.onShowCards();
    }

    final void dispatchOnTakeCardsListener() {
        for (OnShowCardsListener listener : this.mOnShowCardsListeners)
            listener.onTakeCards();
    }

    /**
     * Clears the in-flight flag for the position whose turn it is, then asks a remote human
     * through a PLAY_REQUEST message when this device is host, or the local player object
     * otherwise.
     */
    private void dispatchPlayRequest() {
        if (!isExiting) {
            final StatsController stats = getStats();
            byte position = stats.getTurn();
            this.sendingPlay[position] = false;
            if (isRunType(GROUP_PLAY) && isHost() && !isCPU(position) && position != userPosition) {
                sendMessage(getClientByPosition(position), GameSubject.PLAY_REQUEST);
            } else {
                final Player player = getPlayerByPlayingPosition(position);
                Logger.v(TAG, "Request Play for:" + position);
                player.requestPlay();
            }
        }
    }

    /**
     * Asks the player at startTurn plus missDealCheckIndex whether to redeal; the answer comes
     * back through sendRedealAction and onRedealAction.
     */
    private void dispatchRedealQuery() {
        if (isExiting || isSaving())
            return;
        final byte position = getPosition(this.missDealCheckIndex + getStats().getStartTurn());
        getPlayerByPlayingPosition(position).requestRedealAction();
    }

    /**
     * Lets show-cards listeners take their cards before onDealEnd decides whether redeal checks or
     * play come next.
     */
    private void endDeal() {
        dispatchOnTakeCardsListener();
        this.onDealEnd();
    }

    /**
     * Opens the menu screen as the only activity left in a fresh task.
     */
    private void exit() {
        Intent intent = new Intent(this, MenuActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * After a card lands: a group-play device that is not host handles a full book itself and, on
     * the first card of the first hand, shows the user's hand; devices that run the cycle move to
     * BOOKING when four cards are down or request the next play.
     */
    private void finishOnPlay() {
        final StatsController stats = getStats();
        final boolean isBookOver = stats.getBook().getCardsPlayed() == 4;
        if (this.isRunType(GROUP_PLAY) && !isHost()) {
            if (isBookOver) {
                this.dispatchOnBookListeners(stats.getBook());
            } else {
                if (stats.getHandIndex() == 0 && stats.getBook().getCardsPlayed() == 1) {
                    playerHands[userPosition].onShowCards();
                }
            }
        } else {
            if (isBookOver) {
                this.cycleChange();
            } else {
                this.dispatchPlayRequest();
            }
        }
    }

    public final byte getBooksPlayed() {
        return getStats().getBookIndex();
    }

    /**
     * Packs the settings bytes followed by the player name; getHostNameFromPayload reads it back
     * by skipping its own settings length, so both sides must serialize settings to the same
     * length.
     */
    @Override
    public final byte[] getConnectionRequestPayload() {
        final byte[] name = this.getPlayerName().getBytes();
        final byte[] settings = this.getSettings().toByteArray();
        final byte[] message = new byte[name.length + settings.length];
        System.arraycopy(settings, 0, message, 0, settings.length);
        System.arraycopy(name, 0, message, settings.length, name.length);
        return message;
    }

    @NonNull
    public final Deck getDeck() {
        return this.deck;
    }

    /**
     * Each lobby position container holds the sit button as child 0 and the seat view as child 1;
     * the seat view is inflated once, stripped of its score fields and coloured by position.
     */
    @NonNull
    private LinearLayout getGroupPlaySeatView(byte position) {
        final int[] layoutids = new int[]{
                R.layout.booktracker_1,
                R.layout.booktracker_2,
                R.layout.booktracker_3,
                R.layout.booktracker_4
        };
        final int[] ids = new int[]{
                R.id.position_0,
                R.id.position_1,
                R.id.position_2,
                R.id.position_3
        };
        final LinearLayout positionContainer = groupPlayView.findViewById(ids[position]);
        final LinearLayout seatView;
        if (positionContainer.getChildCount() > 1)
            seatView = (LinearLayout) positionContainer.getChildAt(1);
        else {
            final LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            seatView = (LinearLayout) li.inflate(layoutids[position], null);
            seatView.removeView(seatView.findViewById(R.id.playertotals));
            seatView.removeView(seatView.findViewById(R.id.playerbooks));

            positionContainer.addView(seatView);
            seatView.setBackgroundResource(getTeamColor(position));
        }
        return seatView;
    }

    /**
     * A payload of 6 settings bytes followed by 3 name bytes gives a name size of 3, copied from
     * offset 6; the name is decoded with the platform default charset, the same one getBytes used.
     */
    @Override
    public final String getHostNameFromPayload(@NonNull byte[] payload) {
        getSettings();
        int settingsSize = getSettings().toByteArray().length;
        final int nameSize = payload.length - settingsSize;
        final byte[] name = new byte[nameSize];
        System.arraycopy(payload, settingsSize, name, 0, nameSize);
        return new String(name);
    }

    @NonNull
    public abstract String getGameStyleChar();

    @Override
    public String getNearbyNamespace() {
        return this.getGameStyleChar();
    }

    public final byte getOpponent(@NonNull Player player, byte positionsOver) {
        return getOpponent(player.position, positionsOver);
    }

    /**
     * Wraps the sum into 0 to 3; in team mode, asking for a teammate throws, so from position 0
     * ACROSS_OPPONENT, which gives 2 on the same team, throws, while NEXT_OPPONENT gives 1.
     */
    public final byte getOpponent(byte player, byte positionsOver) {
        final byte opponent = getPosition(player + positionsOver);
        if (getSettings().isTeamsOn) {
            if (getTeam(opponent) == getTeam(player))
                throw new IllegalStateException("Attempting to get partner as an opponent");
        }
        return opponent;
    }

    /**
     * The partner sits two places on, so 3 gives 1; individual mode has no partner and throws.
     */
    public final byte getPartner(byte player) {
        if (getSettings().isTeamsOn) {
            return getPosition(player + 2);
        }
        throw new IllegalStateException("Attempting to get partner while playing individually");
    }

    public final byte getPartner(@NonNull Player player) {
        return getPartner(player.position);
    }

    /**
     * Wraps the argument first, so callers can pass sums such as cardsDealt plus start turn, then
     * scans players for a matching position and throws if none exists.
     */
    @NonNull
    final Player getPlayerByPlayingPosition(int playingPosition) {
        final byte position = getPosition(playingPosition);
        for (final Player player : players) {
            if (player.position == position)
                return player;
        }
        throw new IllegalStateException
                ("Attempting to get a non existing player by position");
    }

    /**
     * Read once from the preferences at index 2 and cached for later calls.
     */
    @Override
    public final String getPlayerName() {
        if (this.playerName == null)
            this.playerName = Preferences.getName(this, 2);
        return playerName;
    }

    @NonNull
    final Preferences getPreferences() {
        return this.preferences;
    }

    /**
     * Picks a random entry from a string array, creating the shared Random if no other code has
     * yet.
     */
    @NonNull
    final String getRandomNegativeMessage() {
        if (random == null)
            random = new Random();
        final String[] negativeMsg = getResources().getStringArray(R.array.negative_messages);
        return negativeMsg[random.nextInt(negativeMsg.length)];
    }

    @NonNull
    final String getRandomPositiveMessage() {
        if (random == null)
            random = new Random();
        final String[] positiveMsgs = getResources().getStringArray(R.array.positive_messages);
        return positiveMsgs[random.nextInt(positiveMsgs.length)];
    }
    
    @Override
    @NonNull
    public abstract String getSavePath();

    @NonNull
    public abstract String getSavePathBool();

    /**
     * Finds a seat view by the id createSeatView gave it; positions outside 0 to 3 throw.
     */
    @NonNull
    final ViewGroup getSeatView(byte position) {
        final ViewGroup seatView;
        if (position == 0) {
            seatView = findViewById(R.id.booktracker_1);
        } else if (position == 1) {
            seatView = findViewById(R.id.booktracker_2);
        } else if (position == 2) {
            seatView = findViewById(R.id.booktracker_3);
        } else if (position == 3) {
            seatView = findViewById(R.id.booktracker_4);
        } else {
            throw new IllegalStateException("Attempting to get the seat of a non existing player");
        }
        return seatView;
    }

    public abstract String getScreenName();

    @NonNull
    public abstract Settings getSettings();

    @NonNull
    public abstract StatsController getStats();

    public abstract void resetSettings(byte[] settings);

    /**
     * In team mode positions are split by parity, so 0 and 2 form team 0 and 1 and 3 form team 1;
     * 5 wraps to 1 and gives team 1. Individually each position is its own team.
     */
    public final byte getTeam(int position) {
        final int normalizedPosition = getPosition(position);
        return (byte) (getSettings().isTeamsOn ? normalizedPosition % 2 : normalizedPosition);
    }

    public final byte getTeam(@NonNull Player player) {
        return getTeam(player.position);
    }

    @NonNull
    public abstract String getInitialScore();

    /**
     * In team mode positions 0 and 2 share one colour and 1 and 3 share another; individually all
     * four differ. Values outside 0 to 3 throw.
     */
    final int getTeamColor(byte position) {
        if (position == 0) {
            return getSettings().isTeamsOn ? R.color.alternate_color : R.color.primary_color;
        } else if (position == 1) {
            return R.color.light_color;
        } else if (position == 2) {
            return R.color.alternate_color;
        } else if (position == 3) {
            return getSettings().isTeamsOn ? R.color.light_color : R.color.alternate_color_alt;
        } else {
            throw new IllegalStateException("Attempting to get the color of a team/player that "
                    +"doesn't exist");
        }
    }

    @Override
    public final int getUserPosition() {
        return this.userPosition;
    }

    private void hideCover() {
        this.findViewById(R.id.cover).setVisibility(View.GONE);
    }

    private void hideLoader() {
        this.loader.setVisibility(View.GONE);
        hideCover();
    }

    /**
     * Creates the caret if needed so it is never null here, hides it and stops its bounce.
     */
    void hidePlayHint() {
        if (this.assistCaret == null)
            createPlayHint();
        this.assistCaret.setVisibility(View.GONE);
        if (this.assistCaretAnimator != null)
            this.assistCaretAnimator.end();
    }

    final void hideScoreOverview() {
        this.scoreOverView.setVisibility(View.GONE);
        hideCover();
    }

    /**
     * In group play any position without a connected client is played by the computer; alone,
     * every position except the user's is.
     */
    final boolean isCPU(int position) {
        if (this.isRunType(GROUP_PLAY)) {
            for (final Client client : getClients()) {
                if (client.position == position)
                    return false;
            }
            return true;
        } else {
            return position != userPosition;
        }
    }

    public final boolean isCPU(@NonNull Player player) {
        return isCPU(player.position);
    }

    public final boolean isCreated() {
        return this.isCreated;
    }

    final boolean isExiting() {
        return isExiting;
    }

    @Override
    public boolean isFull() {
        return getClientSize() == 4;
    }

    protected abstract void validateGame();

    /**
     * Group play only, and ignored while an earlier request awaits an answer: a device that is not
     * host asks the host with CAN_PLAY, while the host checks the turn and the card itself and
     * plays it straight away.
     */
    final void isPlayAllowed(byte player, byte cardResourceIndex) {
        if (isRunType(GROUP_PLAY) && !isSendingCanPlayRequest) {
            if (!isHost()) {
                isSendingCanPlayRequest = true;
                sendMessage(new Message(GameSubject.CAN_PLAY, player, cardResourceIndex));
            } else if (isPlayAllowed(player)) {
                final Card card = deck.getCard(cardResourceIndex);
                final Player p = getPlayerByPlayingPosition(player);
                if (p != null && p.isPlayable(card))
                    sendPlay(p, card);
            }
        }
    }

    /**
     * True only when not saving or exiting, no card from this position is already moving, it is
     * this position's turn and it has no card in the current book.
     */
    public boolean isPlayAllowed(byte player) {
        if (!isSaving() && !isExiting && !this.sendingPlay[player]) {
            final StatsController stats = getStats();
            return stats.getTurn() == player && stats.getBook().getCard(player) == null;
        } else {
            return false;
        }
    }

    /**
     * Tells whether a player has already played in the current book by walking back from the
     * current turn towards the lead. With lead 1 and turn 3, player 2 is found first and gives
     * true, while for player 0 the walk reaches the lead at 1 first and gives false.
     */
    public final boolean isPlayIn(byte player) {
        final StatsController stats = getStats();
        final byte startTurn = stats.getBook().leadPosition;
        final Byte turn = stats.getTurn();
        // When the turn is back at the lead nobody has played yet, and the player to act has not
        // played either.
        if (startTurn == turn || turn == player)
            return false;
        if (startTurn == player)
            return true;
        for (byte i = 1; i < 4; i++) {
            int truePos = getPosition(turn - i);
            if (truePos == player)
                return true;
            if (truePos == startTurn)
                return false;
        }
        return false;
    }

    public boolean isReDealable() {
        return getSettings().isNoSpadesRedealOn && !isRunType(GROUP_PLAY);
    }

    /**
     * A hand index above -1 means at least one hand has begun; group games are never saved.
     */
    @Override
    public boolean isSavable() {
        final StatsController stats = getStats();
        return stats != null && stats.getHandIndex() > -1 && !isRunType(GROUP_PLAY);
    }

    @Override
    public boolean isValidPosition(int position) {
        return position < 4 && position >= 0;
    }

    @Override
    public final void onAdvertisingSuccess(Connections.StartAdvertisingResult result) {
        super.onAdvertisingSuccess(result);
        showGroupPlayDialog(true);
    }

    /**
     * Sends the four cards of a finished book to the winner and calls book once they are gone.
     * With full animations each card snaps to the centre with an anticipating ease, flips, then
     * moves to the winner's hand and is removed; otherwise each card is removed after the book
     * delay.
     */
    @Override
    public void onBook(Book book) {
        final byte winningP = book.getWinningPosition();
        if (preferences.isMaxAnimations) {
            final AnimatorSet superSet = new AnimatorSet();
            final AnimatorSet[] sets = new AnimatorSet[4];
            final Interpolator interpolator = new AnticipateInterpolator(8);
            for (byte i = 0; i < 4; i++) {
                final Card card = book.getCard(i);
                Point position = this.getPlayerByPlayingPosition(winningP).getHandLocation();
                // The winner's card is raised so it stays on top of the others.
                if (i == winningP)
                    card.bringToFront();
                sets[i] = new AnimatorSet();
                ObjectAnimator x1, y1, x2, y2;
                ObjectAnimator flip;
                x1 = ObjectAnimator.ofFloat(card, "x", CENTER_CARD_X);
                y1 = ObjectAnimator.ofFloat(card, "y", CENTER_CARD_Y);
                x2 = ObjectAnimator.ofFloat(card, "x", position.x);
                y2 = ObjectAnimator.ofFloat(card, "y", position.y);
                flip = getCardFlipAnimator(card);
                x1.setInterpolator(interpolator);
                y1.setInterpolator(interpolator);
                sets[i].play(x1).with(y1);
                sets[i].play(x1).before(flip);
                sets[i].play(flip).before(x2);
                sets[i].play(x2).with(y2);
                sets[i].addListener(new AnimatorAlternateListener() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        removeViewFromGameLayout(card);
                    }
                });
            }
            superSet.playTogether(sets);
            superSet.setDuration(preferences.Speed(Preferences.BOOK_SPEED));
            superSet.start();
            // Attached just after start; the end event still reaches it, and book runs only when
            // all four card sets have finished.
            superSet.addListener(new AnimatorAlternateListener() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    book(winningP);
                }
            });
        } else {
            for (byte i = 0; i < 4; i++) {
                final Card card = book.getCard(i);
                if (i == winningP)
                    card.bringToFront();
                final byte position = i;
                // All four removals use the same delay, so they run in posting order and position
                // 3, posted last, triggers book after the others.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        removeViewFromGameLayout(card);
                        if (position == 3)
                            book(winningP);
                    }
                }, preferences.Speed(Preferences.BOOK_SPEED));
            }
        }
    }

    /**
     * The group-play host records each dealt card for its owner; alone with the deal animation on
     * it counts the card and either deals the next one or ends the deal at 52. In all other cases
     * the bulk loop in startDeal does the counting.
     */
    @Override
    public void onCardDealt(byte position, @NonNull Card card) {
        if (this.isRunType(GROUP_PLAY)) {
            if (isHost()) {
                if (nearbyPlayerHands == null)
                    nearbyPlayerHands = new ArrayList<>(4);
                // cardsDealt is already incremented when the card is dispatched
                final int dealtIndex = cardsDealt - 1;
                // The first card creates four 13-byte arrays in position order, so get(position)
                // finds the right hand.
                if (dealtIndex == 0) {
                    for (byte x = 0; x < 4; x++) {
                        nearbyPlayerHands.add(new byte[13]);
                    }
                }
                // Cards rotate through the four positions, so the slot is the round number;
                // dealtIndex 9 gives remainder 1 and slot (9 - 1) / 4 = 2.
                final int modus = dealtIndex % 4;
                nearbyPlayerHands.get(position)[(dealtIndex - modus) / 4] = card.resourceIndex;
            }
        } else if (this.preferences.dealAnimation && this.preferences.isMaxAnimations) {
            if (++this.cardsDealt == MAX_CARDS_IN_PLAY) {
                endDeal();
            } else {
                dealCard();
            }
        }
    }

    /**
     * Handles the lobby and scoreboard: the host's go button builds the game and tells everyone to
     * start, a scoreboard tap opens the overview, and a device that is not host asks for seat 0, 1
     * or 3.
     */
    @Override
    public void onClick(View view) {
        final int id = view.getId();
        switch (id) {
            case R.id.goButton:
                if (groupPlayDialog.isShowing() && isHost()) {
                    build();
                    messageAll(Message.Subject.START_MATCH);
                }
                break;
            case R.id.scoreboard:
                showScoreOverview(hideScoreOverviewListener);
                break;
            case R.id.sit_0:
            case R.id.sit_1:
            case R.id.sit_3:
                if (!isHost()) {
                    // Any sit button other than 0 or 1 falls through to seat 3; seat 2 has no
                    // button.
                    byte position = 3;
                    if (id == R.id.sit_0)
                        position = 0;
                    else if (id == R.id.sit_1)
                        position = 1;
                    sendMessage(new Message(Message.Subject.SIT_CLIENT, new byte[]{position}));
                }
                break;
        }
    }

    /**
     * A device that joins takes the host's settings from the leading bytes of the payload, whose
     * length matches its own serialized settings, applies trump settings to the deck and shows the
     * lobby.
     */
    @Override
    public final void onConnectToSuccess(Status status, String clientName, byte[] payload) {
        super.onConnectToSuccess(status, clientName, payload);
        if (!this.isHost()) {
            resetSettings(java.util.Arrays.copyOf(payload, getSettings().toByteArray().length));
            deck.setTrumps(getSettings());
            showGroupPlayDialog(false);
        }
    }

    /**
     * Starts the discovery that onResume deferred while the connection was not yet ready.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (this.isWaitingToConnect) {
            startDiscovery();
            this.isWaitingToConnect = false;
        }
    }

    /*
    Resumes a restored game: once the deal has ended, miss deal checking or play
    is resumed, otherwise the current cycle is run again.
     */
    public void onContinue() {
        if (gameCycle == Cycle.PLAY_START && isDealEnded) {
            if (isMissDealChecking) {
                startMissDealChecking();
            } else
                startPlay();
        } else
            cycleRun();
    }

    /**
     * Devices that run the cycle continue the game here; in group play the host first sends each
     * remote human the 13 cards recorded for their position. Redeal checking runs only when
     * isReDealable allows it, otherwise play starts.
     */
    public void onDealEnd() {
        if (this.isRunType(GROUP_PLAY)) {
            if (!isHost()) {
                return;
            }
            final List<Client> clients = getClients();
            for (final Client client : clients) {
                final int position = client.position;
                if (position != userPosition && !isCPU(position)) {
                    sendMessage(client, new Message(GameSubject.GET_CARDS, nearbyPlayerHands.get(position)));
                }
            }
        }
        isDealEnded = true;
        if (isReDealable()) {
            startMissDealChecking();
        } else {
            startPlay();
        }
    }

    @Override
    public boolean onDestroy(@NonNull GameController game) {
        return false;
    }

    /**
     * Stores the final stats; a group-play host also broadcasts a body of the game result followed
     * by the winning teams, so two winners make three bytes, and a game played alone clears its
     * saved-game flag.
     */
    @Override
    public void onEnd() {
        if (this.isRunType(GROUP_PLAY) && isHost()) {
            final StatsController stats = getStats();
            int winnersCount = stats.getWinnersCount();
            final byte[] body = new byte[winnersCount + 1];

            body[0] = stats.getGameResult();
            System.arraycopy(stats.getWinningTeams(), 0, body, 1, winnersCount);

            messageAll(new Message(GameSubject.END_GAME, body));
        }
        final SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(this).edit();
        this.getStats().bindStats(editor);
        if (!this.isRunType(GROUP_PLAY)) {
            editor.putBoolean(this.getSavePathBool(), false);
        }
        editor.apply();
    }

    /**
     * Shows the overview for the hand just finished; its continue button resumes at once in the
     * Full flavor, otherwise it shows the interstitial or, when that is not loaded, the local ad,
     * whose close callbacks continue the game.
     */
    @Override
    public void onHandEnd() {
        if (this.isRunType(GROUP_PLAY) && isHost())
            messageAll(GameSubject.END_HAND);
        if (this.continueGameListener == null) {
            this.continueGameListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideScoreOverview();
                    if (BuildConfig.FLAVOR.equals("Full")) {
                        continueGame();
                    } else {
                        if (mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                        } else {
                            adsLocal.show();
                        }
                    }
                }
            };
        }
        showScoreOverview(continueGameListener, getStats().getHandIndex());
        System.gc();
    }

    /**
     * Broadcasts the start turn when hosting, re-arms the hand-end guard, moves the dealer chip,
     * refreshes scores and moves the cycle to PLAY_START.
     */
    @Override
    public void onHandStart() {
        if (this.isRunType(GROUP_PLAY) && isHost())
            messageAll(new Message(GameSubject.START_HAND, new byte[]{getStats().getStartTurn()}));
        this.isHandEndDispatched = false;
        this.changeDealer();
        this.hideLoader();
        this.updateTeamScores();
        this.updateScores();
        this.cycleChange();
    }

    /**
     * Sets up the screen, restores cycle and redeal progress from a saved map when one is given,
     * loads sounds, computes the table geometry shared with Player, and sets up ads outside the
     * Full flavor.
     */
    @Override
    public void onInitialize(Bundle extras, SourMap map) {
        super.onInitialize(extras, map);
        this.setContentView(R.layout.activity_game);
        if (random == null)
            random = new Random();
        this.players = new Player[4];
        this.deck = new Deck(this);
        this.userPosition = ACROSS_OPPONENT;
        this.preferences = new Preferences(this);

        this.userImage = findViewById(R.id.player3img);
        this.loader = findViewById(R.id.loader);
        this.gameLayout = findViewById(R.id.game_layout);
        this.container = findViewById(R.id.game_activity_layout);

        if(map != null) {
            this.savedMap = map;
            this.gameCycle = (Cycle) map.getSerializable(PREF_PLACE + this.getSavePath());

            this.missDealCheckIndex = map.getInt(PREF_MISS_DEAL_INDEX, 0);
            this.isMissDealChecking = map.getBoolean(PREF_CHECKING_MISS_DEALS, false);
            this.isDealEnded = map.getBoolean(PREF_IS_DEAL_ENDED, true);
        } else {
            this.gameCycle = Cycle.HAND_START;
        }

        media = new MediaUtilities();
        GlassBreak = media.loadSoundIntoPool(this, R.raw.glass_break_roganderrick);
        Pity = media.loadSoundIntoPool(this, R.raw.pity_benboncan);
        Swoosh = media.loadSoundIntoPool(this, R.raw.swoosh_soundscapel);
        // Picks one of two shuffle sounds, the first for two of the three possible draws.
        Shuffle = media.loadSoundIntoPool(this, new Random().nextInt(3) < 2 ? R.raw.shuffle_bmaczero : R.raw.thumbing_cards_2);
        Cheering = media.loadSoundIntoPool(this, R.raw.cheering_tomlija);

        final Point size = Utilities.getDisplaySize(this);
        DISPLAY_HEIGHT = size.y;
        DISPLAY_WIDTH = size.x;

        // With a 1080 by 1920 screen and a 100 by 140 card, the centre is 540, 960 and the centred
        // card corner is 490, 890.
        final int centerX = DISPLAY_WIDTH / 2;
        final int centerY = DISPLAY_HEIGHT / 2;
        Card.setSizeDP(this);

        final int halfCardW = Card.WIDTH_DP / 2;
        final int halfCardH = Card.HEIGHT_DP / 2;
        CENTER_CARD_X = centerX - halfCardW;
        CENTER_CARD_Y = centerY - halfCardH;

        // Index 0 plays just above centre at 490, 820 in that example and deals towards a spot
        // above the top edge.
        Player.LANDING_POSITION[0][0] = Player.PLAYING_POSITIONS[0][0] = centerX - halfCardW;
        Player.PLAYING_POSITIONS[0][1] = centerY - Card.HEIGHT_DP;
        Player.LANDING_POSITION[0][1] = -Card.HEIGHT_DP;

        // Index 1 plays right of centre at 540, 890 and deals towards the right edge; indexes 1
        // and 3 share a vertically centred y.
        Player.PLAYING_POSITIONS[1][0] = centerX;
        Player.PLAYING_POSITIONS[1][1] = 
                Player.PLAYING_POSITIONS[3][1] = 
                        Player.LANDING_POSITION[1][1] = 
                                Player.LANDING_POSITION[3][1] = centerY - halfCardH;
        Player.LANDING_POSITION[1][0] = DISPLAY_WIDTH;

        // Index 2 plays below centre at 490, 960 and deals to the bottom strip of the screen.
        Player.PLAYING_POSITIONS[2][1] = centerY;
        Player.PLAYING_POSITIONS[2][0] = centerX - halfCardW; // half the card width from center
        Player.LANDING_POSITION[2][0] = Player.PLAYING_POSITIONS[2][0];
        Player.LANDING_POSITION[2][1] = DISPLAY_HEIGHT - Card.HEIGHT_DP;

        // Index 3 plays left of centre at 440, 890 and deals towards a spot left of the screen.
        Player.PLAYING_POSITIONS[3][0] = centerX - Card.WIDTH_DP;
        Player.LANDING_POSITION[3][0] = -Card.WIDTH_DP;

        if (!BuildConfig.FLAVOR.equals("Full")) {
            this.mInterstitialAd = new InterstitialAd(this);
            this.mInterstitialAd.setAdUnitId(this.getString(R.string.ad_unit_id_on_hand_end));
            this.mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    continueGame();
                    requestNewInterstitial();
                }
            });

            this.adsLocal = new LocalFullScreenAd(this.container);
            this.adsLocal.loadAd(new Ad(this, R.layout.spades_run_ad,
                    getString(R.string.spades_run_ad_action)));
            this.adsLocal.setDuration((byte) 3);
            this.adsLocal.setListener(new LocalAdListener() {
                @Override
                public void onHide() {
                    continueGame();
                    requestNewInterstitial();
                }

                @Override
                public void onShow() {
                }
            });
            this.requestNewInterstitial();
        }
        Preferences.bindBackground(this, preferences, this.container);
        this.hideCover();
        final TextView button = this.findViewById(R.id.game_style);
        if (button != null)
            button.setText(this.getGameStyleChar());
    }

    /**
     * Handles group-play messages, ending each handled subject with endMessage.
     */
    @Override
    public void onMessageReceived(Client client, Message msg, boolean isReliable) {
        super.onMessageReceived(client, msg, isReliable);

        final Message.Subject subject = msg.getSubject();
        final byte[] body = msg.getMessage();

        if (subject.is(GameSubject.CAN_PLAY)) {
            if (this.isHost()) {
                // The host answers with 1 when the sender may play and 0 otherwise, echoing the
                // card index; on the other end a 1 turns into a SEND_PLAY for that card.
                this.sendMessage(client, new Message(GameSubject.CAN_PLAY, (byte) (this.isPlayAllowed((byte) client.position) ? 1 : 0), body[1]));
            } else {
                this.isSendingCanPlayRequest = false;
                if (body[0] == 1)
                    this.sendMessage(new Message(GameSubject.SEND_PLAY, userPosition, body[1]));
            }
            endMessage();
        } else if (subject.is(Message.Subject.START_MATCH)) {
            initializingGroupPlay = false;
            build();
            endMessage();
        } else if (subject.is(GameSubject.START_HAND)) {
            Logger.v(TAG, "Start Turn: " + body[0]);
            // The received start turn is stepped back one position before use, so 0 becomes 3.
            getStats().setStartTurn(getPosition(--body[0]));
            this.dispatchOnHandStartListeners();
            endMessage();
        } else if (subject.is(GameSubject.END_HAND)) {
            dispatchOnHandEndListeners();
            endMessage();
        } else if (subject.is(GameSubject.GET_CARDS)) {
            if (!this.isHost()) {
                this.Shuffle();
                dispatchOnPlayStartListeners();
                // Each card in the host's list is reset upright, placed face down at the centre
                // and dealt to the user, and the user's hand then takes the cards.
                for (final byte index : body) {
                    final Card card = deck.getCard(index);
                    card.setRotation(0);
                    prepCard(card, false);
                    dispatchOnCardDealtListeners(userPosition, card);
                }
                playerHands[userPosition].onTakeCards();
            }
            endMessage();
        } else if (subject.is(GameSubject.PLAY_REQUEST)) {
            hideScoreOverview();
            getStats().setTurn(this.userPosition);
            dispatchPlayRequest();
            endMessage();
        } else if (subject.is(GameSubject.SEND_PLAY)) {
            if (body != null && body.length >= 2) {
                if (!this.isHost()) {
                    // A device that is not host applies the host's broadcast as is, while the host
                    // accepts a play only from the sender's own valid position, on its turn, with
                    // a card that exists and is playable.
                    sendPlay(getPlayerByPlayingPosition(body[0]), deck.getCard(body[1]));
                } else if (body[0] == client.position && this.isValidPosition(body[0])
                        && this.isPlayAllowed(body[0])) {
                    final Card card = deck.getCard(body[1]);
                    final Player player = getPlayerByPlayingPosition(body[0]);
                    if (card != null && player.isPlayable(card))
                        sendPlay(player, card);
                }
            }
            endMessage();
        } else if (subject.is(GameSubject.END_GAME)) {
            final StatsController stats = getStats();
            final List<Byte> winners = new ArrayList<>();
            // Byte 0 is the game result and the rest are the winners, mirroring the body built in
            // onEnd.
            for (int x = 1; x < body.length; x++) {
                winners.add(body[x]);
            }
            stats.setWinners(winners, body[0]);
            hideScoreOverview();
            this.end();
            this.endMessage();
        } else if (subject.is(GameSubject.RESTART_GAME)) {
            gameOverDialog.dismiss();
            dispatchOnReplayListeners();
            resetSettings(body);
            endMessage();
        }
    }

    /**
     * Losing the network leaves the game for the menu.
     */
    @Override
    public void onNoNetwork() {
        super.onNoNetwork();
        exit();
    }

    /**
     * The first card of suit 0 played while the stats report spades unbroken shows the break image
     * and sound, marks spades broken and only continues after the break delay; any other card
     * continues at once.
     */
    @Override
    public void onPlay(@NonNull Card card, byte position) {
        final StatsController stats = getStats();
        if (card.isSuit((byte) 0) && !stats.isSpadesBroken()) {
            final View glassBreakImage = this.findViewById(R.id.glass_break_image);
            glassBreakImage.bringToFront();
            glassBreakImage.setVisibility(View.VISIBLE);
            this.GlassBreak();
            stats.breakSpades();
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    glassBreakImage.setVisibility(View.GONE);
                    finishOnPlay();
                }
            }, preferences.Speed(Preferences.SPADES_BREAK_SPEED));
        } else
            finishOnPlay();
    }

    /**
     * Only the device that runs the cycle deals.
     */
    @Override
    public void onPlayStart() {
        if (!this.isRunType(GROUP_PLAY) || isHost())
            this.startDeal();
    }

    /**
     * A redeal moves the start turn on, opens a new book, moves the dealer chip and reruns play
     * start, which deals again; a refusal moves to the next position and starts play after the
     * fourth.
     */
    @Override
    public void onRedealAction(boolean isRedealing) {
        if (isRedealing) {
            final StatsController stats = getStats();
            stats.nextStartTurn();
            stats.newBook();
            this.changeDealer();
            this.dispatchOnPlayStartListeners();
        } else {
            if (++this.missDealCheckIndex == 4)
                startPlay();
            else
                dispatchRedealQuery();
        }
    }

    /**
     * A group-play device that is not host only shows the loader and waits for the host's
     * RESTART_GAME; otherwise settings are reset, the cycle returns to HAND_START and views are
     * rebuilt for the new settings.
     */
    @Override
    public final void onReplay() {
        this.showLoader();
        if (this.isRunType(GROUP_PLAY)) {
            if (!isHost())
                return;
            resetSettings(null);
            messageAll(new Message(GameSubject.RESTART_GAME, getSettings().toByteArray()));
        } else {
            resetSettings(null);
        }
        this.gameCycle = Cycle.HAND_START;
        this.sendAnalytics();
        this.rebindViews();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        this.isExiting = false;
        this.isRestarting = true;
    }

    /**
     * A restarted game played alone resumes through play; a first resume starts the lobby in group
     * play, builds a continued game after one second, or builds a new game at once.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!this.isRunType(GROUP_PLAY) && this.isRestarting)
            play();
        else if (!isCreated) {
            if (this.isRunType(GROUP_PLAY)) {
                if (!this.initializingGroupPlay) {
                    this.initializingGroupPlay = true;
                    // Discovery starts now when connected; otherwise onConnected starts it later.
                    if (isConnected())
                        startDiscovery();
                    else
                        this.isWaitingToConnect = true;
                }
            } else if (isRunType(CONTINUE_GAME)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isContinuing = true;
                        deck.onPlayStart();
                        build();
                    }
                }, 1000);
            }else {
                build();
            }
        }
    }

    /**
     * Marks a saved game as present, then writes the redeal state, deal state and current cycle
     * that onInitialize reads back.
     */
    @Override
    public void onSave(SourMap editor) {
        final SharedPreferences.Editor sh = PreferenceManager
                .getDefaultSharedPreferences(this).edit();
        sh.putBoolean(this.getSavePathBool(), true).apply();

        editor.put(PREF_CHECKING_MISS_DEALS, this.isMissDealChecking);
        editor.put(PREF_IS_DEAL_ENDED, this.isDealEnded);
        editor.put(PREF_MISS_DEAL_INDEX, this.missDealCheckIndex);
        editor.putSerializable(PREF_PLACE + this.getSavePath(), this.gameCycle);
    }

    /**
     * Flags the exit first so no further game steps run, saves, cancels tagged network requests
     * and dismisses any tracked dialog still showing.
     */
    @Override
    public final void onStop() {
        super.onStop();
        this.isExiting = true;
        this.isRestarting = false;
        // A save that could not be written is not offered for continuing.
        if (!this.saveAs(this.getSavePath()))
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(this.getSavePathBool(), false).apply();
        if (volleyQueue != null)
            volleyQueue.cancelAll(TAG_SEND_BIG_DATA);
        for (final Dialog dia : dialogs) {
            if (dia.isShowing())
                dia.dismiss();
        }
    }

    /**
     * Moves a card into the game layout at the playing spot for the given index.
     */
    final void placeCard(byte playingPosition, @NonNull Card card) {
        int[] position = Player.PLAYING_POSITIONS[playingPosition];
        bindViewToGameLayout(card, position[0], position[1]);
    }

    /**
     * Refreshes scores before the first build finishes or when continuing, and moves the dealer
     * chip for continued games; after one second it hides the loader and either runs the cycle
     * fresh or resumes it through onContinue.
     */
    @Override
    public void play() {
        if (!isCreated || isContinuing) {
            this.updateTeamScores();
            this.updateScores();
            if (isContinuing)
                this.changeDealer();
        }
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                hideLoader();
                if (!isContinuing && !isRestarting)
                    cycleRun();
                else
                    onContinue();
                isContinuing = false;
            }
        }, 1000);
    }

    /**
     * Puts a card face down at the centre of the table, hidden when the deal will not be animated.
     */
    private void prepCard(@NonNull Card card, boolean hide) {
        card.showBack();
        if (hide)
            card.setVisibility(View.INVISIBLE);
        this.bindViewToGameLayout(card, CENTER_CARD_X, CENTER_CARD_Y);
    }

    /**
     * Settings may have switched between team and individual play, so seat colours, totals
     * visibility and the score overview are rebuilt; the old overview is removed first.
     */
    private void rebindViews() {
        bindScoreboard();
        for (byte x = 0; x < 4; x++) {
            colorSeatView(x);
            getSeatView(x).findViewById(R.id.playertotals).setVisibility(getSettings().isTeamsOn ? View.GONE : View.VISIBLE);
        }
        container.removeView(scoreOverView);
        createScoreOverview();
    }

    public final void removeOnBookListener(@NonNull OnBookListener listener) {
        this.mOnBookListeners.remove(listener);
    }

    public final void removeOnHandEndListener(@NonNull OnHandEndListener listener) {
        this.mOnHandEndListeners.remove(listener);
    }

    public final void removeOnHandStartListener(@NonNull OnHandStartListener listener) {
        this.mOnHandStartListeners.remove(listener);
    }

    public final void removeOnPlayListener(@NonNull OnPlayListener listener) {
        this.mOnPlayListeners.remove(listener);
    }

    public final void removeOnShowCardsListener(@NonNull OnShowCardsListener listener) {
        this.mOnShowCardsListeners.remove(listener);
    }

    private void removeViewFromGameLayout(@Nullable View view) {
        ((ViewGroup) findViewById(R.id.game_layout)).removeView(view);
    }

    /**
     * Loads a new interstitial and reloads the local ad, both used at the next hand end.
     */
    private void requestNewInterstitial() {
        final AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        this.adsLocal.loadAd();
    }

    private void sendAnalytics() {
    }

    void sendBigData(String url, final Map<String, String> postParams) {
        getSettings();
    }

    /**
     * Moves a card to the player's playing spot and dispatches the play listeners when it lands. A
     * group-play device that is not host skips the turn check because the host already checked the
     * play; the host broadcasts it, and on other devices the card is first added to a remote
     * player's hand.
     */
    final void sendPlay(@NonNull Player player, @NonNull Card card) {
        final byte position = player.position;
        final boolean isMultiplayerClient = this.isRunType(GROUP_PLAY) && !isHost();
        if (this.isPlayAllowed(position) || isMultiplayerClient) {
            final byte seat = player.seat;
            this.sendingPlay[position] = true;
            if (position == userPosition)
                hidePlayHint();
            final float toX = Player.PLAYING_POSITIONS[seat][0];
            final float toY = Player.PLAYING_POSITIONS[seat][1];
            if (this.isRunType(GROUP_PLAY)) {
                if (this.isHost()) {
                    messageAll(new Message(GameSubject.SEND_PLAY, position, card.resourceIndex));
                } else {
                    /*
                     * Seat 2 is the local user
                     */
                    if (seat != 2) {
                        playerHands[position].add(card, (byte) 0);
                    }
                }
            }
            // Reparenting keeps the card at its current on-screen spot, so the animation starts
            // where the card was.
            bindViewToGameLayout(card, true);
            if (this.preferences.isMaxAnimations) {
                ObjectAnimator rotate, x, y;
                // The card turns half a turn as it moves and shows its face as soon as the motion
                // starts.
                rotate = ObjectAnimator.ofFloat(card, "rotation", card.getRotation() + 180);
                x = ObjectAnimator.ofFloat(card, "x", toX);
                y = ObjectAnimator.ofFloat(card, "y", toY);
                AnimatorSet set = new AnimatorSet();
                set.playTogether(rotate, x, y);
                set.setDuration(preferences.Speed(Preferences.PLAY_SPEED));
                set.addListener(new AnimatorAlternateListener() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        dispatchOnPlayListeners(card, position);
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        card.showFront();
                        Swoosh();
                    }
                });
                set.start();
            } else {
                CardMotionAnimation animation = new CardMotionAnimation(card, toX, toY) {

                    @Override
                    public void onEnd(com.obvaren.sourcandy.utils.Animation animation) {
                        Logger.v(TAG, "Card Played: " + card.getX() + "::" + card.getY());
                        dispatchOnPlayListeners(card, position);
                    }

                    @Override
                    public void onStart(com.obvaren.sourcandy.utils.Animation animation) {
                        super.onStart(animation);
                        card.showFront();
                        Swoosh();
                    }
                };
                animation.duration = preferences.Speed(Preferences.PLAY_SPEED);
                animation.start();
            }
        }
    }

    /**
     * When a computer player asks for a redeal, the user's cards are shown along with a dialog,
     * and either OK or cancel leads to the redeal; every other answer is passed on unchanged.
     */
    final void sendRedealAction(final byte player, boolean redeal) {
        if (this.isCPU(player) && redeal) {
            this.playerHands[userPosition].onShowCards();
            final DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    dispatchOnRedealActionListeners(true);
                }
            };
            addDialog(new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher).setTitle
                    (R.string.title_nospades_redeal).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    dispatchOnRedealActionListeners(true);
                }
            }).setMessage(getString(R.string.no_spades_message_cpu, getPlayerByPlayingPosition(player).name))
                    .setPositiveButton(R.string.ok, actionListener).show());
        } else {
            dispatchOnRedealActionListeners(redeal);
        }
    }

    /**
     * The dealer is the position before the start turn, so start turn 0 puts the chip at position
     * 3; the chip's margins and anchors then depend on that player's seat.
     */
    private void setDealerChip() {
        final RelativeLayout.LayoutParams lp =
                new RelativeLayout.LayoutParams(DEALER_CHIP_DIAMETER,
                DEALER_CHIP_DIAMETER);
        final byte position = getPosition(getStats().getStartTurn() - 1);
        final int seat =
                this.getPlayerByPlayingPosition(position).seat;
        final int id = getSeatView(position).getId();
        if (seat == 0) {
            lp.topMargin =
                    (int) getResources().getDimension(R.dimen.game_activity_booktracker_margins);
            lp.addRule(RelativeLayout.BELOW, id);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else if (seat == 1) {
            lp.bottomMargin = -DEALER_CHIP_RADIUS;
            lp.rightMargin = -DEALER_CHIP_RADIUS;
            lp.addRule(RelativeLayout.ABOVE, id);
            lp.addRule(RelativeLayout.LEFT_OF, id);
        } else if (seat == 2) {
            lp.rightMargin =
                    (int) getResources().getDimension(R.dimen.game_activity_teams_margin);
            lp.bottomMargin = Hand.DEFAULT_HEIGHT;
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else if (seat == 3) {
            lp.bottomMargin = -DEALER_CHIP_RADIUS;
            lp.leftMargin = -DEALER_CHIP_RADIUS;
            lp.addRule(RelativeLayout.ABOVE, id);
            lp.addRule(RelativeLayout.RIGHT_OF, id);
        }
        dealerChip.setLayoutParams(lp);
    }

    /**
     * Indexed by seat, matching the order createMoodViews built.
     */
    public void setMoodIcon(Player player, String mood) {
        if (this.preferences.isMoodsOn)
            this.moodViews[player.seat].setText(mood);
    }

    /**
     * Assigns the four profile images in array order from the first four entries of the preference
     * list and makes each visible.
     */
    private void setProfileImages() {
        final ImageView[] imgs = new ImageView[]{
                this.findViewById(R.id.player1img),
                this.getSeatView((byte) 1).findViewById(R.id.playerimg),
                this.userImage,
                this.getSeatView((byte) 3).findViewById(R.id.playerimg)
        };
        this.userImage.bringToFront();
        byte position = 0;
        for (final ImageView img : imgs) {
            final String[] profileImgList = preferences.profileImgList;
            byte nextPosition = (byte) (position + 1);
            img.setImageResource(SelectListPreference.getDrawableRes(this, profileImgList[position],
                    false));
            img.setVisibility(View.VISIBLE);
            position = nextPosition;
        }
    }

    @Override
    public final void setUserPosition(int userPosition) {
        this.userPosition = (byte) userPosition;
    }

    /**
     * The cover takes clicks, with a null listener clearing any earlier one, and sits on top of
     * the table.
     */
    private void showCover(@Nullable View.OnClickListener clickListener) {
        View cover = findViewById(R.id.cover);
        cover.setOnClickListener(clickListener);
        cover.setVisibility(View.VISIBLE);
        cover.bringToFront();
    }

    /**
     * Throws unless the game is over; otherwise shows a dialog that cannot be cancelled, with exit
     * and play-again buttons, appending the play-again text to any given message.
     */
    final void showGameOverDialog(@Nullable String message) {
        if (!isOver()) {
            throw new IllegalStateException("Internal error, showing game over dialog without the"
                    + " game ending.");
        } else {
            final String playAgain = getString(R.string.play_again);
            final String dialogMessage = TextUtils.isEmpty(message) ? playAgain :
                    message.concat(" ").concat(playAgain);
            final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.game_over_title);
            dialog.setIcon(R.mipmap.ic_launcher);
            dialog.setMessage(dialogMessage);
            dialog.setCancelable(false);
            dialog.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    exit();
                }
            });
            // On a group-play device that is not host, yes only closes the dialog; the host's
            // RESTART_GAME message starts the next game.
            if (this.isRunType(GROUP_PLAY) && !this.isHost()) {
                dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            } else {
                dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        replay();
                    }
                });
            }
            // The winner check uses the user's team in team mode and the user's position
            // otherwise.
            if (getStats().isAWinner(getSettings().isTeamsOn ? getTeam(this.userPosition) : userPosition))
                Cheering();

            else
                Pity();

            gameOverDialog = dialog.show();
            addDialog(gameOverDialog);
        }
    }

    /**
     * Builds the lobby dialog once, then shows go to the host and the sit buttons to everyone
     * else, and seats the host's own client, or on other devices the host client, at position 2.
     */
    private void showGroupPlayDialog(boolean isHost) {
        if (groupPlayDialog == null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this,
                    android.R.style.Theme_Black_NoTitleBar);
            final LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context
                    .LAYOUT_INFLATER_SERVICE);
            this.groupPlayView = inflater.inflate(R.layout.group_play_lobby_dialog, null);
            Preferences.bindBackground(this, preferences, (RelativeLayout) this.groupPlayView.findViewById(R.id.background));
            this.groupPlayView.findViewById(R.id.backButton).setOnClickListener(new View
                    .OnClickListener() {

                @Override
                public void onClick(View v) {
                    stopAdvertising();
                }
            });
            final int[] ids = new int[]{
                    R.id.sit_0,
                    R.id.sit_1,
                    R.id.sit_3
            };
            for (final int id : ids) {
                this.groupPlayView.findViewById(id).setOnClickListener(this);
            }
            this.groupPlayView.findViewById(R.id.goButton).setOnClickListener(this);
            builder.setView(groupPlayView);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    stopAdvertising();
                }
            });
            this.groupPlayDialog = builder.create();
        }

        this.groupPlayView.findViewById(R.id.goButton).setVisibility(isHost ? View.VISIBLE : View.GONE);
        this.groupPlayView.findViewById(R.id.sit_0).setVisibility(!isHost ? View.VISIBLE : View.GONE);
        this.groupPlayView.findViewById(R.id.sit_1).setVisibility(!isHost ? View.VISIBLE : View.GONE);
        this.groupPlayView.findViewById(R.id.sit_3).setVisibility(isHost ? View.GONE : View.VISIBLE);
        this.sit(isHost ? this.getClientByName(this.getPlayerName()) : this.getHostClient(), 2);
        this.groupPlayDialog.show();
    }

    private void showLoader() {
        this.showCover(null);
        this.loader.setVisibility(View.VISIBLE);
        this.loader.bringToFront();
    }

    /**
     * Places the caret over the suggested card, 50 pixels plus the hand height above the bottom
     * edge, and with full animations bounces it 80 pixels up and back every 425 ms, reusing the
     * animator after the first call.
     */
    final void showPlayHint(@NonNull Card play, @NonNull Point handLocation) {
        Logger.v(TAG, "Hint is: " + play);
        if (this.assistCaret == null)
            createPlayHint();
        final int startY = DISPLAY_HEIGHT - (50 + Hand.DEFAULT_HEIGHT);
        this.assistCaret.setX(play.getX() + handLocation.x);
        this.assistCaret.setY(startY);
        this.assistCaret.bringToFront();
        this.assistCaret.setVisibility(View.VISIBLE);
        if (this.preferences.isMaxAnimations) {
            if (assistCaretAnimator == null) {
                this.assistCaretAnimator =
                        ObjectAnimator.ofFloat(assistCaret, "y", startY - 80);
                this.assistCaretAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                this.assistCaretAnimator.setRepeatMode(ObjectAnimator.REVERSE);
                this.assistCaretAnimator.setDuration(425);
                this.assistCaretAnimator.start();
            } else {
                this.assistCaretAnimator.setFloatValues(startY - 80);
                this.assistCaretAnimator.start();
            }
        }
    }

    /**
     * Yes asks for a redeal; the cancel button and back both decline.
     */
    final void showReDealDialog() {
        final DialogInterface.OnClickListener actionListener =
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            sendRedealAction(userPosition, true);
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            sendRedealAction(userPosition, false);
                        }
                    }
                };
        addDialog(new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher).setTitle
                (R.string.title_nospades_redeal).setOnCancelListener
                (new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        sendRedealAction(userPosition, false);
                    }
                }).setMessage(R.string.no_spades_message)
                .setPositiveButton(R.string.yes, actionListener)
                .setNegativeButton(R.string.cancel, actionListener).show());
    }

    private void showScoreOverview(@Nullable View.OnClickListener onclose) {
        showScoreOverview(onclose, getStats().getHandIndex());
    }

    /**
     * Does nothing before any hand has started or for an index at or past the hand limit;
     * otherwise the cover and the continue button both use the same close listener.
     */
    private void showScoreOverview(@Nullable View.OnClickListener onclose, byte handIndex) {
        if (handIndex >= 0) {
            if (getSettings() == null || handIndex >= getSettings().getHandLimit())
                return;
            showCover(onclose);
            this.bindScoreOverview(scoreOverView, handIndex);
            scoreOverviewContinue.setOnClickListener(onclose);
            scoreOverView.setVisibility(View.VISIBLE);
            scoreOverView.bringToFront();
        }
    }

    /**
     * Hides the sit button in that position's lobby slot and shows the seat view with the client's
     * name and position colour.
     */
    @Override
    protected void sit(Client client, int position) {
        super.sit(client, position);
        final LinearLayout bookTracker = this.getGroupPlaySeatView((byte) position);
        final int[] ids = new int[]{
                R.id.sit_0,
                R.id.sit_1,
                R.id.sit_2,
                R.id.sit_3
        };
        final int[] positions = new int[]{
                R.id.position_0,
                R.id.position_1,
                R.id.position_2,
                R.id.position_3
        };
        groupPlayView.findViewById(positions[position])
                .findViewById(ids[position]).setVisibility(View.GONE);
        bookTracker.setVisibility(View.VISIBLE);
        final TextView nameView = bookTracker.findViewById(R.id.playername);
        nameView.setText(client.name);
        nameView.setBackgroundResource(this.getTeamColor((byte) position));
    }

    /**
     * Hides the seat view in that slot and shows the sit button again to devices other than the
     * host; positions outside 0 to 3 are ignored.
     */
    @Override
    protected void stand(Client client, int position) {
        super.stand(client, position);
        final LinearLayout positionContainer;
        if (position == 0) {
            positionContainer = groupPlayView.findViewById(R.id.position_0);
        } else if (position == 1) {
            positionContainer = groupPlayView.findViewById(R.id.position_1);
        } else if (position == 2) {
            positionContainer = groupPlayView.findViewById(R.id.position_2);
        } else if (position == 3) {
            positionContainer = groupPlayView.findViewById(R.id.position_3);
        } else {
            return;
        }
        positionContainer.getChildAt(1).setVisibility(View.GONE);
        if (!this.isHost()) {
            positionContainer.getChildAt(0).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the count, places all cards at the centre and after the deal delay either starts the
     * animated chain or deals the rest at once, ending with endDeal. Group play always uses the
     * immediate loop.
     */
    private void startDeal() {
        if (!this.isRunType(GROUP_PLAY) || isHost()) {
            this.isDealEnded = false;
            this.cardsDealt = 0;
            this.Shuffle();
            for (byte suit = 0; suit < 4; suit++) {
                final int size = deck.getSuitSize(suit);
                for (int x = 0; x < size; x++) {
                    prepCard(deck.getCard(suit, (byte) x), !this.preferences.dealAnimation || !this.preferences
                            .isMaxAnimations);
                }
            }
            if (this.dealDelayRunnable == null) {
                this.dealDelayRunnable = new Runnable() {

                    @Override
                    public void run() {
                        if (preferences.dealAnimation && !isRunType(GROUP_PLAY) && preferences.isMaxAnimations) {
                            dealCard();
                        } else {
                            final byte startTurn = getStats().getStartTurn();
                            while (cardsDealt < MAX_CARDS_IN_PLAY) {
                                final Card card = deck.randomDraw();
                                card.setVisibility(View.VISIBLE);
                                card.setRotation(0);
                                // The post-increment rotates owners from the start turn; with
                                // start turn 2, cards go to 2, 3, 0, 1 and so on, 13 to each.
                                dispatchOnCardDealtListeners(getPosition(cardsDealt++ +
                                        startTurn), card);
                            }
                            endDeal();
                        }
                    }
                };
            }
            new Handler().postDelayed(this.dealDelayRunnable, preferences.Speed(Preferences.DEAL_DELAY));
        }
    }

    /**
     * Starts asking from the start-turn player, counting declines from zero.
     */
    private void startMissDealChecking() {
        this.isMissDealChecking = true;
        this.missDealCheckIndex = 0;
        this.dispatchRedealQuery();
    }

    /**
     * After the start delay the cycle moves from PLAY_START to PLAYING and the first play request
     * goes out.
     */
    protected void startPlay() {
        this.isMissDealChecking = false;
        if (startPlayDelay == null)
            startPlayDelay = new Runnable() {

                @Override
                public void run() {
                    cycleChange();
                }
            };
        new Handler().postDelayed(startPlayDelay, preferences.Speed(Preferences.START_PLAY_DELAY));
    }

    /**
     * Also closes the lobby when it exists.
     */
    @Override
    protected void stopAdvertising() {
        super.stopAdvertising();
        if (this.groupPlayDialog != null)
            this.groupPlayDialog.dismiss();
    }

    /**
     * Before any hand has started the seat shows the initial score text instead of a book count.
     */
    final void updateScore(byte position) {
        final StatsController stats = getStats();
        final String books;
        if (getStats().getHandIndex() < 0)
            books = getInitialScore();
        else
            books = "" + (int) stats.getBooks(position);
        bindSeatView(position, books);
    }

    private void updateScores() {
        for (byte player = 0; player < 4; player++) {
            this.updateScore(player);
        }
    }

    /**
     * Team mode writes the two team totals; individual mode writes each seat's own total field.
     */
    private void updateTeamScores() {
        final StatsController stats = getStats();
        if (getSettings().isTeamsOn) {
            ((TextView) findViewById(R.id.team1info)).setText("" + stats.getScore((byte) 0));
            ((TextView) findViewById(R.id.team2info)).setText("" + stats.getScore((byte) 1));
        } else {
            for (byte x = 0; x < 4; x++) {
                bindSeatView(x, null, "" + stats.getScore(x));
            }
        }
    }
}
