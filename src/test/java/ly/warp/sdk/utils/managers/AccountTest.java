/*
 * Runs the account flows of WarplyManager against the test server: register, login and logout,
 * profile edits, token refresh, password change and reset, one-time passwords and partner tickets.
 * AccountRoutes is used to expire tokens and to read the codes the server issued. Each call goes
 * through answer, which returns either the JSON on success or an Integer error code. The stored
 * helper reads tokens and client values straight from WarplyDBHelper to show what a flow kept or
 * erased. The codes seen are 2 for unknown or duplicate ids, 10 for wrong passwords or codes, and
 * 401 once the session is gone.
 */
package ly.warp.sdk.utils.managers;

import static ly.warp.sdk.SdkTestServer.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import loyaltyserver.AccountRoutes;
import ly.warp.sdk.SdkTestServer;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.request.WarplyChangePasswordRequest;
import ly.warp.sdk.io.request.WarplyConsumerRequest;
import ly.warp.sdk.io.request.WarplyEditConsumerRequest;
import ly.warp.sdk.io.request.WarplyForgotPasswordRequest;
import ly.warp.sdk.io.request.WarplyLoginRequest;
import ly.warp.sdk.io.request.WarplyRegisterRequest;
import ly.warp.sdk.io.request.WarplyRequestOTPRequest;
import ly.warp.sdk.io.request.WarplyResetPasswordRequest;
import ly.warp.sdk.io.request.WarplyUploadConsumerPhotoRequest;
import ly.warp.sdk.io.request.WarplyVerifyOTPRequest;
import ly.warp.sdk.io.request.WarplyVerifyTicketRequest;

/** Account and profile through WarplyManager against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    SdkTestServer sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkTestServer(RuntimeEnvironment.getApplication(), true);
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    static int status(Object answer) {
        // Only for answers expected to succeed; an Integer error code here would fail the cast.
        return ((JSONObject) answer).optInt("status");
    }

    /** With autologin the user is logged in too. */
    static Object register(String id, String password, boolean autologin) {
        // The email is the id followed by a fixed domain, and the profile checks compare against
        // that.
        return answer(r -> WarplyManager.register(new WarplyRegisterRequest().setId(id).setPassword(password)
                .setEmail(id + "@mail.example").setAutologin(autologin), r));
    }

    static Object login(String id, String password) {
        return answer(r -> WarplyManager.login(new WarplyLoginRequest().setId(id).setPassword(password), r));
    }

    static Object consumer() throws Exception {
        Object answer = answer(r -> WarplyManager.getConsumer(new WarplyConsumerRequest(), r));
        // Error codes pass through as Integers. Otherwise the answer is re-parsed from its string
        // form, so fields can be read whatever type the callback delivered.
        return answer instanceof Integer ? answer : new JSONObject(answer.toString());
    }

    private String stored(String name) {
        WarplyDBHelper db = WarplyDBHelper.getInstance(sdk.app);
        // Names beginning with client, such as client_id and client_secret, are read from the
        // client values and all others from the auth values.
        return name.startsWith("client") ? db.getClientValue(name) : db.getAuthValue(name);
    }

    @Test
    public void registerLoginAndLogout() throws Exception {
        // Without autologin, a successful register stores no access token.
        assertEquals(1, status(register("ann", "pw1", false)));
        assertNull(stored("access_token"));
        // A second register with the same id is refused with 2, even with a different password.
        assertEquals(2, register("ann", "other", false));
        assertEquals(10, login("ann", "wrong"));
        assertNull(stored("access_token"));

        assertEquals(1, status(login("ann", "pw1")));
        assertNotNull(stored("access_token"));
        assertNotNull(stored("client_secret"));
        assertEquals("ann@mail.example", ((JSONObject) consumer()).getString("email"));

        // Logout erases both the auth and the client values, so the next profile fetch fails with
        // 401.
        assertEquals(1, status(answer(WarplyManager::logout)));
        assertNull(stored("access_token"));
        assertNull(stored("client_id"));
        assertEquals(401, consumer());
    }

    @Test
    public void profileIsTheRegisteredUsersAndChanges() throws Exception {
        assertEquals(1, status(register("bob", "pw", true)));
        assertEquals("bob@mail.example", ((JSONObject) consumer()).getString("email"));

        assertEquals(1, status(answer(r -> WarplyManager.editConsumer(new WarplyEditConsumerRequest().setFirstname("Bob"), r))));
        assertEquals("Bob", ((JSONObject) consumer()).getString("firstname"));

        // The image goes up as base64 and comes back as a JPEG data URI wrapping the same text.
        assertEquals(1, status(answer(r -> WarplyManager.uploadConsumerPhoto(new WarplyUploadConsumerPhotoRequest().setImage("aGVsbG8="), r))));
        assertEquals("data:image/jpeg;base64,aGVsbG8=", ((JSONObject) consumer()).getString("image_url"));
    }

    @Test
    public void expiredTokenIsRefreshedOnceAndARefusedRefreshLogsOut() throws Exception {
        register("cat", "pw", true);
        // With false, the refresh is still honoured: the profile fetch succeeds after exactly one
        // extra request to the token path.
        AccountRoutes.expireTokens(false);
        int tokenCalls = tokenCalls();
        assertEquals("cat@mail.example", ((JSONObject) consumer()).getString("email"));
        assertEquals(tokenCalls + 1, tokenCalls());

        // With true, the refresh is refused; the fetch ends in 401, and the refresh token and the
        // client id are erased.
        AccountRoutes.expireTokens(true);
        assertEquals(401, consumer());
        assertNull(stored("refresh_token"));
        assertNull(stored("client_id"));
    }

    /**
     * Counts received requests whose path ends in /token, scanning a copy because the server may
     * add to the list meanwhile.
     */
    private int tokenCalls() {
        int count = 0;
        for (String request : new ArrayList<>(sdk.server.received))
            if (request.endsWith("/token")) count++;
        return count;
    }

    @Test
    public void passwordsChangeAndReset() {
        register("dan", "old", true);
        // A wrong old password is refused with 10 and leaves the password unchanged, which the
        // following successful change shows.
        assertEquals(10, answer(r -> WarplyManager.changePassword(new WarplyChangePasswordRequest().setOldPassword("bad").setNewPassword("new"), r)));
        assertEquals(1, status(answer(r -> WarplyManager.changePassword(new WarplyChangePasswordRequest().setOldPassword("old").setNewPassword("new"), r))));
        assertEquals(10, login("dan", "old"));
        assertEquals(1, status(login("dan", "new")));

        // An unknown id gets 2. For a known id the reset code goes to the AccountRoutes outbox
        // under that id.
        assertEquals(2, answer(r -> WarplyManager.forgotPassword(new WarplyForgotPasswordRequest().setId("nobody"), r)));
        assertEquals(1, status(answer(r -> WarplyManager.forgotPassword(new WarplyForgotPasswordRequest().setId("dan"), r))));
        String code = AccountRoutes.outbox("dan");
        // A code with an extra leading character is refused with 10 before the real code resets
        // the password.
        assertEquals(10, answer(r -> WarplyManager.resetPassword(new WarplyResetPasswordRequest().setId("dan").setCode("x" + code).setNewPassword("newer"), r)));
        assertEquals(1, status(answer(r -> WarplyManager.resetPassword(new WarplyResetPasswordRequest().setId("dan").setCode(code).setNewPassword("newer"), r))));
        assertEquals(10, login("dan", "new"));
        assertEquals(1, status(login("dan", "newer")));
    }

    @Test
    public void oneTimePasswordAndPartnerTicket() throws Exception {
        assertEquals(1, status(answer(r -> WarplyManager.requestOTP(new WarplyRequestOTPRequest().setMsisdn("+971500000001"), r))));
        // The one-time password is kept in the outbox under otp: followed by the phone number.
        String otp = AccountRoutes.outbox("otp:+971500000001");
        assertEquals(10, answer(r -> WarplyManager.verifyOTP(new WarplyVerifyOTPRequest().setMsisdn("+971500000001").setOtp("x" + otp), r)));
        assertEquals(1, status(answer(r -> WarplyManager.verifyOTP(new WarplyVerifyOTPRequest().setMsisdn("+971500000001").setOtp(otp), r))));
        // Reusing a one-time password that was already accepted is refused with 10, so each code
        // works only once.
        assertEquals(10, answer(r -> WarplyManager.verifyOTP(new WarplyVerifyOTPRequest().setMsisdn("+971500000001").setOtp(otp), r)));

        // The user registers without logging in; verifying a ticket issued for that user then logs
        // in as them, shown by the profile's email.
        register("eve", "pw", false);
        assertEquals(2, answer(r -> WarplyManager.verifyTicket(new WarplyVerifyTicketRequest().setTicket("unknown"), r)));
        String ticket = AccountRoutes.issueTicket("eve");
        assertEquals(1, status(answer(r -> WarplyManager.verifyTicket(new WarplyVerifyTicketRequest().setTicket(ticket), r))));
        assertEquals("eve@mail.example", ((JSONObject) consumer()).getString("email"));
    }
}
