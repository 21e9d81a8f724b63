/*
 * Hosts the game on Android and exposes bridge methods that the game calls for notifications,
 * sharing, launch data, advertiser id and signing hash. onCreate starts an advertiser-id fetch,
 * initializes Firebase, copies bundled asset files into internal storage, creates the
 * NotificationSender, publishes itself in the static instance field and records how it was
 * launched. Launch state from handleIntent lives in fields that the IsStartedFrom and Get getters
 * read and that onPause wipes, so the game must read it while the activity is resumed. shareLink
 * and onActivityResult share activeShareLinkCallback, which runs once when the chooser returns.
 */
package com.calvemex.petmaster.android;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.FirebaseApp;
import com.calvemex.petmaster.messages.AndroidNativeBridge;
import com.calvemex.petmaster.notifications.NotificationSender;
import com.calvemex.petmaster.tools.AdvertiserIdListener;
import com.calvemex.petmaster.tools.PersistentData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class GameActivity extends AndroidNativeBridge {

    /**
     * Intent extra keys. handleIntent checks KEY_STARTED_FROM_PUSH first, so an intent carrying
     * both push and local-notification extras counts only as a push.
     */
    public static final String KEY_CONTAINS_ACTION_MGR = "com.dallario.apps.petmaster.key.action.manager";
    public static final String KEY_STARTED_FROM_PUSH = "com.dallario.apps.petmaster.key.started.from.push";
    public static final String KEY_STARTED_MESSAGE_ID = "com.dallario.apps.petmaster.key.started.from.push.message.id";
    public static final String KEY_STARTED_PUSH_SOURCE = "com.dallario.apps.petmaster.key.source.push";
    public static final String KEY_STARTED_FROM_LOCAL_NOTIFICATION = "com.dallario.apps.petmaster.key.started.from.local.notification";

    /**
     * Launch-source state filled by handleIntent and cleared in onPause; it starts as false and
     * empty strings but holds false and null after any pause.
     */
    private boolean mStartedFromPush = false;
    private String mPushMessage = "";
    private String mPushSource = "";
    private String mPushMessageId = "";
    private boolean mStartedFromLocalNotification = false;
    private String mLocalNotificationMessage = "";

    /**
     * Set in onCreate only after mNotificationSender exists, so code reaching the activity through
     * this field finds the sender ready; each onCreate overwrites it with the newest activity.
     */
    public static GameActivity instance;
    
    private NotificationSender mNotificationSender;

    /**
     * True from onCreate or onResume until onPause.
     */
    public boolean isActive = false;

    /**
     * Request code passed to startActivityForResult by shareLink; onActivityResult runs the stored
     * callback only for this code.
     */
    public static final int REQUEST_CODE_SHARE_LINK = 14;

    /**
     * Written by the fetch thread in retrieveAdvertiserIdImpl and read by getAdvertiserId; null
     * until a fetch succeeds.
     */
    private AdvertisingIdClient.Info advertisingIdInfo;

    /**
     * Callback of the pending share; each shareLink call replaces it and it is cleared after
     * running, so it fires at most once per share.
     */
    private Runnable activeShareLinkCallback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listener only logs; the id itself stays in advertisingIdInfo and is read later
        // through getAdvertiserId.
        retrieveAdvertiserId(new AdvertiserIdListener(){

            @Override
            public void onAdvertiserIdReceived(String advertiserId) {
                Log.d("UNITY", "Retrieved advertiser id");
            }});
        FirebaseApp.initializeApp(this);

        // Runs synchronously on the main thread, so the copied files exist before onCreate
        // returns.
        copyAssetBundlesFromStreamingAssets();

        isActive = true;
        mNotificationSender = new NotificationSender(this);

        instance = this;

        // Records push or local-notification launch data from the intent that created the
        // activity; later intents arrive through onNewIntent.
        handleIntent(getIntent());
    }
    
    /**
     * Returns true when at least one activity accepts a VIEW intent for the URI with the default
     * category; a scheme no installed app handles gives an empty list and false.
     */
    public boolean canOpenUrl(String urlScheme) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlScheme));
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Returns the referrer saved by InstallReferrerReceiver through PersistentData.
     */
    public String installReferrer() {
        PersistentData data = PersistentData.from(this);
        return data.getInstallReferrer();
    }
    
    /**
     * Copies every entry listed under AssetBundles/Android in the APK assets into files/GameData
     * in internal storage. If listing fails, filesToCopy stays null and nothing is copied; a
     * failure on one file is logged and the loop goes on with the next.
     */
    private void copyAssetBundlesFromStreamingAssets() {
        AssetManager assetManager = getAssets();
        
        File targetDirectory = new File(getFilesDir() + "/GameData");
        // The mkdirs result is ignored, so a directory that cannot be created surfaces as an
        // IOException when each output file is opened.
        targetDirectory.mkdirs();
        
        String[] filesToCopy = null;
        try {
            
            filesToCopy = assetManager.list("AssetBundles/Android");
        } catch (IOException e1) {
            Log.e("Unity", "Failed to get asset file list.", e1);
        }
        
        Log.d("Unity", "Copying asset bundles from streaming assets");
        if (filesToCopy != null) {
            for (String filename : filesToCopy) {
                InputStream in = null;
                OutputStream out = null;
      
                try {
                    in = assetManager.open("AssetBundles/Android/" + filename);
                  
                    File outFile = new File(targetDirectory, filename);
                    // false opens the file for overwrite rather than append, so a later launch
                    // replaces each file instead of growing it.
                    out = new FileOutputStream(outFile, false);
                    copyFile(in, out);
                }
                catch (IOException e) {
                    Log.e("Unity", "Failed to copy asset file: " + filename, e);
                }
                finally {
                    if (in != null) {
                        try {
                            in.close();
                        }
                        catch (IOException e) {
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        }
                        catch (IOException e) {
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Streams bytes in 1024-byte chunks until read returns -1; a 2500-byte asset takes writes of
     * 1024, 1024 and 452 bytes. Neither stream is closed here; the caller does that.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    //************************ Bridge Methods ************************//

    public void setUserId(String userId) {
        // The user id is stored under the device-ID entry of PersistentData.
        PersistentData data = PersistentData.from(this);
        data.setDeviceID(userId);
    }
    
    /**
     * Both overloads forward to the NotificationSender built in onCreate, so they must not be
     * called before onCreate runs.
     */
    public void scheduleNotification(String timeFormatted, int notificationId) {
        mNotificationSender.schedule(timeFormatted, notificationId);
    }
    
    public void scheduleNotification(String message, int notificationId, String pushData, int delay) {
        mNotificationSender.schedule(message, notificationId, pushData, delay);
    }
    
    /**
     * Delegated to NotificationSender; clearAllOurNotifications below instead removes
     * notifications this app has already posted.
     */
    public void cancelLocalNotifications() {
        mNotificationSender.cancelNotifications();
    }

    public void clearAllOurNotifications() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not only those scheduled
        // through mNotificationSender.
        notificationManager.cancelAll();
    }
    
    public boolean areNotificationsEnabled() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Reflects whether the user allows notifications for this app at the system level.
        return notificationManager.areNotificationsEnabled();
    }

    public void reportError(String error, String condition) {
        // error and condition are joined with no separator, so "Boom" and "x==null" log as
        // "Boomx==null".
        Log.d("AndroidNative", error + condition);
    }

    /**
     * The listener is called exactly once: synchronously with "" on the calling thread when Play
     * services are unavailable, otherwise later on a background thread.
     */
    public void retrieveAdvertiserId(final AdvertiserIdListener listener) {
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            retrieveAdvertiserIdImpl(listener);
        } else {
            listener.onAdvertiserIdReceived("");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs and clears the pending callback for the share request whatever the result code, so
        // cancelling the chooser still triggers it.
        if (requestCode == REQUEST_CODE_SHARE_LINK && activeShareLinkCallback != null) {
            activeShareLinkCallback.run();
            activeShareLinkCallback = null;
        }
    }

    private void retrieveAdvertiserIdImpl(final AdvertiserIdListener listener) {
        // getAdvertisingIdInfo must not be called on the main thread, so the fetch runs on its own
        // thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Each caught exception leaves advertisingIdInfo unchanged; only the
                    // illegal-state and repairable cases print a stack trace.
                    advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(GameActivity.this);
                } catch (IOException e) {

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException e) {

                } finally {
                    // Called even when the fetch fails, then with "" unless an earlier fetch
                    // succeeded.
                    listener.onAdvertiserIdReceived(getAdvertiserId());
                }
            }
        }).start();
    }

    /**
     * Returns the id from the last successful fetch, or "" when none has succeeded yet.
     */
    public String getAdvertiserId() {
        if (advertisingIdInfo != null) {
            return advertisingIdInfo.getId();
        } else {
            return "";
        }
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        // Replacing the stored intent makes getLaunchUri and clearLaunchUri work on the newest
        // intent rather than the one that created the activity.
        this.setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Fields are set only when a matching extra is present, so an intent with neither extra leaves
     * earlier values in place; a missing source or message-id extra becomes null.
     */
    private void handleIntent(Intent intent) {
        if (intent != null && intent.hasExtra(KEY_STARTED_FROM_PUSH))
        {
            mStartedFromPush = true;
            mPushMessage = intent.getStringExtra(KEY_STARTED_FROM_PUSH);
            mPushSource = intent.getStringExtra(KEY_STARTED_PUSH_SOURCE);
            mPushMessageId = intent.getStringExtra(KEY_STARTED_MESSAGE_ID);
        }
        else if (intent != null && intent.hasExtra(KEY_STARTED_FROM_LOCAL_NOTIFICATION))
        {
            mStartedFromLocalNotification = true;
            mLocalNotificationMessage = intent.getStringExtra(KEY_STARTED_FROM_LOCAL_NOTIFICATION);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;

        // Launch data is wiped on every pause, so after resuming the getters return false and null
        // until a new intent with push or notification extras arrives.
        mStartedFromPush = false;
        mPushMessage = null;
        mPushSource = null;
        mPushMessageId = null;

        mStartedFromLocalNotification = false;
        mLocalNotificationMessage = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
    }

    /**
     * Fires share link intent with link and text passed, prioritizing email over other options.
     * When the share activity returns, callback's run method will get executed.
     * @param callback
     * @param message
     * @param subject
     * @param emailBody
     * @param emailSubject
     */
    public void shareLink(Runnable callback, String message, String subject, String emailBody, String emailSubject) {
        // Stored before the chooser starts so onActivityResult can run it when the share returns.
        activeShareLinkCallback = callback;
        PackageManager pm = getPackageManager();
        Intent sendIntent = null;

        //quickaddition of "email" as highest priority
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        emailIntent.putExtra(Intent.EXTRA_TITLE, emailSubject);

        List<ResolveInfo> launchables = pm.queryIntentActivities(emailIntent, 0);
        // With an email app present, the chooser is built around the mailto intent and each other
        // text/plain share target is added as an extra initial intent.
        if (launchables != null && launchables.size() > 0) {
            //get packages for resolveInfo
            HashSet<String> prioritizedPackages = new HashSet<>();

            // Packages that handle mailto are collected so their plain-text targets are skipped
            // below and they appear only with the email text.
            for (int i = 0; i < launchables.size(); i++) {
                prioritizedPackages.add(launchables.get(i).activityInfo.packageName);
            }


            Intent altIntent = new Intent(Intent.ACTION_SEND);
            altIntent.setType("text/plain");
            List<ResolveInfo> resInfo = pm.queryIntentActivities(altIntent, 0);
            List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
            for (int i = 0; i < resInfo.size(); i++) {
                // Extract the label and repackage it in a LabeledIntent
                ResolveInfo ri = resInfo.get(i);
                String packageName = ri.activityInfo.packageName;
                if (prioritizedPackages.contains(packageName)) {
                    continue;
                }
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TITLE, subject);
                // LabeledIntent keeps each app's own label and icon in the chooser.
                intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
                // Adding the package keeps only the first text/plain activity of each package in
                // the list.
                prioritizedPackages.add(packageName);
            }


            // convert intentList to array
            LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);

            Intent openInChooser = Intent.createChooser(emailIntent, "Invite with");
            openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
            sendIntent = openInChooser;
        } else {
            // With no mailto handler, a plain text/plain chooser uses message and subject;
            // emailBody and emailSubject go unused.
            sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sendIntent.putExtra(Intent.EXTRA_TITLE, subject);
            sendIntent = Intent.createChooser(sendIntent, "Invite with");
        }

        startActivityForResult(sendIntent, REQUEST_CODE_SHARE_LINK);
    }

	/**
	 * Getters for the launch state recorded by handleIntent; their values hold only until the next
	 * onPause.
	 */
	public boolean IsStartedFromPush()
	{
        return mStartedFromPush;
	}

	public String GetPushMessage()
	{
		return mPushMessage;
	}

	public String GetPushSource()
	{
		return mPushSource;
	}

	public String GetPushMessageId()
	{
		return mPushMessageId;
	}

    public boolean IsStartedFromLocalNotification() {
        return mStartedFromLocalNotification;
    }

    public String GetLocalNotificationMessage() {
        return mLocalNotificationMessage;
    }

    /**
     * Returns the data URI of the current intent as a string, or "" when there is none.
     */
    public String getLaunchUri() {
        Intent intent = this.getIntent();
        if (intent != null && intent.getData() != null) {
            return intent.getDataString();
        }
        return "";
    }

    /**
     * Setting the data to null makes later getLaunchUri calls return "", so a launch link is
     * consumed once.
     */
    public void clearLaunchUri() {
        Intent intent = this.getIntent();
        if (intent != null) {
            intent.setData(null);
        }
    }

    /**
     * Hashes the first signer certificate of this package with SHA-1 and Base64-encodes it; API 28
     * and up read signingInfo, older versions the signatures array. No signers or any exception
     * gives "key hash not found".
     */
    public String generateKeyHash()
    {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);

                Signature[] signatures = packageInfo.signingInfo.getApkContentsSigners();

                if (signatures.length > 0) {
                    Signature signature = signatures[0];

                    // "SHA" is SHA-1, a 20-byte digest. Base64.DEFAULT turns it into 28 characters
                    // plus a trailing newline.
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    return new String(Base64.encode(md.digest(), Base64.DEFAULT));
                }

            } else
            {
                // Below API 28 the signing certificates come from the GET_SIGNATURES flag and the
                // signatures array.
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                Signature[] signatures = packageInfo.signatures;

                if (signatures.length > 0) {
                    Signature signature = signatures[0];

                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    return new String(Base64.encode(md.digest(), Base64.DEFAULT));
                }
            }
        } catch (Exception e) {
            Log.e("exception", e.toString());
        }
        return "key hash not found";
    }

    /**
     * Posts a task that sleeps 75 seconds on the UI thread, blocking input long enough for the
     * system to report the app as not responding.
     */
    public void forceANR(){
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(75000);
                        } catch (InterruptedException ex) {

                        }
                    }
                });
    }
}
