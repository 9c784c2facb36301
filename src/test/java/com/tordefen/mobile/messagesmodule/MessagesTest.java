/*
 * Robolectric tests of the messages screen for the demo account. Each test selects a contract,
 * starts MessagesActivity_, and waits for the list to reach an expected count before checking
 * rows, the counter, the read/unread switch, pull-to-refresh, the empty notice and the detail
 * screen with its map. A local receiver copies the unread count from each "message_read" broadcast
 * into badge, which several tests assert. Activities started through start are kept so that
 * closeScreens can tear them down after each test.
 */
package com.tordefen.mobile.messagesmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.LatLng;
import com.tordefen.mobile.cobraserverlibrary.models.NotificationListItem;
import com.tordefen.mobile.testsupport.FakeGoogleMap;
import com.tordefen.mobile.testsupport.UiWait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * Controllers of the activities started by this test, torn down in the order they were
     * started.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * Last unread count received; -1 means no broadcast has arrived yet or it had no "messages"
     * extra.
     */
    private int badge = -1;

    @Before
    public void signInToTheDemo() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        CobraServerLibrary serverLib = CobraServerLibrary.getInstance();
        serverLib.configure(app, true, CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY, null);
        serverLib.loginUser("demo", "demo", true);
        // Puts every test on the first vehicle unless the test changes the index itself.
        Prefs.getAppPrefs().setCurrrentContractIndex(0).save();
        // Lets badge follow the count the screen publishes after loading or after a message is
        // marked read.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                badge = intent.getIntExtra("messages", -1);
            }
        }, new IntentFilter("message_read"));
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> c : started) c.pause().stop().destroy();
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() drives creation through resume, so the returned activity already has its views.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        return c.get();
    }

    /**
     * The list loads asynchronously, so this waits until it is visible with an adapter holding
     * exactly count rows. Asserting earlier would see an empty or stale list.
     */
    private ListView shownList(Activity a, int count) {
        ListView list = a.findViewById(R.id.message_list);
        UiWait.until(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null
                && list.getAdapter().getCount() == count);
        return list;
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    @Test
    public void unreadListShowsTheNewestFirstWithReasonsAndSpeedAndSetsTheBadge() {
        MessagesActivity_ a = start(MessagesActivity_.class, null);
        ListView list = shownList(a, 4);

        // Passing a null convertView builds a fresh row, so its texts can be read without the list
        // being laid out.
        View theft = list.getAdapter().getView(0, null, list);
        assertEquals("Theft alarm", text(theft, R.id.title));
        assertEquals("Theft reason:Movement detected", text(theft, R.id.message));
        View speed = list.getAdapter().getView(1, null, list);
        assertEquals("Speed alert at 90 Km/h", text(speed, R.id.message));
        assertEquals("4", ((TextView) a.findViewById(R.id.message_counter)).getText().toString());
        assertEquals(4, badge);
    }

    @Test
    public void tappingReadMovesTheMessageToTheReadList() {
        MessagesActivity_ a = start(MessagesActivity_.class, null);
        ListView list = shownList(a, 4);

        // Marking the first row read drops the unread list from 4 to 3, and the broadcast then
        // carries 3.
        list.getAdapter().getView(0, null, list).findViewById(R.id.read).performClick();
        shownList(a, 3);
        assertEquals(3, badge);

        ((SwitchCompat) a.findViewById(R.id.switch_mode)).setChecked(false);
        // The read list of this contract also holds 3 messages, with the one just marked read
        // first.
        ListView read = shownList(a, 3);
        assertEquals("Read messages", ((TextView) a.findViewById(R.id.window_title)).getText().toString());
        assertEquals("Theft alarm", text(read.getAdapter().getView(0, null, read), R.id.title));
    }

    @Test
    public void pullingTheListDownReloadsIt() throws Exception {
        MessagesActivity_ a = start(MessagesActivity_.class, null);
        shownList(a, 4);
        // Changes event EV1001-2 in the library, outside the screen, so only a reload can show the
        // list dropping from 4 to 3.
        CobraServerLibrary.getInstance().updateEventStatus("EV1001-2", true);

        // The gesture's end runs on a view animation that is never drawn here: call its listener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // mListener is a private field of SwipeRefreshLayout, so it has to be opened before it can
        // be read.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(a.findViewById(R.id.messagesSwipeContainer))).onRefresh();

        shownList(a, 3);
        assertEquals(3, badge);
    }

    @Test
    public void readListIsTheSelectedVehiclesOwn() {
        // By these assertions, contract 1 has 2 unread messages and 1 read message.
        Prefs.getAppPrefs().setCurrrentContractIndex(1).save();
        MessagesActivity_ a = start(MessagesActivity_.class, null);
        shownList(a, 2);

        ((SwitchCompat) a.findViewById(R.id.switch_mode)).setChecked(false);
        ListView read = shownList(a, 1);
        assertEquals("Vehicle left the geofence", text(read.getAdapter().getView(0, null, read), R.id.title));
    }

    @Test
    public void aVehicleWithoutMessagesShowsTheEmptyNotice() {
        // A device id with no messages makes the load come back empty.
        CobraServerLibrary.getInstance().getUser().getContract(0).deviceId = "0000";
        MessagesActivity_ a = start(MessagesActivity_.class, null);
        TextView none = a.findViewById(R.id.txtNoMessages);

        UiWait.until(() -> none.getVisibility() == View.VISIBLE);
        // The empty notice replaces the list instead of sitting above an empty one.
        assertEquals(View.GONE, a.findViewById(R.id.message_list).getVisibility());
    }

    @Test
    public void theMapOfAMessageOpensItsDetailWithPlaceAndTimeAndMarksItRead() {
        MessagesActivity_ a = start(MessagesActivity_.class, null);
        ListView list = shownList(a, 4);

        View speed = list.getAdapter().getView(1, null, list);
        // Tapping the map of row 1 both marks that message read (list goes from 4 to 3) and starts
        // the detail activity, whose intent the shadow captures.
        speed.findViewById(R.id.map).performClick();
        shownList(a, 3);
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(MessageDetailActivity_.class.getName(), detail.getComponent().getClassName());

        // Starting from the captured intent hands the detail screen the extras the list put there.
        MessageDetailActivity_ d = start(MessageDetailActivity_.class, detail);
        assertEquals("Speed limit exceeded", ((TextView) d.findViewById(R.id.title)).getText().toString());
        assertEquals("90 Km/h", ((TextView) d.findViewById(R.id.speed)).getText().toString());
        assertTrue(((TextView) d.findViewById(R.id.date)).getText().toString().contains("30"));
        FakeGoogleMap map = new FakeGoogleMap();
        // No real map loads here, so onMapReady is called by hand with a fake map whose markers
        // list records what the activity adds.
        d.onMapReady(map.map);
        assertEquals(1, map.markers.size());
        assertEquals(45.4711, map.markers.get(0).getPosition().latitude, 1e-9);
    }

    @Test
    public void theMapOfAMessageWithoutPositionOpensItsDetailThatSaysSo() {
        MessagesActivity_ a = start(MessagesActivity_.class, null);
        ListView list = shownList(a, 4);

        // Row 3 is the message that carries no position.
        list.getAdapter().getView(3, null, list).findViewById(R.id.map).performClick();
        MessageDetailActivity_ d = start(MessageDetailActivity_.class, shadowOf(a).getNextStartedActivity());
        FakeGoogleMap map = new FakeGoogleMap();
        d.onMapReady(map.map);

        assertEquals(0, map.markers.size());
        // Instead of a marker, the screen shows a toast with the messages_no_position text.
        assertEquals(d.getString(R.string.messages_no_position), ShadowToast.getTextOfLatestToast());
    }
}
