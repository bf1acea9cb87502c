/*
 * Drives MainActivity end to end: launch starts a ContentServer on a folder, routes the JVM's HTTP
 * traffic to it through the proxy properties, builds the activity and waits until T111 has text.
 * The activity's background work answers on the main looper, which Robolectric runs only when
 * told, so every check goes through waitFor and every tap through press. The server field is
 * shared by launch and stopServer, which shuts it down after each test. Paths such as
 * stubs/content are resolved against the working directory.
 */
package com.fenrevel.wofy100000;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import contentserver.ContentServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// Runs MainActivity under Robolectric, its host, with the JVM's proxy on the content server stand-in.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Gives each test fresh files and folders, removed when it ends.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private ContentServer server;

    /**
     * JUnit makes a new instance per test, so server is null for tests that never call launch.
     */
    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void launch() throws Exception {
        MainActivity activity = launch(Paths.get("stubs/content"));
        ImageView picture = activity.findViewById(R.id.i111111111111111111);
        // DSFGRTSD7 hides once the interstitial's onAdLoaded arrives, which InterstitialAd's
        // loadAd posts to the main looper, so this also waits for that callback.
        waitFor(() -> picture.getDrawable() != null && !visible(activity, R.id.DSFGRTSD7));

        // The title is expected to keep the loading string even after the content has arrived.
        assertEquals(activity.getString(R.string.loading111111111111), activity.getTitle().toString());
        assertEquals("Green Plains", text(activity, R.id.T111));
        // Only index 0 is checked, so the banner must be the layout's first child.
        assertTrue(((ViewGroup) activity.findViewById(R.id.L00000000000000)).getChildAt(0) instanceof AdView);
        System.out.println("MainActivity started: " + text(activity, R.id.T111) + ", " + picture.getDrawable());
    }

    @Test
    public void stepButtonsWalkToTheThirdStep() throws Exception {
        MainActivity activity = launch(Paths.get("stubs/content"));
        ImageView picture = activity.findViewById(R.id.i111111111111111111);
        waitFor(() -> picture.getDrawable() != null);

        press(activity, R.id.DSFGRTSD4);
        assertFalse(visible(activity, R.id.DSFGRTSD4));
        assertTrue(visible(activity, R.id.DSFGRTSD5) && visible(activity, R.id.DSFGRTSD7));
        waitFor(() -> !visible(activity, R.id.DSFGRTSD7)); // the interstitial loaded again

        press(activity, R.id.DSFGRTSD5);
        assertFalse(visible(activity, R.id.DSFGRTSD5));
        assertTrue(visible(activity, R.id.DSFGRTSD6));
        // assertSame needs the very Drawable object shown on the first step, not an equal copy.
        assertEquals("Green Plains", text(activity, R.id.T333333333333333333));
        assertSame(picture.getDrawable(), ((ImageView) activity.findViewById(R.id.i333333333333333333)).getDrawable());
    }

    @Test
    public void installDownloadsAndUnpacksTheMapThenOpensTheDoneScreen() throws Exception {
        File worlds = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftWorlds");
        // mkdirs returns false for a folder that already exists, so this also checks that the
        // folder is new.
        assertTrue(worlds.mkdirs());
        MainActivity activity = launch(Paths.get("stubs/content"));
        press(activity, R.id.DSFGRTSD4);
        press(activity, R.id.DSFGRTSD5);
        press(activity, R.id.DSFGRTSD6);
        // The install runs in the background; the recorded start of the next activity marks its
        // end.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertTrue(new File(worlds, "ert.zip").isFile() && new File(worlds, "Green Plains/db").isDirectory());
        assertEquals("Green Plains", Files.readString(new File(worlds, "Green Plains/levelname.txt").toPath()));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OkActivity.class.getName(), started.getComponent().getClassName());
        // setup runs OkActivity's onCreate, so its layout can be read from the content view.
        OkActivity done = Robolectric.buildActivity(OkActivity.class, started).setup().get();
        ViewGroup content = done.findViewById(android.R.id.content);
        assertEquals(done.getString(R.string.installed), ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void unzipSkipsAnEntryThatWouldLandOutsideTheWorldsFolder() throws Exception {
        File zip = temp.newFile("map.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Resolved against the target folder, this entry would land in the temp root as x.
            out.putNextEntry(new ZipEntry("../x"));
            out.putNextEntry(new ZipEntry("World/level.dat"));
        }
        File worlds = temp.newFolder("minecraftWorlds");

        // get without setup leaves onCreate unrun, so unzip is tested with no network or ad work
        // started; it must still return true after skipping the bad entry.
        assertTrue(Robolectric.buildActivity(MainActivity.class).get().unzip(zip.getPath(), worlds + "/"));
        assertFalse(new File(temp.getRoot(), "x").exists());
        assertTrue(new File(worlds, "World/level.dat").isFile());
    }

    @Test
    public void offlineShowsTheErrorAndOkClosesTheActivity() {
        // A null active network makes the device look offline before setup runs onCreate.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.E111111111111), shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the work the click posts, after which the activity must be finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreachableOrIncompleteContentShowsErrorAndTheStepsStillWork() throws Exception {
        Path content = temp.newFolder("content").toPath();
        // First pass: an empty folder, so every request gets 404; second pass: en.txt holds only
        // the TEXT paragraph, which is still not enough content.
        for (String page : new String[] {null, "<p id=TEXT>Green Plains</p>"}) {
            if (page != null) Files.writeString(Files.createDirectory(content.resolve("wofy100000")).resolve("en.txt"), page);
            MainActivity activity = launch(content);
            assertEquals("Error.", text(activity, R.id.T111));
            press(activity, R.id.DSFGRTSD4); // with no interstitial
            assertTrue(visible(activity, R.id.DSFGRTSD5));
        }
    }

    @Test
    public void failedDownloadOrUnpackShowsErrorInsteadOfTheDoneScreen() throws Exception {
        MainActivity activity = launch(Paths.get("stubs/content"));
        press(activity, R.id.DSFGRTSD4);
        press(activity, R.id.DSFGRTSD5);
        press(activity, R.id.DSFGRTSD6); // with no worlds folder
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        // Makes a folder at the path where levelname.txt must be written, so unpacking fails on
        // the second try.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftWorlds/Green Plains/levelname.txt").mkdirs());
        press(activity, R.id.DSFGRTSD6); // a folder stands where a file goes
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Error.", ShadowToast.getTextOfLatestToast());
        // Neither failure may show DSFGRTSD7 or start the done screen.
        assertFalse(visible(activity, R.id.DSFGRTSD7) || shadowOf(activity).getNextStartedActivity() != null);
    }

    private MainActivity launch(Path content) throws Exception {
        server = new ContentServer(content);
        // These JVM-wide proxy properties send the app's HTTP requests to the local server while
        // its URLs keep their own hosts.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Any text, the content or Error., means the first load has answered.
        waitFor(() -> text(activity, R.id.T111).length() > 0);
        return activity;
    }

    // Background work answers on the main looper, which runs only when idled (Picasso after 200 ms).
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds: each advances the looper 50 ms of virtual time and sleeps 20 ms so
        // background threads can run, about 6 s of real waiting at most.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static boolean visible(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // Taps a step's button through its android:onClick, as a user does.
    private static void press(MainActivity activity, int step) {
        ViewGroup layout = activity.findViewById(step);
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Every Button in the step is clicked, so a step with two buttons fires both.
            if (layout.getChildAt(i) instanceof Button) layout.getChildAt(i).performClick();
        }
    }
}
