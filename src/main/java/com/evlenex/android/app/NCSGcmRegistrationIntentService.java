/*
 * Reports the stored Firebase token to a server and records in the "ncsGCM" preferences whether
 * that succeeded. onHandleIntent holds the same lock as the token listener and decides whether a
 * report is due: registration not yet done, more than 21 days since "ln", or a changed app
 * version. registerToken issues a synchronous request whose callbacks set the
 * registrationSucceeded field, which it then returns.
 */
package com.evlenex.android.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.loopj.android.http.AsyncHttpClient;

import org.apache.http.Header;

import app.http.SyncClient;
import app.http.TextResponseHandler;

public class NCSGcmRegistrationIntentService extends IntentService {

    /**
     * Written by the response callbacks and read once the blocking request returns; it keeps its
     * last value across intents handled by the same instance.
     */
    boolean registrationSucceeded = false;

    public NCSGcmRegistrationIntentService() {
        super("NCSGCMRegService");
    }

    private boolean registerToken(String token) {
        final AsyncHttpClient client = new SyncClient();
        final NCSApp app = NCSApp.getInstance();
        final String uuid = Integer.toString(64472);
        String ncsUrl = NCSCustomObjects.secureUrlPrefix + "gcm.autogallery.example/gcm" + uuid + ".xml?t=" + token;
        client.setEnableRedirects(false);
        client.setUserAgent(app.getUserAgent());
        client.addHeader("Referer", app.buildSiteUrl(ncsUrl));
        client.setMaxRetriesAndTimeout(0, 1);
        client.setTimeout(5 * 1000);
        // the client is synchronous, so the result is known when this call returns
        client.get(ncsUrl, new TextResponseHandler() {
            @Override
            public void onSuccessText(int statusCode, Header[] headers, String responseString) {
                // An empty success body leaves the flag as it was, so the earlier value is
                // returned.
                if (responseString.length() > 0) {
                    responseString = app.decodeConfig(responseString);
                    // Success requires the decoded body to equal "OK" exactly.
                    if (responseString.equals("OK")) {
                        setRegistrationSucceeded(true);
                    }
                    else {
                        setRegistrationSucceeded(false);
                    }
                }
            }

            @Override
            public void onFailureText(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                setRegistrationSucceeded(false);
            }
        });
        return registrationSucceeded;
    }

    private void setRegistrationSucceeded(boolean registrationSucceeded) {
        this.registrationSucceeded = registrationSucceeded;
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sp = getSharedPreferences("ncsGCM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        try {
            synchronized ("NCSGCMRegService") {
                String myVer = sp.getString("appVer", "");
                String myToken = sp.getString("gcmToken", "");
                if (myToken.length() > 0) {
                    boolean myRegDone;
                    long currentTime = System.currentTimeMillis();
                    long timeDelta = 0;
                    long lastTime = sp.getLong("ln", 0);
                    // Elapsed seconds; the integer division already truncates, so Math.round
                    // changes nothing. The limit below is 21 × 86400 = 1,814,400 seconds.
                    if (lastTime > 0)
                        timeDelta = Math.round((currentTime - lastTime) / 1000);
                    else
                        editor.putLong("ln", currentTime);

                    myRegDone = sp.getBoolean("GCMRegDone", false);
                    // The version is compared only when one was stored, so a blank appVer never
                    // forces re-registration.
                    if (timeDelta > 21 * 24 * 3600 || (myVer.length() > 0 && !myVer.equals(NCSApp.getInstance().getVersionName()))) {
                        editor.putBoolean("GCMRegDone", false);
                        editor.commit();
                        myRegDone = false;
                    }
                    if (!myRegDone) {
                        editor.putString("appVer", NCSApp.getInstance().getVersionName());
                        editor.putLong("ln", currentTime);
                        // Blocks on the network inside the lock; the stored flag is whatever the
                        // request reported.
                        editor.putBoolean("GCMRegDone", registerToken(myToken));
                        editor.commit();
                    }
                }
            }
        }
        catch (Exception t) {
            editor.putBoolean("GCMRegDone", false);
            editor.commit();
        }
    }
}
