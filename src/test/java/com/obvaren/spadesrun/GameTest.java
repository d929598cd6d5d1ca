/*
 * Drives whole games the way a user reaches them. Each test seeds SpadesGame.random so the deals
 * repeat, sets preferences, taps a lobby icon, and builds the game activity from the intent the
 * lobby sent. playToGameOver repeats playHand until the game reports over; after every hand it
 * checks that 52 cards were dealt, that 13 books were taken and that the score views agree with
 * the stats. GameDriver's playUntil is given the condition each step waits for. Further tests
 * cover replay after game over, continuing a saved game, the ad between hands and the no-spades
 * redeal.
 */
package com.obvaren.spadesrun;

import static com.obvaren.spadesrun.GameDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvaren.sourcandy.GameController;
import com.obvaren.spadesrun.stats.PointsStatsController;
import com.obvaren.spadesrun.stats.StatsController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Random;
import java.util.function.Consumer;

/** The games as the lobby starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class GameTest {

    /**
     * Pager indexes that lobbyIcon and startFromLobby turn to: the series game's page and the
     * points game's page.
     */
    private static final int SERIES_PAGE = 0, POINTS_PAGE = 2;

    /** A new lobby turned to the page; returns the page's icon. */
    private static View lobbyIcon(MenuActivity lobby, int page, int iconId) {
        ((ViewPager) lobby.findViewById(R.id.pager)).setCurrentItem(page);
        // The pager's page is looked up only after pending work has run. findViewWithTag(page)
        // needs the page root's tag to equal the boxed page index.
        idle(10);
        return lobby.findViewById(android.R.id.content).findViewWithTag(page).findViewById(iconId);
    }

    /** Clicks a lobby icon and starts the game activity from the intent the lobby sent. */
    private static <T extends SpadesGame> ActivityController<T> startFromLobby(
            MenuActivity lobby, int page, Class<T> game, byte runType) {
        // Run type 1 clicks the continue icon and any other run type clicks the run icon. The
        // tests pass 0 for a new game and 1 to resume.
        lobbyIcon(lobby, page, runType == 1 ? R.id.continue_icon : R.id.run_icon).performClick();
        // Under Robolectric the lobby's startActivity only records the intent, so the test checks
        // it and builds the activity itself.
        Intent intent = shadowOf(lobby).getNextStartedActivity();
        assertEquals(game.getName(), intent.getComponent().getClassName());
        // The default of -1 makes a missing extra fail here instead of passing for run type 0.
        assertEquals(runType, intent.getByteExtra(GameController.RUN_TYPE, (byte) -1));
        // setup() takes the game through create, start and resume with the lobby's extras, so it
        // begins as it would on a device.
        return Robolectric.buildActivity(game, intent).setup();
    }

    /**
     * Each call builds a fresh lobby, so its icons reflect whatever the last game left saved.
     */
    private static MenuActivity lobby() {
        return Robolectric.buildActivity(MenuActivity.class).setup().get();
    }

    /**
     * Sums the four seats' hands. 52 means the deal is complete and no card has left a hand yet.
     */
    private static int cardsDealt(SpadesGame g) {
        int n = 0;
        for (int p = 0; p < 4; p++)
            n += hand(g, p).size();
        return n;
    }

    /** Plays to the end of the current hand, when the score overview shows; checks the hand. */
    private static void playHand(SpadesGame g) {
        // Waiting for a full deal first means the 13-card check below sees the hand before any
        // play.
        playUntil(g, () -> cardsDealt(g) == 52);
        for (int p = 0; p < 4; p++)
            assertEquals(13, hand(g, p).size());
        // The score overview button only shows once the hand is scored, so the checks below read a
        // finished hand.
        playUntil(g, () -> shownId(g, R.id.score_overview_button) != null);
        StatsController s = g.getStats();
        byte hand = s.getHandIndex();
        // Book index 13 means all 13 tricks were played, and the two teams' books for this hand
        // must add up to those 13.
        assertEquals(13, s.getBookIndex());
        assertEquals(13, s.getTeamBooks((byte) 0, hand) + s.getTeamBooks((byte) 1, hand));
        // The overview reads (index + 1)/(index + 1). For example, after the first hand, index 0,
        // it shows 1/1.
        assertEquals((hand + 1) + "/" + (hand + 1), ((TextView) g.findViewById(R.id.overview_index)).getText().toString());
        // The team2gameScore view must show the stats' total for team index 1.
        assertEquals("" + s.getScore((byte) 1), ((TextView) g.findViewById(R.id.team2gameScore)).getText().toString());
    }

    /** Plays hand after hand, each checked, to the game-over dialog; returns the dialog. */
    private static AlertDialog playToGameOver(SpadesGame g, Consumer<Byte> checkHand) {
        while (!g.isOver()) {
            playHand(g);
            // Read after playHand so that the wait below can tell when the next hand has begun.
            byte hand = g.getStats().getHandIndex();
            checkHand.accept(hand);
            // Waits until either this hand ended the game or the stats moved to a new hand.
            // Without this wait, playHand would run again on the hand just checked.
            playUntil(g, () -> g.isOver() || g.getStats().getHandIndex() > hand);
        }
        // The latest alert dialog at this point has to be the game-over one, with its title
        // checked below.
        AlertDialog over = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(over.isShowing());
        assertEquals(g.getString(R.string.game_over_title), shadowOf(over).getTitle().toString());
        return over;
    }

    @Test
    public void pointsGameFromLobbyToGameOverAndReplay() {
        // A fixed seed makes the deals, and so the two-hand finish noted below, repeat on every
        // run.
        SpadesGame.random = new Random(7);
        prefs("winning_points", 90);   // two hands reach it with this seed
        PointsGame g = startFromLobby(lobby(), POINTS_PAGE, PointsGame.class, (byte) 0).get();
        PointsStatsController stats = (PointsStatsController) g.getStats();

        AlertDialog over = playToGameOver(g, hand -> {
            for (byte p = 0; p < 4; p++)
                assertNotNull(stats.getBid(p, hand));
            // the user's bid is the one the bid dialog sent: its bid starts at 1
            assertEquals(1, stats.getBid(USER, hand).books);
        });
        // Teams are 0 and 1, so 1 - winner is the other team. The winner must have reached 90 and
        // be ahead of it.
        byte winner = stats.getWinner();
        assertTrue(stats.getScore(winner) >= 90);
        assertTrue(stats.getScore(winner) > stats.getScore((byte) (1 - winner)));

        // The positive button of the game-over dialog starts a new game in the same activity.
        over.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertFalse(g.isOver());
        playUntil(g, () -> cardsDealt(g) == 52);
        // After the replay a full deal is in hand, the hand index is back at 0, and both scores
        // add to 0.
        assertEquals(0, g.getStats().getHandIndex());
        assertEquals(0, g.getStats().getScore((byte) 0) + g.getStats().getScore((byte) 1));
    }

    @Test
    public void seriesGameFromLobbyEndsWhenATeamPassesHalfTheBestOf() {
        SpadesGame.random = new Random(7);
        // A best of 3, with seat names that hold percent signs.
        prefs("series_length", 3, "partner_name", "Ann 100%", "right_name", "Bo%b", "left_name", "Cy%");
        SeriesGame g = startFromLobby(lobby(), SERIES_PAGE, SeriesGame.class, (byte) 0).get();
        StatsController stats = g.getStats();
        AlertDialog over = playToGameOver(g, hand -> { });
        // The percent signs in the winners' names must reach the dialog's message text unchanged.
        assertTrue(shadowOf(over).getMessage().toString().contains("%"));   // the winners' names as given
        // a point a hand; best of 3 ends at the first team to 2
        byte winner = stats.getWinner();
        // A hand is worth one point. The last hand at index h makes h + 1 points in all; for
        // example, a 2 to 1 finish ends at index 2 with 3 points.
        assertEquals(stats.getHandIndex() + 1, stats.getScore((byte) 0) + stats.getScore((byte) 1));
        assertEquals(2, stats.getScore(winner));
        assertTrue(stats.getScore((byte) (1 - winner)) < 2);
    }

    /** What a resumed game must bring back: hands, the trick on the table, bids, scores, turn. */
    private static String state(PointsGame g) {
        PointsStatsController s = (PointsStatsController) g.getStats();
        // A single string, so that one assertEquals compares the whole saved state and a mismatch
        // prints both sides.
        String state = "hand " + s.getHandIndex() + " book " + s.getBookIndex() + " turn " + s.getTurn();
        for (byte p = 0; p < 4; p++)
            state += "\n" + hand(g, p) + " table " + s.getBook().getCard(p) + " bid " + s.getBid(p) + " books " + s.getBooks(p);
        return state + "\nscores " + s.getScore((byte) 0) + " " + s.getScore((byte) 1) + " bags " + s.getBags((byte) 0);
    }

    @Test
    public void gameLeftMidHandContinuesFromTheLobby() {
        SpadesGame.random = new Random(7);
        MenuActivity lobby = lobby();
        // Nothing is saved yet, so the continue icon cannot be clicked.
        assertFalse(lobbyIcon(lobby, POINTS_PAGE, R.id.continue_icon).isClickable());
        ActivityController<PointsGame> left = startFromLobby(lobby, POINTS_PAGE, PointsGame.class, (byte) 0);
        PointsGame g = left.get();
        // second hand, mid-trick, the user to play
        playUntil(g, () -> g.getStats().getHandIndex() == 1 && g.getStats().getBookIndex() >= 3
                && g.getStats().getBook().getCardsPlayed() > 0 && g.isPlayAllowed(USER));
        String before = state(g);
        // Ending the activity's lifecycle is what the test relies on to leave a saved game for the
        // next lobby.
        left.pause().stop().destroy();

        lobby = lobby();
        // The new lobby now finds a saved game and makes the continue icon clickable.
        assertTrue(lobbyIcon(lobby, POINTS_PAGE, R.id.continue_icon).isClickable());
        // a new game would replace the saved one: the run icon asks first
        lobbyIcon(lobby, POINTS_PAGE, R.id.run_icon).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(lobby.getString(R.string.continue_msg), shadowOf(ask).getMessage().toString());
        // The run icon only asked, so no activity has been started.
        assertNull(shadowOf(lobby).getNextStartedActivity());
        // Declining the new game leaves the saved one to be continued with run type 1.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(10);

        PointsGame resumed = startFromLobby(lobby, POINTS_PAGE, PointsGame.class, (byte) 1).get();
        // Lets the resumed game finish restoring its table before the snapshot is taken.
        idle(2100);
        assertEquals(before, state(resumed));
        byte book = resumed.getStats().getBookIndex();
        // Play must go on from the restored state, so the trick index has to advance.
        playUntil(resumed, () -> resumed.getStats().getBookIndex() > book);
    }

    @Test
    public void adBetweenHandsClosesAfterThreeSecondsAndOpensItsLink() {
        SpadesGame.random = new Random(7);
        SeriesGame g = startFromLobby(lobby(), SERIES_PAGE, SeriesGame.class, (byte) 0).get();
        playUntil(g, () -> shownId(g, R.id.score_overview_button) != null);
        shownId(g, R.id.score_overview_button).performClick();

        // The ad is found through its text, whose parent is the ad view. The first child of the ad
        // view's parent is the close button.
        View ad = (View) GameDriver.shownText(g, R.string.lay_ad_text).getParent();
        View close = ((ViewGroup) ad.getParent()).getChildAt(0);   // the ad's close button
        // The close button is still hidden at 2990 ms and shows 10 ms later, at 3000 ms.
        idle(2990);
        assertFalse(close.isShown());
        idle(10);
        assertTrue(close.isShown());

        // Clicking the ad itself starts a VIEW intent for the ad's link.
        ad.performClick();
        Intent link = shadowOf(g).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(g.getString(R.string.spades_run_ad_action), link.getDataString());

        // Closing the ad is what moves play on: the hand index is 0 before the click and 1 after
        // it.
        assertEquals(0, g.getStats().getHandIndex());
        close.performClick();
        assertFalse(ad.isShown());
        assertEquals(1, g.getStats().getHandIndex());
        playUntil(g, () -> cardsDealt(g) == 52);
    }

    @Test
    public void handWithoutSpadesIsRedealtOnRequest() {
        // Seed 68 deals the user (position 2) no spades in the first hand, every CPU some.
        SpadesGame.random = new Random(68);
        // This preference makes the game offer a redeal when the user is dealt no spades.
        prefs("nospades_redeal", true);
        SeriesGame g = startFromLobby(lobby(), SERIES_PAGE, SeriesGame.class, (byte) 0).get();
        // The first alert dialog to appear is expected to be the no-spades question.
        playUntil(g, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(g.getString(R.string.no_spades_message), shadowOf(ask).getMessage().toString());
        assertEquals(13, hand(g, USER).size());
        // Suit 0 is spades, so the user holds 13 cards and none of them are spades.
        assertEquals(0, hand(g, USER).size((byte) 0));
        String old = hand(g, USER).toString();
        // The start turn is read before the redeal so that its move can be checked afterwards.
        byte dealer = g.getStats().getStartTurn();

        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        playUntil(g, () -> cardsDealt(g) == 52);
        assertEquals(0, g.getStats().getHandIndex());
        // The redeal passes the start one seat on, and % 4 wraps seat 3 back to 0. The hand index
        // stays at 0.
        assertEquals((dealer + 1) % 4, g.getStats().getStartTurn());
        assertFalse(old.equals(hand(g, USER).toString()));
        assertTrue(hand(g, USER).size((byte) 0) > 0);
        // Play begins on the new deal.
        playUntil(g, () -> g.getStats().getBook().getCardsPlayed() > 0);
    }
}
