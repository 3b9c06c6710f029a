/*
 * Stores an access token, a refresh token, a client secret and a client id through PrefsUtils'
 * static setters, reads each back, and then clears them.
 */
package ly.warp.sdk.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The token store (here without a key store, so in the plain preferences). */
@RunWith(RobolectricTestRunner.class)
public class PrefsUtilsTest {

    @Test
    public void storesTheFourValuesUntilCleared() {
        Application app = RuntimeEnvironment.getApplication();
        PrefsUtils.setAccToken(app, "access");
        PrefsUtils.setRefToken(app, "refresh");
        PrefsUtils.setClSecret(app, "secret");
        PrefsUtils.setCid(app, "client");
        assertEquals("access", PrefsUtils.getAccToken(app));
        assertEquals("refresh", PrefsUtils.getRefToken(app));
        assertEquals("secret", PrefsUtils.getClSecret(app));
        assertEquals("client", PrefsUtils.getCid(app));

        // initialize is called before clearPrefs, which takes no context. After clearing, each
        // getter returns an empty string, not null.
        PrefsUtils.initialize(app);
        PrefsUtils.clearPrefs();
        assertEquals("", PrefsUtils.getAccToken(app));
        assertEquals("", PrefsUtils.getRefToken(app));
        assertEquals("", PrefsUtils.getClSecret(app));
        assertEquals("", PrefsUtils.getCid(app));
    }
}
