/*
 * Stores the access token, refresh token, client secret and id as strings in
 * EncryptedSharedPreferences keyed by an AES-256 master key. If that store cannot be opened, it
 * falls back to the plain default preferences of the given context. Each getter and setter opens
 * the store anew through getPrefs(Context), and reads return an empty string when a key is absent.
 * clearPrefs instead goes through the Application saved by initialize, so initialize must run
 * before clearPrefs.
 */
package ly.warp.sdk.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.GeneralSecurityException;

/**
 * PrefUtils class
 * A util class to store data in preferences.
 */
public class PrefsUtils {

    private static SharedPreferences mSecurePref;

    private static final String FILE_SECURE_SHARED_PREFS = "com.gr.gapp.obfuscatepreferences";

    private static final String KEY_ACC_TOKEN = "key_acc_token";
    private static final String KEY_REF_TOKEN = "key_ref_token";
    private static final String KEY_CL_SECRET = "key_cl_secret";
    private static final String KEY_CID = "key_cid";

    /**
     * Set by initialize and read only through getPrefs(), which clearPrefs uses; held weakly.
     */
    private static WeakReference<Application> sContext;

    public static void initialize(Application context) {

        sContext = new WeakReference<>(context);
    }

    /*
    Read and Write method section

    These are used to read and write values to preferences.
    */

    private static SharedPreferences getPrefs() {

        // Uses the Application saved by initialize. Before initialize, sContext is null and this
        // line throws NullPointerException.
        return PreferenceManager.getDefaultSharedPreferences(sContext.get());
    }

    private static SharedPreferences getPrefs(Context ctx) {

        try {
            // The same default alias is used on every call, so each call reaches the same key for
            // this app.
            MasterKey masterKey = new MasterKey.Builder(ctx, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            // The file name is the package name plus _preferences, the same name the default
            // preferences use. Key names are encrypted with AES-256 SIV, which is deterministic so
            // a name always maps to the same stored key, and values are encrypted with AES-256
            // GCM.
            return EncryptedSharedPreferences.create(
                    ctx,
                    ctx.getPackageName() + "_preferences",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

        } catch (GeneralSecurityException | IOException e) {
            WarpUtils.log("PrefUtils Get Encrypted Shared Preferences Error", e);
        }

        // Reached only after a keystore or I/O failure. Values are then read and written in plain
        // form under unencrypted key names, which are different entries from the encrypted ones.
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static void clearPrefs() {

        getPrefs().edit().clear().apply();
    }

    public static String getAccToken(final Context context) {

        // An absent token yields an empty string, so callers test for emptiness rather than null.
        return getPrefs(context).getString(KEY_ACC_TOKEN, "");
    }

    public static void setAccToken(final Context context, String accToken) {

        // apply() writes in the background and reports no failure to the caller.
        getPrefs(context).edit().putString(KEY_ACC_TOKEN, accToken).apply();
    }

    public static String getRefToken(final Context context) {

        return getPrefs(context).getString(KEY_REF_TOKEN, "");
    }

    public static void setRefToken(final Context context, String refToken) {

        getPrefs(context).edit().putString(KEY_REF_TOKEN, refToken).apply();
    }

    public static String getClSecret(final Context context) {

        return getPrefs(context).getString(KEY_CL_SECRET, "");
    }

    public static void setClSecret(final Context context, String clSecret) {

        getPrefs(context).edit().putString(KEY_CL_SECRET, clSecret).apply();
    }

    public static String getCid(final Context context) {

        return getPrefs(context).getString(KEY_CID, "");
    }

    public static void setCid(final Context context, String cid) {

        getPrefs(context).edit().putString(KEY_CID, cid).apply();
    }

}
