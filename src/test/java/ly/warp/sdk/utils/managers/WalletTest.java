/*
 * Drives the wallet calls of WarplyManager against an in-process SdkTestServer, which is built
 * before each test and stopped after it. Most calls go through answer, which hands the call a
 * receiver and returns what that receiver was given: either the result or, as the 401 in campaigns
 * shows, an error code. Where a route needs a bearer token, the test registers a user first. Later
 * assertions depend on the server state that earlier calls left, so the order of steps inside each
 * test matters.
 */
package ly.warp.sdk.utils.managers;

import static ly.warp.sdk.SdkTestServer.answer;
import static ly.warp.sdk.utils.managers.AccountTest.register;
import static ly.warp.sdk.utils.managers.AccountTest.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import loyaltyserver.AccountRoutes;
import ly.warp.sdk.SdkTestServer;
import ly.warp.sdk.io.request.WarplyAddAddressRequest;
import ly.warp.sdk.io.request.WarplyAddCardRequest;
import ly.warp.sdk.io.request.WarplyDeleteAddressRequest;
import ly.warp.sdk.io.request.WarplyDeleteCardRequest;
import ly.warp.sdk.io.request.WarplyEditAddressRequest;
import ly.warp.sdk.io.request.WarplyGetAddressRequest;
import ly.warp.sdk.io.request.WarplyGetCampaignsRequest;
import ly.warp.sdk.io.request.WarplyGetCardsRequest;
import ly.warp.sdk.io.request.WarplyGetCouponsetsRequest;
import ly.warp.sdk.io.request.WarplyPointHistoryRequest;
import ly.warp.sdk.io.request.WarplyRedeemCouponRequest;
import ly.warp.sdk.io.request.WarplyRedeemProductRequest;
import ly.warp.sdk.io.request.WarplyTransactionHistoryRequest;
import ly.warp.sdk.io.request.WarplyUserCouponsRequest;
import ly.warp.sdk.io.request.WarplyValidateCouponRequest;

/** Cards and addresses, coupons and history, and campaigns of a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    private SdkTestServer sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkTestServer(RuntimeEnvironment.getApplication(), true);
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    @SuppressWarnings("unchecked")
    private static List<JSONObject> list(Object answer) {
        // Casts answer's untyped result. Only the List part is checked at runtime, so a non-list
        // fails here, while a wrong element type fails later, when an element is used as a
        // JSONObject.
        return (List<JSONObject>) answer;
    }

    @Test
    public void cardsAndAddresses() {
        register("fay", "pw", true);
        answer(r -> WarplyManager.addCard(new WarplyAddCardRequest().setNumber("4111111111111111").setHolder("Fay"), r));
        answer(r -> WarplyManager.addCard(new WarplyAddCardRequest().setNumber("5500000000000004").setHolder("Fay"), r));
        List<JSONObject> cards = list(answer(r -> WarplyManager.getCards(new WarplyGetCardsRequest(), r)));
        assertEquals(2, cards.size());
        // Deleting the first listed card must leave the one ending 0004, which holds only if the
        // list keeps the order the cards were added in.
        String first = cards.get(0).optString("card_id");
        assertEquals(1, status(answer(r -> WarplyManager.deleteCard(new WarplyDeleteCardRequest().setCardId(first), r))));
        cards = list(answer(r -> WarplyManager.getCards(new WarplyGetCardsRequest(), r)));
        assertEquals(1, cards.size());
        // The stored number comes back masked down to its last four digits.
        assertEquals("**** 0004", cards.get(0).optString("number"));

        // the next call finds its access token expired: refreshed once and retried
        AccountRoutes.expireTokens(false);
        // expireTokens(false) zeroes only the access tokens' expiry, so the SDK's refresh token is
        // still good; status 1 means the refresh and the retry both succeeded.
        assertEquals(1, status(answer(r -> WarplyManager.addAddress(new WarplyAddAddressRequest().setFriendlyName("home").setAddress("1 Palm St").setCity("Dubai"), r))));
        String id = list(answer(r -> WarplyManager.getAddressList(new WarplyGetAddressRequest(), r))).get(0).optString("address_id");
        // The edit sends only the city; the two assertions below check that the new city is stored
        // and the address line it did not send is kept.
        assertEquals(1, status(answer(r -> WarplyManager.editAddress(new WarplyEditAddressRequest().setAddressId(id).setCity("Abu Dhabi"), r))));
        JSONObject address = list(answer(r -> WarplyManager.getAddressList(new WarplyGetAddressRequest(), r))).get(0);
        assertEquals("Abu Dhabi", address.optString("city"));
        assertEquals("1 Palm St", address.optString("address"));
        assertEquals(1, status(answer(r -> WarplyManager.deleteAddress(new WarplyDeleteAddressRequest().setAddressId(id), r))));
        // After the delete, the list call still succeeds and returns an empty list rather than an
        // error.
        assertEquals(0, list(answer(r -> WarplyManager.getAddressList(new WarplyGetAddressRequest(), r))).size());
    }

    @Test
    public void couponsPointsAndHistory() throws Exception {
        // Couponsets are listed before any user registers, so this call needs no login.
        assertEquals(2, list(answer(r -> WarplyManager.getCouponsets(new WarplyGetCouponsetsRequest(), r))).size());
        register("gil", "pw", true);
        // 500 welcome points: a coupon of set cs-1 costs 100, cs-2 costs 800, product p-100 250
        JSONObject redeemed = (JSONObject) answer(r -> WarplyManager.redeemCoupon(new WarplyRedeemCouponRequest().setCouponset("cs-1"), r));
        String code = redeemed.getJSONObject("result").getString("coupon");
        // Balance trace: 500 - 100 for cs-1 leaves 400, too few for cs-2 at 800, so it gives
        // status 2 and spends nothing, as the final balance of 150 confirms.
        assertEquals(2, status(answer(r -> WarplyManager.redeemCoupon(new WarplyRedeemCouponRequest().setCouponset("cs-2"), r))));
        // The user's first coupon is the one that cs-1 just produced.
        assertEquals(code, list(answer(r -> WarplyManager.getUserCoupons(new WarplyUserCouponsRequest(), r))).get(0).getString("coupon"));
        assertEquals(1, status(answer(r -> WarplyManager.validateCoupon(new WarplyValidateCouponRequest().setCoupon(code), r))));
        // A code the server never issued gives status 2.
        assertEquals(2, status(answer(r -> WarplyManager.validateCoupon(new WarplyValidateCouponRequest().setCoupon("NOPE"), r))));

        assertEquals(1, status(answer(r -> WarplyManager.redeemProduct(new WarplyRedeemProductRequest().setProductId("p-100"), r))));
        // 400 - 250 leaves 150, below the 250 a second p-100 would cost, so the repeat fails with
        // status 2.
        assertEquals(2, status(answer(r -> WarplyManager.redeemProduct(new WarplyRedeemProductRequest().setProductId("p-100"), r))));
        List<?> history = (List<?>) answer(r -> WarplyManager.getTransactionHistory(new WarplyTransactionHistoryRequest(), r));
        // Two transactions remain: the two failed tries added none, and the first entry carries
        // the coupon code.
        assertEquals(2, history.size());
        assertTrue(history.get(0).toString().contains(code));
        List<JSONObject> points = list(answer(r -> WarplyManager.getPointHistory(new WarplyPointHistoryRequest(), r)));
        // The third point entry is the product's -250, leaving 500 - 100 - 250 = 150.
        assertEquals(3, points.size());
        assertEquals(-250, points.get(2).getInt("points"));
        assertEquals(150, points.get(2).getInt("balance"));
    }

    @Test
    public void campaigns() {
        // Seven campaigns are listed without any login.
        assertEquals(7, list(answer(r -> WarplyManager.getCampaigns(new WarplyGetCampaignsRequest(), false, r))).size());
        // Without a bearer token, the personalized route answers 401, and answer hands back that
        // code instead of a list.
        assertEquals(401, answer(r -> WarplyManager.getCampaignsPersonalized(new WarplyGetCampaignsRequest(), r)));
        register("hal", "pw", true);
        // "Double points" asks for 1000 points; a new user has 500
        List<JSONObject> personal = list(answer(r -> WarplyManager.getCampaignsPersonalized(new WarplyGetCampaignsRequest(), r)));
        // One of the seven is left out for this user, and the loop checks that it is the one with
        // this session uuid.
        assertEquals(6, personal.size());
        for (JSONObject campaign : personal) assertNotEquals("5e55c0de0003", campaign.optString("session_uuid"));

        // getSingleCampaign takes no receiver, so the test waits on the server side until
        // offers.pageWebIds holds one entry.
        WarplyManager.getSingleCampaign("5e55c0de0001");
        SdkTestServer.await(() -> sdk.server.offers.pageWebIds.size() == 1);
    }
}
