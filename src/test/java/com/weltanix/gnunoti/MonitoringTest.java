/*
 * Runs MainActivity against a local BoardStub HTTP server that serves posts from text files in a
 * temporary folder, then reads back the notifications the app shows. Each test gets a fresh server
 * on a free port, so the stub's per-table count of reported lines starts at zero. The tests cover
 * a notification raised by the timer, direct RequestAsync runs for an empty reply and a
 * subject-only post, a malformed address that yields nothing, and destroy ending the timer thread.
 */
package com.weltanix.gnunoti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.Switch;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.BoardStub;

/** Jobs 4-5: the timer posts the table to the board stand-in, and each new post is notified. */
@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private HttpServer board;
    private String address;

    @Before
    public void startBoard() throws Exception {
        // Port 0 lets the system pick a free port; address is host and port only, in the same form
        // as the addresses seeded in MainActivityTest.
        board = BoardStub.start(0, dir.getRoot().toPath());
        address = "127.0.0.1:" + board.getAddress().getPort();
    }

    @After
    public void stopBoard() {
        // stop(0) shuts the server down without waiting for open exchanges.
        board.stop(0);
    }

    private void post(String table, String line) throws Exception {
        // Files.write replaces the file, so each call leaves the table holding just this one post,
        // with subject and content split by a tab.
        Files.write(new File(dir.getRoot(), table + ".txt").toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static List<Notification> notifications() {
        // Running the main looper's queued tasks first lets work that the request task posts back
        // to the main thread finish before the notifications are listed.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    private static String extra(Notification notification, String key) {
        CharSequence value = notification.extras.getCharSequence(key);
        // A post without content leaves EXTRA_TEXT unset, which comes back here as null.
        return value == null ? null : value.toString();
    }

    @Test
    public void timerTickNotifiesNewPost() throws Exception {
        post("notice", "점검 안내\t오늘 밤 점검합니다");
        MainActivity activity = MainActivityTest.launch(address, "notice");
        ((Switch) activity.findViewById(R.id.switch1)).setChecked(true);

        // The tick at launch finds the switch off; the next one comes 50 s later.
        long end = System.currentTimeMillis() + 70_000;
        // Polls every 200 ms for up to 70 s, which covers the 50 s gap with room to spare, and
        // stops as soon as a notification appears.
        while (notifications().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }

        List<Notification> shown = notifications();
        // The stub reports each line only once, so any later tick inside the wait gets "[]" and
        // adds nothing.
        assertEquals(1, shown.size());
        assertEquals("default", shown.get(0).getChannelId());
        assertEquals("점검 안내", extra(shown.get(0), Notification.EXTRA_TITLE));
        assertEquals("오늘 밤 점검합니다", extra(shown.get(0), Notification.EXTRA_TEXT));
    }

    @Test
    public void replyWithoutPostOrContent() throws Exception {
        MainActivity activity = MainActivityTest.launch(address, "free");

        // get blocks until the background request ends; with no free.txt yet, the stub replies
        // "[]" and nothing is shown.
        activity.new RequestAsync().execute().get();
        assertEquals(0, notifications().size());

        // The line has no tab, so the stub's replaceFirst leaves it unchanged and the reply
        // carries no "&&" separator.
        post("free", "제목만");
        activity.new RequestAsync().execute().get();
        List<Notification> shown = notifications();
        assertEquals(1, shown.size());
        assertEquals("제목만", extra(shown.get(0), Notification.EXTRA_TITLE));
        assertNull(extra(shown.get(0), Notification.EXTRA_TEXT));
    }

    @Test
    public void badAddressIsNotPosted() throws Exception {
        MainActivity activity = MainActivityTest.launch("not an address", "free");

        // A malformed address yields no notification.
        activity.new RequestAsync().execute().get();
        assertEquals(0, notifications().size());
    }

    @Test
    public void destroyStopsTimer() throws Exception {
        // Threads that exist before the launch are excluded, so the thread picked below is the one
        // this activity started; java.util.Timer names its threads "Timer-" plus a number.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        MainActivityTest.appData().edit().putString("url", address).putString("table1", "free").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Thread timer = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> !before.contains(thread) && thread.getName().startsWith("Timer"))
                .findFirst().get();

        controller.destroy();
        // Waits up to 5 s for the timer thread to end after destroy.
        timer.join(5000);
        assertFalse(timer.isAlive());
    }
}
