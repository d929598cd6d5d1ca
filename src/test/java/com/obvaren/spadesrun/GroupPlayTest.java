/*
 * Runs group play inside one test process. Each test starts game activities with run type 2, under
 * a player name written to the shared preferences, then creates or joins a group through the
 * discovery dialog. Players are seated in the lobby dialog, and the go button starts the game. The
 * @Before step seeds the shuffle and reports a connected Wi-Fi network. Dialogs are found through
 * Robolectric's latest-dialog shadows, so each step depends on the one before it having shown its
 * dialog.
 */
package com.obvaren.spadesrun;

import static com.obvaren.spadesrun.GameDriver.idle;
import static com.obvaren.spadesrun.GameDriver.shownId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvaren.sourcandy.GameController;
import com.obvaren.sourcandy.NearbyGame;
import com.obvaren.spadesrun.stats.PointsStatsController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Method;
import java.util.Random;

/**
 * Group play: game activities started with run type 2 (the Demo lobby keeps its upgrade
 * dialog in front of it) meet through the in-process Nearby stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class GroupPlayTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void wifiOnAndSeed() {
        SpadesGame.random = new Random(12);
        // The shadow connectivity manager reports Wi-Fi as connected for the games started
        // afterwards.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Starts a game as run type 2 under the player name (clients are told apart by name). */
    private <T extends SpadesGame> T start(Class<T> type, String name) {
        // commit stores the name before the activity is built, so the game reads this player's
        // name at setup.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.key_your_name), name).commit();
        T game = Robolectric.buildActivity(type, new Intent(app, type).putExtra(GameController.RUN_TYPE, (byte) 2)).setup().get();
        idle(0);
        return game;
    }

    /** Presses "create group" in the discovery dialog and enters the group name; returns the dialog. */
    private static AlertDialog createGroup(String groupName) {
        // Presses the positive button of the discovery dialog. The group-name dialog it opens then
        // becomes the latest alert dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(create).getView()).setText(groupName);
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        return create;
    }

    @Test
    public void guestJoinsHostsGroupAndItsBidReachesBothTables() throws Exception {
        // getClientSize is reached by reflection to count the clients the guest knows.
        Method clientSize = NearbyGame.class.getDeclaredMethod("getClientSize");
        clientSize.setAccessible(true);
        PointsGame host = start(PointsGame.class, "Hosta");
        // A name of spaces only: after it, the game must not have become host.
        AlertDialog create = createGroup("  ");
        assertFalse("a blank group name is refused", host.isHost());
        // Shows the same name dialog again and retries with a real name.
        create.show();  // the user tries again
        ((EditText) shadowOf(create).getView()).setText("Table");
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(host.isHost());
        android.app.Dialog hostLobby = ShadowDialog.getLatestDialog();
        assertTrue(hostLobby.isShowing());

        PointsGame guest = start(PointsGame.class, "Guesto");
        // The guest's discovery list must hold just the host's group, listed by its name.
        ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Table", list.getAdapter().getItem(0).toString());
        shadowOf(list).performItemClick(0);
        idle(0);
        android.app.Dialog guestLobby = ShadowDialog.getLatestDialog();
        assertTrue(guestLobby != hostLobby && guestLobby.isShowing());
        // 2 means the host plus the guest itself, each counted once.
        assertEquals("the guest knows the host and itself once", 2, (int) clientSize.invoke(guest));
        View sit1 = guestLobby.findViewById(R.id.sit_1);
        sit1.performClick();
        sit1.performClick();   // a double tap: the host finds the seat taken the second time
        idle(0);
        // Seat 1 is given up for seat 0. The host must then treat seat 0 as human and seats 1 and
        // 3 as CPUs.
        guestLobby.findViewById(R.id.sit_0).performClick();
        idle(0);
        assertEquals(0, guest.getUserPosition());
        assertFalse("the host seats the guest", host.isCPU(0));
        assertTrue(host.isCPU(1) && host.isCPU(3));

        hostLobby.findViewById(R.id.goButton).performClick();
        // The host's user bids when asked; the guest's bid request comes over as a message.
        View guestSend = null;
        // Up to 40 rounds of 500 ms. Each round clicks the host's accept button if it shows, and
        // stops once the guest's accept button appears.
        for (int i = 0; i < 40 && guestSend == null; i++) {
            idle(500);
            View hostSend = shownId(host, R.id.acceptButton);
            if (hostSend != null)
                hostSend.performClick();
            guestSend = shownId(guest, R.id.acceptButton);
        }
        assertNotNull("the guest is asked for a bid", shownId(guest, R.id.bid_view));
        assertFalse(hostLobby.isShowing() || guestLobby.isShowing());
        // The guest sits at seat 0 and holds the 13 cards dealt to it.
        assertEquals(13, ((Hand) guest.playerHands[0]).size());
        TextView bidView = guest.findViewById(R.id.bid_view);
        // Presses plus until the bid reads 5, at most 13 times, so a bid that never reaches 5 ends
        // the loop instead of hanging.
        for (int i = 0; i < 13 && !bidView.getText().toString().equals("5"); i++)
            guest.findViewById(R.id.bid_plus).performClick();
        guestSend.performClick();
        idle(500);
        // Both tables must record seat 0's bid of 5 and show it after the slash in that seat's
        // books text.
        for (PointsGame table : new PointsGame[]{host, guest}) {
            assertEquals(5, ((PointsStatsController) table.getStats()).getBid((byte) 0).books);
            assertTrue(((TextView) table.getSeatView((byte) 0).findViewById(R.id.playerbooks)).getText().toString().endsWith("/5"));
        }
    }

    @Test
    public void seriesHostAloneWithCpusPlaysAHand() {
        SeriesGame host = start(SeriesGame.class, "Solo");
        createGroup("Solo");
        assertTrue(host.isHost());
        ShadowDialog.getLatestDialog().findViewById(R.id.goButton).performClick();
        // Alone, the host sits at seat 2 and every other seat is a CPU.
        assertEquals(2, host.getUserPosition());
        assertTrue(host.isCPU(0) && host.isCPU(1) && !host.isCPU(2) && host.isCPU(3));
        // Hand index 1 means the first hand is over. Its books over the four seats must sum to 13.
        GameDriver.playUntil(host, () -> host.getStats().getHandIndex() == 1);
        int books = 0;
        for (byte p = 0; p < 4; p++)
            books += host.getStats().getBooks(p, (byte) 0);
        assertEquals(13, books);
    }
}
