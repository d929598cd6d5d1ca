package com.obvaren.spadesrun;

import static com.obvaren.spadesrun.GameDriver.*;
import static org.junit.Assert.*;

import android.content.Intent;

import com.obvaren.sourcandy.GameController;
import com.obvaren.spadesrun.stats.PointsStatsController;
import com.obvaren.spadesrun.stats.StatsController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * The rules the games rest on, in a game activity started as the lobby starts it: the tests feed
 * its stats, books and hands as the game does, before its first hand starts (1 s after the start).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class RulesTest {

    private static final byte SPADES = 0, HEARTS = 1, CLUBS = 2, DIAMONDS = 3;

    private static <T extends SpadesGame> T game(Class<T> type) {
        SpadesGame.random = new Random(1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra(GameController.RUN_TYPE, GameController.RUN_NEW_GAME);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Card card(SpadesGame g, byte suit, int value) {
        return g.getDeck().getCard(suit, (byte) value);
    }

    @Test
    public void deckStylesDeal52CardsWithTheirSuitSizes() {
        int[][] sizes = {{13, 13, 13, 13}, {14, 13, 13, 12}, {15, 12, 12, 13}};
        int[][] topSpades = {{11, 12}, {39, 0}, {53, 54}};   // K A; 2 of diamonds, 2 of spades; jokers
        for (int style = 0; style < 3; style++) {
            prefs("deck_style", style);
            Deck deck = game(SeriesGame.class).getDeck();
            for (byte suit = 0; suit < 4; suit++)
                assertEquals(sizes[style][suit], deck.getSuitSize(suit));
            for (int i = 0; i < 2; i++)
                assertEquals(topSpades[style][i], deck.getCard(SPADES, (byte) (sizes[style][0] - 2 + i)).resourceIndex);
            Set<Byte> drawn = new HashSet<>();
            for (int i = 0; i < 52; i++)
                drawn.add(deck.randomDraw().resourceIndex);
            assertEquals(52, drawn.size());
            assertFalse(drawn.contains((byte) 41));   // the card back
        }
    }

    @Test
    public void legalPlaysAndTheUsersTap() {
        SeriesGame g = game(SeriesGame.class);
        StatsController stats = g.getStats();
        Player user = g.getPlayerByPlayingPosition(USER);
        Hand hand = hand(g, USER);
        Card aceSpades = card(g, SPADES, 12), twoSpades = card(g, SPADES, 0), kingHearts = card(g, HEARTS, 11);
        stats.onHandStart();

        // leading: spades only when broken or when nothing else is left
        stats.setTurn(USER);
        stats.newBook();
        hand.onCardDealt(USER, aceSpades);
        hand.onCardDealt(USER, twoSpades);
        assertTrue(user.isPlayable(aceSpades));
        hand.onCardDealt(USER, kingHearts);
        hand.onTakeCards();
        assertFalse(user.isPlayable(aceSpades));
        assertTrue(user.isPlayable(kingHearts));
        stats.breakSpades();
        assertTrue(user.isPlayable(aceSpades));

        // following: a void in the suit led frees every card
        stats.setTurn((byte) 1);
        stats.newBook();
        stats.onPlay(card(g, CLUBS, 5), (byte) 1);
        assertTrue(user.isPlayable(aceSpades) && user.isPlayable(kingHearts));

        // following: the suit led must be followed; the user's tap on another card is refused
        stats.setTurn((byte) 1);
        stats.newBook();
        stats.onPlay(card(g, HEARTS, 3), (byte) 1);
        assertFalse(user.isPlayable(aceSpades));
        assertTrue(user.isPlayable(kingHearts));
        user.requestPlay();
        idle(300);   // the hand lays its cards out
        tap(hand, aceSpades);
        assertSame(hand, aceSpades.getParent());
        tap(hand, kingHearts);
        assertNotSame(hand, kingHearts.getParent());   // on its way to the table
    }

    @Test
    public void trickGoesToTheHighestOfTheSuitLedOrTheHighestSpade() {
        SeriesGame g = game(SeriesGame.class);
        Book book = new Book((byte) 3);
        book.add(card(g, HEARTS, 1), (byte) 3);
        book.add(card(g, HEARTS, 7), (byte) 0);
        book.add(card(g, CLUBS, 12), (byte) 1);      // a higher card off suit does not take it
        book.add(card(g, HEARTS, 0), (byte) 2);
        assertEquals(0, book.getWinningPosition());

        book = new Book((byte) 1);
        book.add(card(g, DIAMONDS, 11), (byte) 1);
        book.add(card(g, SPADES, 0), (byte) 2);      // a spade cuts
        book.add(card(g, DIAMONDS, 12), (byte) 3);
        book.add(card(g, SPADES, 1), (byte) 0);      // a higher spade over-cuts
        assertEquals(0, book.getWinningPosition());
    }

    /** A hand fed to the stats as the game feeds them: bids (-1 blind nil), books taken, the end. */
    private static void scoreHand(SpadesGame g, int[] bids, int... books) {
        StatsController stats = g.getStats();
        stats.onHandStart();
        for (byte p = 0; p < 4; p++) {
            if (bids != null)
                ((PointsStatsController) stats).onBid(p, new Bid((byte) Math.max(0, bids[p]), (byte) 0, bids[p] < 0));
            for (int b = 0; b < books[p]; b++)
                stats.book(p);
        }
        stats.endHand(g);
    }

    @Test
    public void handScoringBidsSetsBagsAndNils() {
        // by default: nil 100, a bag 1, each 10 bags -100; here a set costs the bid x 10 every time
        prefs("set_limit", 1, "set_penalty", 1);
        PointsGame g = game(PointsGame.class);
        PointsStatsController stats = (PointsStatsController) g.getStats();
        // teams: seats 0 and 2, seats 1 and 3
        scoreHand(g, new int[]{4, 0, 3, 3}, 5, 0, 4, 4);    // made 7 with 2 bags; nil made, 3 made with 1 bag
        assertEquals(72, stats.getScore((byte) 0, (byte) 0));
        assertEquals(131, stats.getScore((byte) 1, (byte) 0));

        scoreHand(g, new int[]{6, 0, 5, 1}, 6, 1, 4, 2);    // set on 11, penalty 11 x 10; nil lost, 1 made with 2 bags
        assertEquals(-110, stats.getScore((byte) 0, (byte) 1));
        assertEquals(-88, stats.getScore((byte) 1, (byte) 1));
        assertEquals(1, stats.getSets((byte) 0));

        scoreHand(g, new int[]{-1, 1, 3, 1}, 0, 5, 3, 5);   // blind nil made, 3 made; 2 made with 8 bags past 10
        assertEquals(230, stats.getScore((byte) 0, (byte) 2));
        assertEquals(28 - 100, stats.getScore((byte) 1, (byte) 2));
        assertEquals(2, stats.getBags((byte) 0));
        assertEquals(11, stats.getBags((byte) 1));
        assertEquals(192, stats.getScore((byte) 0));
        assertEquals(-29, stats.getScore((byte) 1));

        stats.onHandStart();   // the estimate while bidding: 7 bid and 8 taken make 70 and a bag
        for (byte p = 0; p < 4; p++)
            stats.onBid(p, new Bid((byte) (p == 0 ? 4 : 3), (byte) 0, false));
        assertEquals(71, stats.buildScore((byte) 0, (byte) 8, false));
    }

    @Test
    public void gameEndsAtTheWinningPointsTheHandLimitOrPastHalfTheBestOf() {
        prefs("winning_points", 100, "hand_limit", 20);
        PointsGame points = game(PointsGame.class);
        scoreHand(points, new int[]{4, 3, 3, 3}, 4, 3, 3, 3);   // 70 to 60
        points.validateGame();
        assertFalse(points.isOver());
        scoreHand(points, new int[]{2, 5, 1, 5}, 2, 5, 1, 5);   // 100 to 160: both reach it, the higher wins
        points.validateGame();
        assertTrue(points.isOver());
        assertEquals(1, points.getStats().getWinner());
        assertEquals(StatsController.WINNING_SCORE, points.getStats().getGameResult());

        prefs("winning_points", 500, "hand_limit", 1);
        points = game(PointsGame.class);
        scoreHand(points, new int[]{4, 3, 3, 3}, 4, 3, 3, 3);
        points.validateGame();
        assertTrue(points.isOver());
        assertEquals(0, points.getStats().getWinner());
        assertEquals(StatsController.HAND_LIMIT_REACHED, points.getStats().getGameResult());
        prefs("set_limit", 1, "set_penalty", 1);
        points = game(PointsGame.class);
        scoreHand(points, new int[]{4, 4, 4, 3}, 4, 3, 3, 3);   // both teams set, -80 and -70
        points.validateGame();
        assertTrue(points.isOver());
        assertEquals(1, points.getStats().getWinner());

        prefs("hand_limit", 20, "bag_penalty", 5, "bag_limit", 2);   // the bag limit loses the game
        points = game(PointsGame.class);
        scoreHand(points, new int[]{2, 2, 2, 2}, 4, 3, 3, 3);   // both teams past it: a tie
        points.validateGame();
        assertTrue(points.isOver() && points.getStats().isTied());
        assertEquals(PointsStatsController.BAG_LIMIT_REACHED, points.getStats().getGameResult());

        prefs("series_length", 5);
        SeriesGame series = game(SeriesGame.class);
        for (int h = 0; h < 5; h++) {
            int team = h % 2;                               // hands won: 0, 1, 0, 1, 0
            int[] books = new int[4];
            books[team] = 7;
            books[team + 1] = 6;
            scoreHand(series, null, books);
            series.validateGame();
            assertEquals(h == 4, series.isOver());          // over at 3 of 5
        }
        assertEquals(0, series.getStats().getWinner());
    }
}
