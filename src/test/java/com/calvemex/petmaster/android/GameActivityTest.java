/*
 * Robolectric tests that launch GameActivity the way the launcher does and check the methods the
 * Unity side calls: intent extras, deep links, URL checks, the install referrer, sharing, the key
 * hash, the advertiser id and the forced ANR. Activities are driven through ActivityController so
 * that pause and newIntent can be replayed, and the shadow package manager supplies the resolvable
 * intents, the installed packages and the signing info. Tests share the static
 * GameActivity.instance and the PersistentData store, which are reset after each test.
 */
package com.calvemex.petmaster.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.calvemex.petmaster.tools.PersistentData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Must be the package under test, or getLaunchIntentForPackage returns null and launch fails.
     */
    private static final String PACKAGE = "com.dallario.apps.petmaster";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Resolve infos, packages and signing info registered here are what the activity's own
     * PackageManager sees.
     */
    private final ShadowPackageManager packages = shadowOf(app.getPackageManager());

    /** Launches GameActivity as the launcher does, with the given extras and data. */
    static ActivityController<GameActivity> launch(Intent extras) {
        // putExtras copies only extras, so the data URI is copied separately; setup runs the
        // activity through create, start and resume.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(PACKAGE);
        intent.putExtras(extras).setData(extras.getData());
        return Robolectric.buildActivity(GameActivity.class, intent).setup();
    }

    static GameActivity start() {
        return launch(new Intent()).get();
    }

    /**
     * Closes the stored data and clears the static instance so that the next test starts from a
     * fresh activity and empty storage.
     */
    @After
    public void resetSingletons() {
        PersistentData.from(app).close();
        GameActivity.instance = null;
    }

    @Test
    public void startsFromLauncherIntent() {
        GameActivity activity = start();
        assertSame(activity, GameActivity.instance);
        // isActive is true once the activity is resumed.
        assertTrue(activity.isActive);
        System.out.println("GameActivity resumed from the launcher intent: " + activity.getComponentName());
    }

    @Test
    public void copiesAssetBundlesOverTheOldCopyOnEachLaunch() throws Exception {
        // The stale file is longer than the packaged bundle, so the exact equality check fails if
        // the copy overwrites in place without truncating.
        File bundle = new File(app.getFilesDir(), "GameData/placeholder.bundle");
        bundle.getParentFile().mkdirs();
        try (FileWriter stale = new FileWriter(bundle)) {
            stale.write("an older, longer copy of the bundle from the last launch");
        }
        start();
        assertEquals("Placeholder asset bundle; the Unity build replaces it.\n",
                new String(Files.readAllBytes(bundle.toPath())));
    }

    @Test
    public void readsPushExtrasUntilPaused() {
        Intent push = new Intent()
                .putExtra(GameActivity.KEY_STARTED_FROM_PUSH, "message")
                .putExtra(GameActivity.KEY_STARTED_PUSH_SOURCE, "source")
                .putExtra(GameActivity.KEY_STARTED_MESSAGE_ID, "42")
                .putExtra(GameActivity.KEY_STARTED_FROM_LOCAL_NOTIFICATION, "ignored");
        ActivityController<GameActivity> controller = launch(push);
        GameActivity game = GameActivity.instance;
        assertTrue(game.IsStartedFromPush());
        assertEquals("message", game.GetPushMessage());
        assertEquals("source", game.GetPushSource());
        assertEquals("42", game.GetPushMessageId());
        assertFalse(game.IsStartedFromLocalNotification());

        // Pausing clears the push state: the flag turns false and the message turns null.
        controller.pause();
        assertFalse(game.IsStartedFromPush());
        assertNull(game.GetPushMessage());
    }

    @Test
    public void readsLocalNotificationFromNewIntent() {
        ActivityController<GameActivity> controller = launch(new Intent());
        // Extras delivered to the running activity through onNewIntent are read just as launch
        // extras are.
        controller.newIntent(new Intent().putExtra(GameActivity.KEY_STARTED_FROM_LOCAL_NOTIFICATION, "data"));
        assertTrue(GameActivity.instance.IsStartedFromLocalNotification());
        assertEquals("data", GameActivity.instance.GetLocalNotificationMessage());

        controller.pause();
        assertFalse(GameActivity.instance.IsStartedFromLocalNotification());
        assertNull(GameActivity.instance.GetLocalNotificationMessage());
    }

    @Test
    public void givesAndClearsTheDeepLink() {
        GameActivity game = launch(new Intent().setData(Uri.parse("game://invite/7"))).get();
        assertEquals("game://invite/7", game.getLaunchUri());
        game.clearLaunchUri();
        // After clearing, the URI reads as an empty string, not null.
        assertEquals("", game.getLaunchUri());
    }

    @Test
    public void opensOnlyUrlsThatAnActivityViews() {
        // Only this https view intent resolves, so the unknown scheme has no handler and yields
        // false.
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")),
                resolveInfo("com.example.browser"));
        GameActivity game = start();
        assertTrue(game.canOpenUrl("https://example.com"));
        assertFalse(game.canOpenUrl("unknownscheme://nothing"));
    }

    @Test
    public void storesTheInstallReferrerFromTheBroadcast() {
        GameActivity game = start();
        // setPackage limits delivery to this app; the broadcast is queued on the main looper, so
        // the looper must be idled before the referrer is read.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(PACKAGE).putExtra("referrer", "utm_source=test"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_source=test", game.installReferrer());
    }

    @Test
    public void storesTheUserId() {
        start().setUserId("user-7");
        // The user id is stored as the device ID in PersistentData.
        assertEquals("user-7", PersistentData.from(app).getDeviceID());
    }

    @Test
    public void reportsAnErrorInOneLogLine() {
        start().reportError("error", "condition");
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("AndroidNative").get(0);
        assertEquals(Log.DEBUG, item.type);
        // The two arguments are joined with no separator and logged at DEBUG under the
        // AndroidNative tag.
        assertEquals("errorcondition", item.msg);
    }

    @Test
    public void advertiserIdIsEmptyAtOnceWithoutPlayServices() {
        GameActivity game = start();
        String[] received = new String[1];
        // Without the Play services package the callback runs before retrieveAdvertiserId returns,
        // with an empty id.
        game.retrieveAdvertiserId(id -> received[0] = id);
        assertEquals("", received[0]);
        assertEquals("", game.getAdvertiserId());
    }

    @Test
    public void advertiserIdArrivesOnAWorkerThreadWithPlayServices() throws Exception {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Installing this package makes Play services count as available.
        packages.installPackage(gms);
        GameActivity game = start();
        String[] received = new String[1];
        Thread[] thread = new Thread[1];
        // The callback arrives on a worker thread, so the test waits on the latch for at most 10
        // seconds.
        CountDownLatch done = new CountDownLatch(1);
        game.retrieveAdvertiserId(id -> {
            received[0] = id;
            thread[0] = Thread.currentThread();
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Proves that the lookup ran off the main thread.
        assertNotSame(Looper.getMainLooper().getThread(), thread[0]);
        assertFalse(received[0].isEmpty());
        assertEquals(received[0], game.getAdvertiserId());
    }

    @Test
    public void sharesPlainTextWithoutAnEmailAppAndRunsTheCallbackOnce() {
        GameActivity game = start();
        int[] runs = new int[1];
        game.shareLink(() -> runs[0]++, "message", "subject", "body", "email subject");

        // With no email app registered, the chooser wraps a plain ACTION_SEND carrying the message
        // and the subject.
        Intent chooser = shadowOf(game).getNextStartedActivityForResult().intent;
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("message", shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("subject", shared.getStringExtra(Intent.EXTRA_SUBJECT));

        shadowOf(game).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        // Two results arrive, one cancelled and one OK; a count of 1 shows that the callback runs
        // once whatever the result codes are.
        shadowOf(game).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(1, runs[0]);
    }

    @Test
    public void sharesWithEmailAppsFirstAndOtherAppsOncePerPackage() {
        // The mail app answers both mailto and text/plain, and the chat app is registered twice,
        // to check exclusion and deduplication.
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), resolveInfo("com.example.mail"));
        Intent plainText = new Intent(Intent.ACTION_SEND).setType("text/plain");
        packages.addResolveInfoForIntent(plainText, resolveInfo("com.example.mail"));
        packages.addResolveInfoForIntent(plainText, resolveInfo("com.example.chat"));
        packages.addResolveInfoForIntent(plainText, resolveInfo("com.example.chat"));
        GameActivity game = start();
        game.shareLink(() -> { }, "message", "subject", "body", "email subject");

        Intent chooser = shadowOf(game).getNextStartedActivityForResult().intent;
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("body", email.getStringExtra(Intent.EXTRA_TEXT));
        Object[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // A single extra entry shows that the mail app, already the email target, is left out and
        // that the chat app appears once.
        assertEquals(1, others.length);
        LabeledIntent chat = (LabeledIntent) others[0];
        assertEquals("com.example.chat", chat.getComponent().getPackageName());
        // Non-email apps receive the message text, not the email body.
        assertEquals("message", chat.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void hashesTheFirstSignerOrSaysNoneWasFound() throws Exception {
        GameActivity game = start();
        // Before any signing info is set, the method returns this fallback text.
        assertEquals("key hash not found", game.generateKeyHash());

        Signature signer = new Signature(new byte[] {1, 2, 3});
        SigningInfo signingInfo = new SigningInfo();
        // Two signers are set; the expected hash uses only the first.
        shadowOf(signingInfo).setSignatures(new Signature[] {signer, new Signature(new byte[] {4})});
        packages.getInternalMutablePackageInfo(PACKAGE).signingInfo = signingInfo;
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(signer.toByteArray());
        // The expected value is Base64 DEFAULT of the SHA-1 digest of the first signature's bytes,
        // so it ends with a line break.
        assertEquals(Base64.encodeToString(sha1, Base64.DEFAULT), game.generateKeyHash());
    }

    @Test
    public void forceAnrSleepsOnTheUiThread() throws Exception {
        GameActivity game = start();
        // Called from a non-UI thread, forceANR posts its work to the main looper, which therefore
        // is not idle after join.
        Thread unity = new Thread(game::forceANR);
        unity.start();
        unity.join();
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());

        // Interrupted, the queued 75 s sleep ends at once; it consumes the interrupt.
        Thread.currentThread().interrupt();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Thread.interrupted());
    }

    /**
     * Builds the minimal ResolveInfo that the share and URL code reads: a package name and an
     * activity named after it.
     */
    private static ResolveInfo resolveInfo(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".ShareActivity";
        return info;
    }
}
