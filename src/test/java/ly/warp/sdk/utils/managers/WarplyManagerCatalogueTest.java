/*
 * Checks WarplyManager's catalogue calls against a running SdkTestServer. Each list call made with
 * a null request must return exactly the server's seed array and carry the signature of a default
 * request, and sendContact must leave the posted fields on the server. The second test covers
 * failure paths: ProductsHook fed replies with missing levels, a stopped server and a cleared web
 * id. These end either in an empty list or in a negative error code handed to the receiver.
 */
package ly.warp.sdk.utils.managers;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.Consumer;

import ly.warp.sdk.SdkTestServer;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.callbacks.ProductsHook;
import ly.warp.sdk.io.models.ContentList;
import ly.warp.sdk.io.models.MerchantCategoriesList;
import ly.warp.sdk.io.models.MerchantList;
import ly.warp.sdk.io.models.ProductList;
import ly.warp.sdk.io.models.TagsCategoriesList;
import ly.warp.sdk.io.models.TagsList;
import ly.warp.sdk.io.request.WarplyContactRequest;
import ly.warp.sdk.io.request.WarplyContentRequest;
import ly.warp.sdk.io.request.WarplyMerchantCategoriesRequest;
import ly.warp.sdk.io.request.WarplyMerchantsRequest;
import ly.warp.sdk.io.request.WarplyProductsRequest;
import ly.warp.sdk.io.request.WarplyTagsCategoriesRequest;
import ly.warp.sdk.io.request.WarplyTagsRequest;
import ly.warp.sdk.utils.WarpUtils;

@RunWith(RobolectricTestRunner.class)
public class WarplyManagerCatalogueTest {
    /**
     * Set inside each test, so it is still null if a test fails before construction; tearDown
     * checks for that.
     */
    private SdkTestServer sdk;

    @After
    public void tearDown() {
        if (sdk != null) sdk.stop();
    }

    /** Makes one call and waits for what its receiver is given: the result, or the error code. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <R> R result(Consumer<CallbackReceiver> call) {
        // The cast is unchecked: a result of another type shows up as a ClassCastException where
        // the caller assigns or unboxes it.
        return (R) SdkTestServer.answer(call);
    }

    private void assertSeeded(String seedKey, List<?> list) throws Exception {
        // Both sides go through JSONArray, so the check compares JSON text, and it needs the
        // list's toString to produce a JSON array.
        assertEquals(sdk.server.seed.getJSONArray(seedKey).toString(), new JSONArray(list.toString()).toString());
    }

    @Test
    public void catalogueCallsGiveTheSeededItemsWithTheirRequestSignature() throws Exception {
        sdk = new SdkTestServer(RuntimeEnvironment.getApplication(), true);
        // a null request is the default one
        ProductList products = result(r -> WarplyManager.getProducts(null, r));
        assertSeeded("products", products);
        // The signature ties a result to the request that made it, so a default request built here
        // must give the same one.
        assertEquals(new WarplyProductsRequest().getSignature(), products.getRequestSignature());
        ContentList content = result(r -> WarplyManager.getContent(null, r));
        assertSeeded("content", content);
        assertEquals(new WarplyContentRequest().getSignature(), content.getRequestSignature());
        MerchantCategoriesList categories = result(r -> WarplyManager.getMerchantCategories(null, r));
        assertSeeded("merchant_categories", categories);
        assertEquals(new WarplyMerchantCategoriesRequest().getSignature(), categories.getRequestSignature());
        TagsCategoriesList tagCategories = result(r -> WarplyManager.getTagsCategories(null, r));
        assertSeeded("tag_categories", tagCategories);
        assertEquals(new WarplyTagsCategoriesRequest().getSignature(), tagCategories.getRequestSignature());
        TagsList tags = result(r -> WarplyManager.getTags(null, r));
        assertSeeded("tags", tags);
        assertEquals(new WarplyTagsRequest().getSignature(), tags.getRequestSignature());

        // merchants come in the default language, or with every translation when multilingual
        MerchantList merchants = result(r -> WarplyManager.getMerchants(null, r));
        // The plain call returns a single language, so only one name is checked, while the
        // multilingual call must equal the whole seed.
        assertEquals("Corner Bakery", merchants.get(0).getString("name"));
        assertEquals(new WarplyMerchantsRequest().getSignature(), merchants.getRequestSignature());
        MerchantList multilingual = result(r -> WarplyManager.getMerchantsMultilingual(null, r));
        assertSeeded("merchants", multilingual);
        // The multilingual flag is part of the request, so the signature is compared against a
        // request with the flag set.
        assertEquals(new WarplyMerchantsRequest().setIsMultilingual(true).getSignature(), multilingual.getRequestSignature());

        JSONObject sent = result(r -> WarplyManager.sendContact(new WarplyContactRequest()
                .setName("Ann").setEmail("ann@example.com").setMsg("Hello"), r));
        assertEquals(1, sent.getInt("status"));
        // The comparison is on text, so it also checks that the stored keys come out in the order
        // name, email, msg.
        assertEquals("{\"name\":\"Ann\",\"email\":\"ann@example.com\",\"msg\":\"Hello\"}",
                sdk.server.catalogue.contacts.get(0).toString());
    }

    @Test
    public void missingLevelsTransportErrorsAndUnregisteredDevices() throws Exception {
        sdk = new SdkTestServer(RuntimeEnvironment.getApplication(), true);
        // a reply without the context or the microapp's envelope is an empty list, signature kept
        for (String text : new String[]{"{}", "{\"context\":{}}", "{\"context\":{\"MAPP_PRODUCTS\":{}}}"}) {
            JSONObject reply = new JSONObject(text);
            // The hook is fed a hand-made reply directly, with no request sent; because reply is
            // declared afresh in each iteration, the lambda can capture it.
            ProductList products = result(r -> new ProductsHook(r, "sig").onSuccess(reply));
            assertEquals(0, products.size());
            assertEquals("sig", products.getRequestSignature());
        }

        // With the server stopped, the call gets no reply, and the receiver is given -1.
        sdk.server.stop();
        // The (int) cast unboxes the Integer error code; a list arriving here would throw
        // ClassCastException.
        assertEquals(-1, (int) result(r -> WarplyManager.getProducts(null, r)));

        WarpUtils.setWebId(sdk.app, "");
        // With the stored web id cleared, getTags answers -4, the case the test name calls an
        // unregistered device.
        assertEquals(-4, (int) result(r -> WarplyManager.getTags(null, r)));
    }
}
