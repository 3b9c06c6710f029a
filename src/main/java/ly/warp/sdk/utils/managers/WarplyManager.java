/*
 * Wraps each SDK feature in a static call that serializes a request object, posts it through
 * Warply.postReceiveMicroappData under a microapp key and an endpoint name, and reports the
 * outcome to a CallbackReceiver. Catalogue reads hand parsing to a hook class, while account calls
 * read the raw JSON status themselves. Login, and register with autologin, chain three posts
 * (login or register, then web_authorize, then token) and store client credentials and tokens in
 * WarplyDBHelper, the only state the methods share. Every call sent with the true flag, and
 * uploadConsumerPhoto, answers an unauthorized failure by running refreshToken and, if that
 * succeeds, calling itself again with the same arguments.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.Warply;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.callbacks.AddressHook;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.callbacks.CardsHook;
import ly.warp.sdk.io.callbacks.ContactHook;
import ly.warp.sdk.io.callbacks.ContentHook;
import ly.warp.sdk.io.callbacks.CouponsHook;
import ly.warp.sdk.io.callbacks.CouponsetsHook;
import ly.warp.sdk.io.callbacks.MerchantCategoriesHook;
import ly.warp.sdk.io.callbacks.MerchantsHook;
import ly.warp.sdk.io.callbacks.NewCampaignsHook;
import ly.warp.sdk.io.callbacks.PointsHook;
import ly.warp.sdk.io.callbacks.ProductsHook;
import ly.warp.sdk.io.callbacks.TagsCategoriesHook;
import ly.warp.sdk.io.callbacks.TagsHook;
import ly.warp.sdk.io.callbacks.TransactionsHook;
import ly.warp.sdk.io.models.AddressList;
import ly.warp.sdk.io.models.Card;
import ly.warp.sdk.io.models.CardList;
import ly.warp.sdk.io.models.Consumer;
import ly.warp.sdk.io.models.ContentList;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.io.models.CouponsetsList;
import ly.warp.sdk.io.models.MerchantCategoriesList;
import ly.warp.sdk.io.models.MerchantList;
import ly.warp.sdk.io.models.NewCampaignList;
import ly.warp.sdk.io.models.PointsList;
import ly.warp.sdk.io.models.ProductList;
import ly.warp.sdk.io.models.TagsCategoriesList;
import ly.warp.sdk.io.models.TagsList;
import ly.warp.sdk.io.models.TransactionsList;
import ly.warp.sdk.io.request.WarplyAddAddressRequest;
import ly.warp.sdk.io.request.WarplyAddCardRequest;
import ly.warp.sdk.io.request.WarplyAuthorizeRequest;
import ly.warp.sdk.io.request.WarplyChangePasswordRequest;
import ly.warp.sdk.io.request.WarplyConsumerRequest;
import ly.warp.sdk.io.request.WarplyContactRequest;
import ly.warp.sdk.io.request.WarplyContentRequest;
import ly.warp.sdk.io.request.WarplyDeleteAddressRequest;
import ly.warp.sdk.io.request.WarplyDeleteCardRequest;
import ly.warp.sdk.io.request.WarplyEditAddressRequest;
import ly.warp.sdk.io.request.WarplyEditConsumerRequest;
import ly.warp.sdk.io.request.WarplyForgotPasswordRequest;
import ly.warp.sdk.io.request.WarplyGetAddressRequest;
import ly.warp.sdk.io.request.WarplyGetCampaignsRequest;
import ly.warp.sdk.io.request.WarplyGetCardsRequest;
import ly.warp.sdk.io.request.WarplyGetCouponsetsRequest;
import ly.warp.sdk.io.request.WarplyLoginRequest;
import ly.warp.sdk.io.request.WarplyMerchantCategoriesRequest;
import ly.warp.sdk.io.request.WarplyMerchantsRequest;
import ly.warp.sdk.io.request.WarplyPointHistoryRequest;
import ly.warp.sdk.io.request.WarplyProductsRequest;
import ly.warp.sdk.io.request.WarplyRedeemCouponRequest;
import ly.warp.sdk.io.request.WarplyRedeemProductRequest;
import ly.warp.sdk.io.request.WarplyRefreshTokenRequest;
import ly.warp.sdk.io.request.WarplyRegisterRequest;
import ly.warp.sdk.io.request.WarplyRequestOTPRequest;
import ly.warp.sdk.io.request.WarplyResetPasswordRequest;
import ly.warp.sdk.io.request.WarplyTagsCategoriesRequest;
import ly.warp.sdk.io.request.WarplyTagsRequest;
import ly.warp.sdk.io.request.WarplyTokenAuthorizeRequest;
import ly.warp.sdk.io.request.WarplyTransactionHistoryRequest;
import ly.warp.sdk.io.request.WarplyUploadConsumerPhotoRequest;
import ly.warp.sdk.io.request.WarplyUserCouponsRequest;
import ly.warp.sdk.io.request.WarplyValidateCouponRequest;
import ly.warp.sdk.io.request.WarplyVerifyOTPRequest;
import ly.warp.sdk.io.request.WarplyVerifyTicketRequest;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields and every method is static and returns void, so results reach the caller only
 * through the receiver passed in, never through a return value. Methods fall into three groups:
 * catalogue reads that delegate to hooks, the login and token chain that writes to WarplyDBHelper,
 * and authenticated calls that share one refresh-and-repeat pattern.
 */
public class WarplyManager {

    /**
     * Request products that are available in this brand`s catalogue in the WARPLY system.
     *
     * @param productsRequest - object containing the request parameters
     * @param receiver        - callback used to dispatch request status.
     */
    public static void getProducts(WarplyProductsRequest productsRequest, final CallbackReceiver<ProductList> receiver) {
        // A null request is replaced by a default one so that toJson and getSignature below always
        // have an object to call. For example getProducts(null, r) posts the JSON of a fresh
        // WarplyProductsRequest and builds the hook with that request's signature.
        if (productsRequest == null)
            productsRequest = new WarplyProductsRequest();

        // The three log lines only trace which microapp is active; they do not change the request
        // or the reply handling.
        WarpUtils.log("************* WARPLY Microapp ********************");
        WarpUtils.log("[WARP Trace] Products Microapp is active");
        WarpUtils.log("**************************************************");

        if (productsRequest == null) {
            productsRequest =
                    new WarplyProductsRequest()
            ;
        }

        // The products key selects the microapp. ProductsHook receives the caller's receiver and
        // the request signature, so reading the reply and choosing between onSuccess and onFailure
        // happen inside the hook, not in this class.
        Warply.postReceiveMicroappData("products", productsRequest.toJson(), new ProductsHook(receiver, productsRequest.getSignature()));
    }

    /**
     * Request Merchants and/or local businesses in the WARPLY system.
     *
     * @param merchantsRequest - object containing the request parameters
     * @param receiver         - callback used to dispatch request status.
     */
    public static void getMerchants(WarplyMerchantsRequest merchantsRequest, final CallbackReceiver<MerchantList> receiver) {
        // Null is replaced by a default WarplyMerchantsRequest; compare getMerchantsMultilingual,
        // whose default also sets the multilingual flag.
        if (merchantsRequest == null)
            merchantsRequest = new WarplyMerchantsRequest();

        WarpUtils.log("************* WARPLY Microapp ********************");
        WarpUtils.log("[WARP Trace] Shops Microapp is active");
        WarpUtils.log("**************************************************");

        if (merchantsRequest == null) {
            merchantsRequest =
                    new WarplyMerchantsRequest()
            ;
        }

        // Posts under the shops key. MerchantsHook gets the signature of the request actually
        // sent, so a defaulted request and a caller's request each carry their own signature into
        // the hook.
        Warply.postReceiveMicroappData("shops", merchantsRequest.toJson(), new MerchantsHook(receiver, merchantsRequest.getSignature()));
    }

    /**
     * Request Content in the WARPLY system.
     *
     * @param contentRequest - object containing the request parameters
     * @param receiver       - callback used to dispatch request status.
     */
    public static void getContent(WarplyContentRequest contentRequest, final CallbackReceiver<ContentList> receiver) {
        // Null falls back to a default WarplyContentRequest before anything is serialized.
        if (contentRequest == null)
            contentRequest = new WarplyContentRequest();

        WarpUtils.log("************* WARPLY Microapp ********************");
        WarpUtils.log("[WARP Trace] Content Microapp is active");
        WarpUtils.log("**************************************************");

        if (contentRequest == null) {
            contentRequest =
                    new WarplyContentRequest()
            ;
        }

        // The content key selects the microapp, and ContentHook turns the reply into a ContentList
        // for the receiver.
        Warply.postReceiveMicroappData("content", contentRequest.toJson(), new ContentHook(receiver, contentRequest.getSignature()));
    }

    /**
     * Request Merchant Categories in the WARPLY system.
     *
     * @param merchantCategoriesRequest - object containing the request parameters
     * @param receiver                  - callback used to dispatch request status.
     */
    public static void getMerchantCategories(WarplyMerchantCategoriesRequest merchantCategoriesRequest, final CallbackReceiver<MerchantCategoriesList> receiver) {
        // Null falls back to a default WarplyMerchantCategoriesRequest.
        if (merchantCategoriesRequest == null)
            merchantCategoriesRequest = new WarplyMerchantCategoriesRequest();

        WarpUtils.log("************* WARPLY Microapp ********************");
        WarpUtils.log("[WARP Trace] ShopCategories Microapp is active");
        WarpUtils.log("**************************************************");

        if (merchantCategoriesRequest == null) {
            merchantCategoriesRequest =
                    new WarplyMerchantCategoriesRequest()
            ;
        }

        // Uses the same shops key as getMerchants; only the request body and the hook differ, and
        // MerchantCategoriesHook is what delivers a MerchantCategoriesList instead of a
        // MerchantList.
        Warply.postReceiveMicroappData("shops", merchantCategoriesRequest.toJson(), new MerchantCategoriesHook(receiver, merchantCategoriesRequest.getSignature()));
    }

    /**
     * Request Tags Categories in the WARPLY system.
     *
     * @param tagsCategoriesRequest - object containing the request parameters
     * @param receiver              - callback used to dispatch request status.
     */
    public static void getTagsCategories(WarplyTagsCategoriesRequest tagsCategoriesRequest, final CallbackReceiver<TagsCategoriesList> receiver) {
        // Null falls back to a default WarplyTagsCategoriesRequest.
        if (tagsCategoriesRequest == null)
            tagsCategoriesRequest = new WarplyTagsCategoriesRequest();

        WarpUtils.log("************* WARPLY Microapp ********************");
        WarpUtils.log("[WARP Trace] TagsCategories Microapp is active");
        WarpUtils.log("**************************************************");

        if (tagsCategoriesRequest == null) {
            tagsCategoriesRequest =
                    new WarplyTagsCategoriesRequest()
            ;
        }

        // Shares the tags key with getTags; the request body and TagsCategoriesHook decide that
        // the receiver gets a TagsCategoriesList.
        Warply.postReceiveMicroappData("tags", tagsCategoriesRequest.toJson(), new TagsCategoriesHook(receiver, tagsCategoriesRequest.getSignature()));
    }

    /**
     * Request Tags in the WARPLY system.
     *
     * @param tagsRequest - object containing the request parameters
     * @param receiver    - callback used to dispatch request status.
     */
    public static void getTags(WarplyTagsRequest tagsRequest, final CallbackReceiver<TagsList> receiver) {
        // Null falls back to a default WarplyTagsRequest.
        if (tagsRequest == null)
            tagsRequest = new WarplyTagsRequest();

        // The trace text here is the same as in getTagsCategories, so the log alone does not tell
        // the two calls apart.
        WarpUtils.log("************* WARPLY Microapp ********************");
        WarpUtils.log("[WARP Trace] TagsCategories Microapp is active");
        WarpUtils.log("**************************************************");

        if (tagsRequest == null) {
            tagsRequest =
                    new WarplyTagsRequest()
            ;
        }

        // Same tags key as getTagsCategories, but TagsHook delivers a TagsList to the receiver.
        Warply.postReceiveMicroappData("tags", tagsRequest.toJson(), new TagsHook(receiver, tagsRequest.getSignature()));
    }

    /**
     * Send the user contact to the brand`s database.
     *
     * @param contactRequest - object containing the request parameters
     * @param receiver       - callback used to dispatch request status.
     */
    public static void sendContact(WarplyContactRequest contactRequest, final CallbackReceiver<JSONObject> receiver) {
        // Null falls back to a default WarplyContactRequest, so an empty contact can still be
        // posted.
        if (contactRequest == null)
            contactRequest = new WarplyContactRequest();

        WarpUtils.log("************* WARPLY Microapp ********************");
        WarpUtils.log("[WARP Trace] Contact Microapp is active");
        WarpUtils.log("**************************************************");

        if (contactRequest == null) {
            contactRequest =
                    new WarplyContactRequest()
            ;
        }

        // Posts under the contact key; ContactHook hands the receiver a JSONObject rather than a
        // model list.
        Warply.postReceiveMicroappData("contact", contactRequest.toJson(), new ContactHook(receiver, contactRequest.getSignature()));
    }

    /**
     * Logs a user in to his WARPLY account, then authorizes and stores the received tokens.
     *
     * @param loginRequest - object containing the request parameters
     * @param receiver     - callback used to dispatch request status.
     */
    public static void login(final WarplyLoginRequest loginRequest, final CallbackReceiver<JSONObject> receiver) {
        // Unlike the catalogue calls there is no null default: loginRequest must be non-null
        // because toJson is called on it directly, here and again inside the success path.
        WarpUtils.log("************* WARPLY Login Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY Login Request is active");
        WarpUtils.log("**************************************************");

        // Sent with the false flag, the same value register, verifyTicket and the password and OTP
        // calls use. A transport failure goes straight to the caller with no token refresh, since
        // no refresh handler is attached.
        Warply.postReceiveMicroappData(false, "login", loginRequest.toJson(), new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                // A reply without a status key reads as RESULT_CODE_ERROR. For example a reply
                // holding only a message field fails, and onFailure receives RESULT_CODE_ERROR; a
                // reply with some other status passes that status on as the error code.
                int status = response.optInt("status", WarpConstants.RESULT_CODE_ERROR);
                if (status == WarpConstants.RESULT_CODE_SUCCESS) {
                    // Client id and secret are stored before authorize runs, and a missing key is
                    // saved as an empty string. The stored pair is not removed if the later
                    // authorize or token step fails.
                    WarplyDBHelper.getInstance(Warply.getWarplyContext()).saveClientAccess(response.optString("client_id", ""), response.optString("client_secret", ""));
                    // The login JSON is passed as initial data and this reply as authorize data;
                    // the same reply object also goes in as receivedData, which authorize extends
                    // with the code before the token step. isRegister false is set on the request
                    // and passed to authorize as well.
                    authorize(new WarplyAuthorizeRequest().setInitialData(loginRequest.toJson()).setAuthorizeData(response).setIsRegister(false), response, false, receiver);
                } else {
                    // A non-success status ends the chain here, so nothing beyond this point runs
                    // and no tokens are stored.
                    receiver.onFailure(status);
                }
            }

            @Override
            public void onFailure(int error) {
                receiver.onFailure(error);
            }
        });
    }

    /**
     * Second step of the login chain: posts to web_authorize and, when the reply carries a code,
     * feeds it into tokenAuthorize. The caller's original receiver is handed through unchanged, so
     * only the final token step or a failure along the way reaches it.
     */
    private static void authorize(WarplyAuthorizeRequest authorizeRequest, final JSONObject receivedData, final boolean isRegister, final CallbackReceiver<JSONObject> receiver) {
        WarpUtils.log("************* WARPLY Authorize Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY Authorize Request is active");
        WarpUtils.log("**************************************************");

        Warply.postReceiveMicroappData(false, "web_authorize", authorizeRequest.toJson(), new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                // Success is judged by the presence of a code key, not by a status field; a reply
                // lacking it ends the chain with RESULT_CODE_ERROR even when the transport call
                // succeeded.
                if (response.has("code")) {
                    try {
                        // Writes the code into receivedData in place, so the login or register
                        // reply object itself gains a code key. If putOpt throws, the error is
                        // only printed and tokenAuthorize still runs with receivedData lacking the
                        // code.
                        receivedData.putOpt("code", response.optString("code"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // isRegister comes from the caller, false from login and true from register,
                    // and is copied onto the token request together with the extended reply.
                    tokenAuthorize(new WarplyTokenAuthorizeRequest().setAuthorizeData(receivedData).setIsRegister(isRegister), receiver);
                } else {
                    receiver.onFailure(WarpConstants.RESULT_CODE_ERROR);
                }
            }

            @Override
            public void onFailure(int error) {
                // Errors from web_authorize pass through unchanged; client credentials saved by
                // the first step stay stored.
                receiver.onFailure(error);
            }
        });
    }

    /**
     * Final step of the chain: posts to the token endpoint and treats any reply containing
     * token_type as success. On success the tokens are saved and the receiver gets a new object
     * with only status and message, so the raw token reply is not passed to the caller.
     */
    private static void tokenAuthorize(WarplyTokenAuthorizeRequest tokenAuthorizeRequest, final CallbackReceiver<JSONObject> receiver) {
        WarpUtils.log("************* WARPLY Token Authorize Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY Token Authorize Request is active");
        WarpUtils.log("**************************************************");

        Warply.postReceiveMicroappData(false, "token", tokenAuthorizeRequest.toJson(), new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.has("token_type")) {
                    // Tokens are stored before the receiver is told, so code running in onSuccess
                    // can already read them through WarplyDBHelper. A missing access_token or
                    // refresh_token is saved as an empty string.
                    WarplyDBHelper.getInstance(Warply.getWarplyContext()).saveAuthAccess(response.optString("access_token", ""), response.optString("refresh_token", ""));
                    JSONObject resp = new JSONObject();
                    try {
                        resp.putOpt("status", WarpConstants.RESULT_CODE_SUCCESS);
                        resp.putOpt("message", "Success");
                        receiver.onSuccess(resp);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        receiver.onFailure(WarpConstants.RESULT_CODE_ERROR);
                    }
                } else {
                    // A reply without token_type fails with RESULT_CODE_ERROR, even if it carries
                    // a status field of its own.
                    receiver.onFailure(WarpConstants.RESULT_CODE_ERROR);
                }
            }

            @Override
            public void onFailure(int error) {
                receiver.onFailure(error);
            }
        });
    }

    /**
     * Shared by every retrying call: posts a fresh WarplyRefreshTokenRequest to the same token
     * endpoint tokenAuthorize uses and reads the reply the same way. Callers check the status of
     * the object this method builds to decide whether to repeat their own request.
     */
    private static void refreshToken(WarplyRefreshTokenRequest refreshTokenRequest, final CallbackReceiver<JSONObject> receiver) {
        WarpUtils.log("************* WARPLY Refresh Authorize Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY Refresh Authorize Request is active");
        WarpUtils.log("**************************************************");

        Warply.postReceiveMicroappData(false, "token", refreshTokenRequest.toJson(), new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.has("token_type")) {
                    // Overwrites both stored tokens with the new pair; if the reply omits
                    // refresh_token, an empty string replaces the previous one.
                    WarplyDBHelper.getInstance(Warply.getWarplyContext()).saveAuthAccess(response.optString("access_token", ""), response.optString("refresh_token", ""));
                    JSONObject resp = new JSONObject();
                    try {
                        resp.putOpt("status", WarpConstants.RESULT_CODE_SUCCESS);
                        resp.putOpt("message", "Success");
                        receiver.onSuccess(resp);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        receiver.onFailure(WarpConstants.RESULT_CODE_ERROR);
                    }
                } else {
                    // A reply without token_type leaves the stored tokens as they were and reports
                    // RESULT_CODE_ERROR, so the calling method does not repeat itself.
                    receiver.onFailure(WarpConstants.RESULT_CODE_ERROR);
                }
            }

            @Override
            public void onFailure(int error) {
                // An unauthorized answer to the refresh itself clears both the stored tokens and
                // the client credentials before the error is forwarded. In this class only login,
                // register with autologin and verifyTicket save client data again, and only
                // tokenAuthorize, refreshToken and verifyTicket save tokens.
                if (error == WarpConstants.RESULT_CODE_UNAUTHORIZED) {
                    WarplyDBHelper.getInstance(Warply.getWarplyContext()).deleteAuth();
                    WarplyDBHelper.getInstance(Warply.getWarplyContext()).deleteClient();
                }
                // Other errors leave everything stored in WarplyDBHelper untouched and are passed
                // on as they are.
                receiver.onFailure(error);
            }
        });
    }

    /**
     * Posts to register and, when the request asks for autologin, continues into the same
     * authorize and token chain as login, with isRegister true; without autologin it reports
     * success and stores nothing.
     */
    public static void register(WarplyRegisterRequest registerRequest, final CallbackReceiver<JSONObject> receiver) {
        WarpUtils.log("************* WARPLY Register Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY Register Request is active");
        WarpUtils.log("**************************************************");

        Warply.postReceiveMicroappData(false, "register", registerRequest.toJson(), new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                // As in login, a missing status reads as RESULT_CODE_ERROR and any non-success
                // status becomes the error code given to the receiver.
                int status = response.optInt("status", WarpConstants.RESULT_CODE_ERROR);
                if (status == WarpConstants.RESULT_CODE_SUCCESS) {
                    // getAutologin is read from the request object captured by the callback when
                    // the reply arrives, so it sees that object's state at that moment, not at the
                    // time of the call.
                    if (registerRequest.getAutologin()) {
                        WarplyDBHelper.getInstance(Warply.getWarplyContext()).saveClientAccess(response.optString("client_id", ""), response.optString("client_secret", ""));
                        // Mirrors login: the register JSON is the initial data, the reply is both
                        // authorize data and receivedData, and isRegister is true on both the
                        // request and the call.
                        authorize(new WarplyAuthorizeRequest().setInitialData(registerRequest.toJson()).setAuthorizeData(response).setIsRegister(true), response, true, receiver);
                    } else {
                        // Without autologin the server reply is not passed on; the receiver gets a
                        // new object holding only status and message.
                        JSONObject resp = new JSONObject();
                        try {
                            resp.putOpt("status", WarpConstants.RESULT_CODE_SUCCESS);
                            resp.putOpt("message", "Success");
                            receiver.onSuccess(resp);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            receiver.onFailure(WarpConstants.RESULT_CODE_ERROR);
                        }
                    }
                } else {
                    receiver.onFailure(status);
                }
            }

            @Override
            public void onFailure(int error) {
                receiver.onFailure(error);
            }
        });
    }

    /**
     * Fetches the consumer profile from the context endpoint with the true flag and wraps the
     * result object in a Consumer for the receiver.
     */
    public static void getConsumer(final WarplyConsumerRequest consumerRequest, final CallbackReceiver<Consumer> receiver) {
        WarpUtils.log("************* WARPLY Consumer Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY Consumer Request is active");
        WarpUtils.log("**************************************************");

        Warply.postReceiveMicroappData(true, "context", consumerRequest.toJson(), new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                // A reply with a missing or non-success status fails with that status as the error
                // code, before result is looked at.
                int status = response.optInt("status", WarpConstants.RESULT_CODE_ERROR);
                if (status == WarpConstants.RESULT_CODE_SUCCESS) {
                    // A success status with no result, or a result that is not a JSON object,
                    // gives null here and is reported as RESULT_CODE_ERROR rather than building a
                    // Consumer from null.
                    JSONObject resp = response.optJSONObject("result");
                    if (resp == null) {
                        receiver.onFailure(WarpConstants.RESULT_CODE_ERROR);
                    } else {
                        receiver.onSuccess(new Consumer(resp));
                    }
                } else {
                    receiver.onFailure(status);
                }
            }

            @Override
            public void onFailure(int error) {
                // On RESULT_CODE_UNAUTHORIZED, refreshToken runs and, if its built reply has a
                // success status, getConsumer is called again with the same request and receiver.
                // A failed refresh reports its own status or error, so the original unauthorized
                // code is not what the caller sees.
                if (error == WarpConstants.RESULT_CODE_UNAUTHORIZED) {
                    refreshToken(new WarplyRefreshTokenRequest(), new CallbackReceiver<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            int status = response.optInt("status", WarpConstants.RESULT_CODE_ERROR);
                            if (status == WarpConstants.RESULT_CODE_SUCCESS) {
                                // The caller's receiver is passed on unchanged, so the result of
                                // the repeated call is what the caller finally receives.
                                getConsumer(consumerRequest, receiver);
                            } else {
                                receiver.onFailure(status);
                            }
                        }

                        @Override
                        public void onFailure(int error) {
                            receiver.onFailure(error);
                        }
                    });
                } else {
                    // Any error other than unauthorized goes straight to the caller with no
                    // refresh attempt.
                    receiver.onFailure(error);
                }
            }
        });
    }

    /**
     * Purely local: clears the stored tokens and client credentials in WarplyDBHelper and reports
     * success without any network request, calling the receiver before the method returns.
     */
    public static void logout(CallbackReceiver<JSONObject> receiver) {
        WarpUtils.log("************* WARPLY Logout ********************");
        WarpUtils.log("[WARP Trace] WARPLY Logout is active");
        WarpUtils.log("**************************************************");

        // Tokens and client data are removed together, the same pair refreshToken removes when the
        // refresh itself is rejected as unauthorized.
        WarplyDBHelper.getInstance(Warply.getWarplyContext()).deleteAuth();
        WarplyDBHelper.getInstance(Warply.getWarplyContext()).deleteClient();

        // The success object has the same shape, status and message, as the one built after a
        // token exchange, so callers can read both the same way.
        JSONObject response = new JSONObject();
        try {
            response.putOpt("status", WarpConstants.RESULT_CODE_SUCCESS);
            response.putOpt("message", "Success");
            receiver.onSuccess(response);
        } catch (JSONException e) {
            e.printStackTrace();
            receiver.onFailure(WarpConstants.RESULT_CODE_ERROR);
        }
    }

    /**
     * Posts to change_password with the true flag; a success status passes the raw server reply
     * through, and any other status becomes the error code.
     */
    public static void changePassword(final WarplyChangePasswordRequest changePasswordRequest, final CallbackReceiver<JSONObject> receiver) {
        WarpUtils.log("************* WARPLY Change Password Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY Change Password Request is active");
        WarpUtils.log("**************************************************");

        Warply.postReceiveMicroappData(true, "change_password", changePasswordRequest.toJson(), new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                int status = response.optInt("status", WarpConstants.RESULT_CODE_ERROR);
                if (status == WarpConstants.RESULT_CODE_SUCCESS) {
                    receiver.onSuccess(response);
                } else {
                    receiver.onFailure(status);
                }
            }

            @Override
            public void onFailure(int error) {
                // Same refresh-and-repeat handling as getConsumer: an unauthorized failure
                // refreshes the tokens and, on success, sends the identical change request again.
                if (error == WarpConstants.RESULT_CODE_UNAUTHORIZED) {
                    refreshToken(new WarplyRefreshTokenRequest(), new CallbackReceiver<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            int status = response.optInt("status", WarpConstants.RESULT_CODE_ERROR);
                            if (status == WarpConstants.RESULT_CODE_SUCCESS) {
                                changePassword(changePasswordRequest, receiver);
                            } else {
                                receiver.onFailure(status);
                            }
                        }

                        @Override
                        public void onFailure(int error) {
                            receiver.onFailure(error);
                        }
                    });
                } else {
                    receiver.onFailure(error);
                }
            }
        });
    }

    /**
     * Uses the same context endpoint and true flag as getConsumer; only the request body differs,
     * and the raw reply is passed on instead of being wrapped in a model.
     */
    public static void editConsumer(final WarplyEditConsumerRequest editConsumerRequest, final CallbackReceiver<JSONObject> receiver) {
        WarpUtils.log("************* WARPLY Edit Consumer Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY Edit Consumer Request is active");
        WarpUtils.log("**************************************************");

        Warply.postReceiveMicroappData(true, "context", editConsumerRequest.toJson(), new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                int status = response.optInt("status", WarpConstants.RESULT_CODE_ERROR);
                if (status == WarpConstants.RESULT_CODE_SUCCESS) {
                    receiver.onSuccess(response);
                } else {
                    receiver.onFailure(status);
                }
            }

            @Override
            public void onFailure(int error) {
                // Unauthorized failures refresh the tokens and resend the same edit request with
                // the same receiver; other errors are forwarded as they are.
                if (error == WarpConstants.RESULT_CODE_UNAUTHORIZED) {
                    refreshToken(new WarplyRefreshTokenRequest(), new CallbackReceiver<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            int status = response.optInt("status", WarpConstants.RESULT_CODE_ERROR);
                            if (status == WarpConstants.RESULT_CODE_SUCCESS) {
                                editConsumer(editConsumerRequest, receiver);
                            } else {
                                receiver.onFailure(status);
                            }
                        }

                        @Override
                        public void onFailure(int error) {
                            receiver.onFailure(error);
                        }
                    });
                } else {
                    receiver.onFailure(error);
                }
            }
        });
    }

    /**
     * Posts to handle_image with the false flag, yet still answers an unauthorized failure by
     * refreshing the tokens and repeating the upload with the same request.
     */
    public static void uploadConsumerPhoto(final WarplyUploadConsumerPhotoRequest uploadConsumerPhotoRequest, final CallbackReceiver<JSONObject> receiver) {
        WarpUtils.log("************* WARPLY Upload Consumer Photo Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY Upload Consumer Photo Request is active");
        WarpUtils.log("**************************************************");

        Warply.postReceiveMicroappData(false, "handle_image", uploadConsumerPhotoRequest.toJson(), new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                // A missing status fails with RESULT_CODE_ERROR; a success status hands the raw
                // reply to the receiver.
                int status = response.optInt("status", WarpConstants.RESULT_CODE_ERROR);
                if (status == WarpConstants.RESULT_CODE_SUCCESS) {
                    receiver.onSuccess(response);
                } else {
                    receiver.onFailure(status);
                }
            }

            @Override
            public void onFailure(int error) {
                if (error == WarpConstants.RESULT_CODE_UNAUTHORIZED) {
                    refreshToken(new WarplyRefreshTokenRequest(), new CallbackReceiver<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            int status = response.optInt("status", WarpConstants.RESULT_CODE_ERROR);
                            if (status == WarpConstants.RESULT_CODE_SUCCESS) {
                                uploadConsumerPhoto(uploadConsumerPhotoRequest, receiver);
                            } else {
                                receiver.onFailure(status);
                            }
                        }

                        @Override
                        public void onFailure(int error) {
                            receiver.onFailure(error);
                        }
                    });
                } else {
                    receiver.onFailure(error);
                }
            }
        });
    }

    /**
     * Uses the five-argument form, with the cards microapp key ahead of the true flag and the
     * context endpoint; the result object is wrapped in a Card.
     */
    public static void addCard(final WarplyAddCardRequest addCardRequest, final CallbackReceiver<Card> receiver) {
        WarpUtils.log("************* WARPLY Add Card Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY Add Card Request is active");
        WarpUtils.log("**************************************************");

        Warply.postReceiveMicroappData("cards", true, "context", addCardRequest.toJson(), new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                int status = response.optInt("status", WarpConstants.RESULT_CODE_ERROR);
                if (status == WarpConstants.RESULT_CODE_SUCCESS) {
                    // A success status without a JSON object under result fails with
                    // RESULT_CODE_ERROR instead of building a Card from null.
                    JSONObject resp = response.optJSONObject("result");
                    if (resp == null) {
                        receiver.onFailure(WarpConstants.RESULT_CODE_ERROR);
                    } else {
                        receiver.onSuccess(new Card(resp));
                    }
                } else {
                    receiver.onFailure(status);
                }
            }

            @Override
            public void onFailure(int error) {
                // An unauthorized failure triggers refreshToken; on a success status the same add
                // request is posted again with the same receiver.
                if (error == WarpConstants.RESULT_CODE_UNAUTHORIZED) {
                    refreshToken(new WarplyRefreshTokenRequest(), new CallbackReceiver<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            int status = response.optInt("status", WarpConstants.RESULT_CODE_ERROR);
                            if (status == WarpConstants.RESULT_CODE_SUCCESS) {
                                addCard(addCardRequest, receiver);
                            } else {
                                receiver.onFailure(status);
                            }
                        }

                        @Override
                        public void onFailure(int error) {
                            receiver.onFailure(error);
                        }
                    });
                } else {
                    receiver.onFailure(error);
                }
            }
        });
    }

    /**
     * Parsing goes through CardsHook, which is given a wrapping receiver: success passes the
     * CardList straight on, while failure first gets the refresh-and-repeat handling before the
     * caller's receiver sees anything.
     */
    public static void getCards(final WarplyGetCardsRequest getCardsRequest, final CallbackReceiver<CardList> receiver) {
        WarpUtils.log("************* WARPLY Get Cards Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY Get Cards Request is active");
        WarpUtils.log("**************************************************");

        // The hook is built with this request's signature, and the repeat after a refresh builds a
        // new hook from the same request, so both attempts carry the same signature.
        Warply.postReceiveMicroappData("cards", true, "context", getCardsRequest.toJson(), new CardsHook(new CallbackReceiver<CardList>() {
            @Override
            public void onSuccess(CardList response) {
                receiver.onSuccess(response);
            }

            @Override
            public void onFailure(int error) {
                if (error == WarpConstants.RESULT_CODE_UNAUTHORIZED) {
                    refreshToken(new WarplyRefreshTokenRequest(), new CallbackReceiver<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            int status = response.optInt("status", WarpConstants.RESULT_CODE_ERROR);
                            if (status == WarpConstants.RESULT_CODE_SUCCESS) {
                                getCards(getCardsRequest, receiver);
                            } else {
                                receiver.onFailure(status);
                            }
                        }

                        @Override
                        public void onFailure(int error) {
                            receiver.onFailure(error);
                        }
                    });
                } else {
                    receiver.onFailure(error);
                }
            }
        }, getCardsRequest.getSignature()));
    }

    /**
     * Same cards key, flag and context endpoint as addCard, but the raw reply is passed on after
     * the status check instead of being wrapped.
     */
    public static void deleteCard(final WarplyDeleteCardRequest deleteCardRequest, final CallbackReceiver<JSONObject> receiver) {
        WarpUtils.log("************* WARPLY Delete Card Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY Delete Card Request is active");
        WarpUtils.log("**************************************************");

        Warply.postReceiveMicroappData("cards", true, "context", deleteCardRequest.toJson(), new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                int status = response.optInt("status", WarpConstants.RESULT_CODE_ERROR);
                if (status == WarpConstants.RESULT_CODE_SUCCESS) {
                    receiver.onSuccess(response);
                } else {
                    receiver.onFailure(status);
                }
            }

            @Override
            public void onFailure(int error) {
                // Unauthorized failures refresh the tokens and resend the same delete request;
                // other errors reach the receiver directly.
                if (error == WarpConstants.RESULT_CODE_UNAUTHORIZED) {
                    refreshToken(new WarplyRefreshTokenRequest(), new CallbackReceiver<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            int status = response.optInt("status", WarpConstants.RESULT_CODE_ERROR);
                            if (status == WarpConstants.RESULT_CODE_SUCCESS) {
                                deleteCard(deleteCardRequest, receiver);
                            } else {
                                receiver.onFailure(status);
                            }
                        }

                        @Override
                        public void onFailure(int error) {
                            receiver.onFailure(error);
                        }
                    });
                } else {
                    receiver.onFailure(error);
                }
            }
        });
    }

    /**
     * Exchanges a ticket at the verify endpoint for a full session: client credentials and tokens
     * arrive together in a tokens object and are stored here directly, with no authorize or token
     * step.
     */
    public static void verifyTicket(final WarplyVerifyTicketRequest verifyTicketRequest, final CallbackReceiver<JSONObject> receiver) {
        WarpUtils.log("************* WARPLY Verify Ticket Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY Verify Ticket Request is active");
        WarpUtils.log("**************************************************");

        Warply.postReceiveMicroappData(false, "verify", verifyTicketRequest.toJson(), new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                // This endpoint's outcome is read from the result key, not status. If result is
                // missing or not numeric, RESULT_CODE_ERROR is used, and a non-success value is
                // passed to onFailure as the error code.
                int status = response.optInt("result", WarpConstants.RESULT_CODE_ERROR);
                if (status == WarpConstants.RESULT_CODE_SUCCESS) {
                    JSONObject resp = response.optJSONObject("tokens");
                    if (resp != null) {
                        // Both pairs are saved before the receiver is told; a key missing inside
                        // tokens is saved as an empty string.
                        WarplyDBHelper.getInstance(Warply.getWarplyContext()).saveClientAccess(resp.optString("client_id", ""), resp.optString("client_secret", ""));
                        WarplyDBHelper.getInstance(Warply.getWarplyContext()).saveAuthAccess(resp.optString("access_token", ""), resp.optString("refresh_token", ""));
                        JSONObject responseSuccess = new JSONObject();
                        try {
                            responseSuccess.putOpt("status", WarpConstants.RESULT_CODE_SUCCESS);
                            responseSuccess.putOpt("message", "Success");
                            receiver.onSuccess(responseSuccess);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            receiver.onFailure(WarpConstants.RESULT_CODE_ERROR);
                        }
                    } else {
                        // A success result without a tokens object stores nothing and fails with
                        // RESULT_CODE_ERROR.
                        receiver.onFailure(WarpConstants.RESULT_CODE_ERROR);
                    }
                } else {
                    receiver.onFailure(status);
                }
            }

            @Override
            public void onFailure(int error) {
                // No refresh is attempted here; every transport error reaches the caller
                // unchanged.
                receiver.onFailure(error);
            }
        });
    }

    /**
     * Uses the coupon key with the true flag and the context endpoint; CouponsHook turns the reply
     * into a CouponList before the wrapping receiver sees it.
     */
    public static void getUserCoupons(final WarplyUserCouponsRequest userCouponsRequest, final CallbackReceiver<CouponList> receiver) {
        WarpUtils.log("************* WARPLY User Coupons Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY User Coupons Request is active");
        WarpUtils.log("**************************************************");

        Warply.postReceiveMicroappData("coupon", true, "context", userCouponsRequest.toJson(), new CouponsHook(new CallbackReceiver<CouponList>() {
            @Override
            public void onSuccess(CouponList response) {
                receiver.onSuccess(response);
            }

            @Override
            public void onFailure(int error) {
                // On an unauthorized failure reported by the hook, the tokens are refreshed and
                // the same coupon request is sent again.
                if (error == WarpConstants.RESULT_CODE_UNAUTHORIZED) {
                    refreshToken(new WarplyRefreshTokenRequest(), new CallbackReceiver<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            int status = response.optInt("status", WarpConstants.RESULT_CODE_ERROR);
                            if (status == WarpConstants.RESULT_CODE_SUCCESS) {
                                getUserCoupons(userCouponsRequest, receiver);
                            } else {
                                receiver.onFailure(status);
                            }
                        }

                        @Override
                        public void onFailure(int error) {
                            receiver.onFailure(error);
                        }
                    });
                } else {
                    receiver.onFailure(error);
                }
            }
        }, userCouponsRequest.getSignature()));
    }

    /**
     * Uses the four-argument form with no microapp key; TransactionsHook, built with the request
     * signature, parses the reply into a TransactionsList.
     */
    public static void getTransactionHistory(final WarplyTransactionHistoryRequest transactionHistoryRequest, final CallbackReceiver<TransactionsList> receiver) {
        WarpUtils.log("************* WARPLY Transaction History Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY Transaction History Request is active");
        WarpUtils.log("**************************************************");

        Warply.postReceiveMicroappData(true, "context", transactionHistoryRequest.toJson(), new TransactionsHook(new CallbackReceiver<TransactionsList>() {
            @Override
            public void onSuccess(TransactionsList response) {
                receiver.onSuccess(response);
            }

            @Override
            public void onFailure(int error) {
                // Unauthorized failures refresh the tokens and repeat the history request with the
                // same receiver; other errors pass straight through.
                if (error == WarpConstants.RESULT_CODE_UNAUTHORIZED) {
                    refreshToken(new WarplyRefreshTokenRequest(), new CallbackReceiver<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            int status = response.optInt("status", WarpConstants.RESULT_CODE_ERROR);
                            if (status == WarpConstants.RESULT_CODE_SUCCESS) {
                                getTransactionHistory(transactionHistoryRequest, receiver);
                            } else {
                                receiver.onFailure(status);
                            }
                        }

                        @Override
                        public void onFailure(int error) {
                            receiver.onFailure(error);
                        }
                    });
                } else {
                    receiver.onFailure(error);
                }
            }
        }, transactionHistoryRequest.getSignature()));
    }

    /**
     * Four-argument form again, with PointsHook reading the reply into a PointsList; success is
     * forwarded without further checks.
     */
    public static void getPointHistory(final WarplyPointHistoryRequest pointHistoryRequest, final CallbackReceiver<PointsList> receiver) {
        WarpUtils.log("************* WARPLY Point History Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY Point History Request is active");
        WarpUtils.log("**************************************************");

        Warply.postReceiveMicroappData(true, "context", pointHistoryRequest.toJson(), new PointsHook(new CallbackReceiver<PointsList>() {
            @Override
            public void onSuccess(PointsList response) {
                receiver.onSuccess(response);
            }

            @Override
            public void onFailure(int error) {
                // Same refresh-and-repeat rule as the transaction history: only
                // RESULT_CODE_UNAUTHORIZED starts a refresh.
                if (error == WarpConstants.RESULT_CODE_UNAUTHORIZED) {
                    refreshToken(new WarplyRefreshTokenRequest(), new CallbackReceiver<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            int status = response.optInt("status", WarpConstants.RESULT_CODE_ERROR);
                            if (status == WarpConstants.RESULT_CODE_SUCCESS) {
                                getPointHistory(pointHistoryRequest, receiver);
                            } else {
                                receiver.onFailure(status);
                            }
                        }

                        @Override
                        public void onFailure(int error) {
                            receiver.onFailure(error);
                        }
                    });
                } else {
                    receiver.onFailure(error);
                }
            }
        }, pointHistoryRequest.getSignature()));
    }

    /**
     * Posts the new address to the context endpoint with the true flag; a success status passes
     * the raw reply through.
     */
    public static void addAddress(final WarplyAddAddressRequest addAddressRequest, final CallbackReceiver<JSONObject> receiver) {
        WarpUtils.log("************* WARPLY Add Address Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY Add Address Request is active");
        WarpUtils.log("**************************************************");

        Warply.postReceiveMicroappData(true, "context", addAddressRequest.toJson(), new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                int status = response.optInt("status", WarpConstants.RESULT_CODE_ERROR);
                if (status == WarpConstants.RESULT_CODE_SUCCESS) {
                    receiver.onSuccess(response);
                } else {
                    receiver.onFailure(status);
                }
            }

            @Override
            public void onFailure(int error) {
                // An unauthorized failure refreshes the tokens and, on success, adds the same
                // address again with the same request object.
                if (error == WarpConstants.RESULT_CODE_UNAUTHORIZED) {
                    refreshToken(new WarplyRefreshTokenRequest(), new CallbackReceiver<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            int status = response.optInt("status", WarpConstants.RESULT_CODE_ERROR);
                            if (status == WarpConstants.RESULT_CODE_SUCCESS) {
                                addAddress(addAddressRequest, receiver);
                            } else {
                                receiver.onFailure(status);
                            }
                        }

                        @Override
                        public void onFailure(int error) {
                            receiver.onFailure(error);
                        }
                    });
                } else {
                    receiver.onFailure(error);
                }
            }
        });
    }

    /**
     * AddressHook parses the reply into an AddressList, and the wrapping receiver adds the
     * refresh-and-repeat handling on failure.
     */
    public static void getAddressList(final WarplyGetAddressRequest getAddressRequest, final CallbackReceiver<AddressList> receiver) {
        WarpUtils.log("************* WARPLY Get Address Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY Get Address Request is active");
        WarpUtils.log("**************************************************");

        Warply.postReceiveMicroappData(true, "context", getAddressRequest.toJson(), new AddressHook(new CallbackReceiver<AddressList>() {
            @Override
            public void onSuccess(AddressList response) {
                receiver.onSuccess(response);
            }

            @Override
            public void onFailure(int error) {
                // Unauthorized failures refresh and repeat; the hook for the repeat is built anew
                // from the same request and its signature.
                if (error == WarpConstants.RESULT_CODE_UNAUTHORIZED) {
                    refreshToken(new WarplyRefreshTokenRequest(), new CallbackReceiver<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            int status = response.optInt("status", WarpConstants.RESULT_CODE_ERROR);
                            if (status == WarpConstants.RESULT_CODE_SUCCESS) {
                                getAddressList(getAddressRequest, receiver);
                            } else {
                                receiver.onFailure(status);
                            }
                        }

                        @Override
                        public void onFailure(int error) {
                            receiver.onFailure(error);
                        }
                    });
                } else {
                    receiver.onFailure(error);
                }
            }
        }, getAddressRequest.getSignature()));
    }

    /**
     * Same endpoint and flag as addAddress; only the request body marks this as an edit.
     */
    public static void editAddress(final WarplyEditAddressRequest editAddressRequest, final CallbackReceiver<JSONObject> receiver) {
        WarpUtils.log("************* WARPLY Edit Address Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY Edit Address Request is active");
        WarpUtils.log("**************************************************");

        Warply.postReceiveMicroappData(true, "context", editAddressRequest.toJson(), new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                int status = response.optInt("status", WarpConstants.RESULT_CODE_ERROR);
                if (status == WarpConstants.RESULT_CODE_SUCCESS) {
                    receiver.onSuccess(response);
                } else {
                    receiver.onFailure(status);
                }
            }

            @Override
            public void onFailure(int error) {
                // On unauthorized, refreshToken runs and a success status sends the same edit
                // again with the same receiver.
                if (error == WarpConstants.RESULT_CODE_UNAUTHORIZED) {
                    refreshToken(new WarplyRefreshTokenRequest(), new CallbackReceiver<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            int status = response.optInt("status", WarpConstants.RESULT_CODE_ERROR);
                            if (status == WarpConstants.RESULT_CODE_SUCCESS) {
                                editAddress(editAddressRequest, receiver);
                            } else {
                                receiver.onFailure(status);
                            }
                        }

                        @Override
                        public void onFailure(int error) {
                            receiver.onFailure(error);
                        }
                    });
                } else {
                    receiver.onFailure(error);
                }
            }
        });
    }

    /**
     * Same context endpoint and true flag as the other address calls, with the usual status check
     * on success.
     */
    public static void deleteAddress(final WarplyDeleteAddressRequest deleteAddressRequest, final CallbackReceiver<JSONObject> receiver) {
        WarpUtils.log("************* WARPLY Delete Address Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY Delete Address Request is active");
        WarpUtils.log("**************************************************");

        Warply.postReceiveMicroappData(true, "context", deleteAddressRequest.toJson(), new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                int status = response.optInt("status", WarpConstants.RESULT_CODE_ERROR);
                if (status == WarpConstants.RESULT_CODE_SUCCESS) {
                    receiver.onSuccess(response);
                } else {
                    receiver.onFailure(status);
                }
            }

            @Override
            public void onFailure(int error) {
                // Unauthorized failures refresh the tokens and resend the same delete request;
                // other errors are forwarded directly.
                if (error == WarpConstants.RESULT_CODE_UNAUTHORIZED) {
                    refreshToken(new WarplyRefreshTokenRequest(), new CallbackReceiver<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            int status = response.optInt("status", WarpConstants.RESULT_CODE_ERROR);
                            if (status == WarpConstants.RESULT_CODE_SUCCESS) {
                                deleteAddress(deleteAddressRequest, receiver);
                            } else {
                                receiver.onFailure(status);
                            }
                        }

                        @Override
                        public void onFailure(int error) {
                            receiver.onFailure(error);
                        }
                    });
                } else {
                    receiver.onFailure(error);
                }
            }
        });
    }

    /**
     * Posts under the transactions key. Unlike the address and card calls, a reply that arrives
     * through onSuccess is passed on without reading its status, so the caller must inspect the
     * reply itself.
     */
    public static void redeemProduct(final WarplyRedeemProductRequest redeemProductRequest, final CallbackReceiver<JSONObject> receiver) {
        WarpUtils.log("************* WARPLY Redeem Product Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY Redeem Product Request is active");
        WarpUtils.log("**************************************************");

        Warply.postReceiveMicroappData("transactions", true, "context", redeemProductRequest.toJson(), new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                receiver.onSuccess(response);
            }

            @Override
            public void onFailure(int error) {
                // Unauthorized failures refresh the tokens and repeat the redemption with the same
                // request and receiver.
                if (error == WarpConstants.RESULT_CODE_UNAUTHORIZED) {
                    refreshToken(new WarplyRefreshTokenRequest(), new CallbackReceiver<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            int status = response.optInt("status", WarpConstants.RESULT_CODE_ERROR);
                            if (status == WarpConstants.RESULT_CODE_SUCCESS) {
                                redeemProduct(redeemProductRequest, receiver);
                            } else {
                                receiver.onFailure(status);
                            }
                        }

                        @Override
                        public void onFailure(int error) {
                            receiver.onFailure(error);
                        }
                    });
                } else {
                    receiver.onFailure(error);
                }
            }
        });
    }

    /**
     * Posts to password_reset with the false flag and no refresh handling; a success status passes
     * the raw reply through.
     */
    public static void forgotPassword(final WarplyForgotPasswordRequest forgotPasswordRequest, final CallbackReceiver<JSONObject> receiver) {
        WarpUtils.log("************* WARPLY Forgot Password Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY Forgot Password Request is active");
        WarpUtils.log("**************************************************");

        Warply.postReceiveMicroappData(false, "password_reset", forgotPasswordRequest.toJson(), new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                int status = response.optInt("status", WarpConstants.RESULT_CODE_ERROR);
                if (status == WarpConstants.RESULT_CODE_SUCCESS) {
                    receiver.onSuccess(response);
                } else {
                    receiver.onFailure(status);
                }
            }

            @Override
            public void onFailure(int error) {
                receiver.onFailure(error);
            }
        });
    }

    /**
     * Uses the same password_reset endpoint as forgotPassword; only the request body tells the two
     * calls apart.
     */
    public static void resetPassword(final WarplyResetPasswordRequest resetPasswordRequest, final CallbackReceiver<JSONObject> receiver) {
        WarpUtils.log("************* WARPLY Reset Password Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY Reset Password Request is active");
        WarpUtils.log("**************************************************");

        Warply.postReceiveMicroappData(false, "password_reset", resetPasswordRequest.toJson(), new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                // A missing status reads as RESULT_CODE_ERROR and fails; any other non-success
                // status becomes the error code.
                int status = response.optInt("status", WarpConstants.RESULT_CODE_ERROR);
                if (status == WarpConstants.RESULT_CODE_SUCCESS) {
                    receiver.onSuccess(response);
                } else {
                    receiver.onFailure(status);
                }
            }

            @Override
            public void onFailure(int error) {
                receiver.onFailure(error);
            }
        });
    }

    /**
     * Posts to generate with the false flag; there is no refresh handling, so every transport
     * error reaches the caller unchanged.
     */
    public static void requestOTP(final WarplyRequestOTPRequest requestOTPRequest, final CallbackReceiver<JSONObject> receiver) {
        WarpUtils.log("************* WARPLY Request OTP Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY Request OTP Request is active");
        WarpUtils.log("**************************************************");

        Warply.postReceiveMicroappData(false, "generate", requestOTPRequest.toJson(), new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                int status = response.optInt("status", WarpConstants.RESULT_CODE_ERROR);
                if (status == WarpConstants.RESULT_CODE_SUCCESS) {
                    receiver.onSuccess(response);
                } else {
                    receiver.onFailure(status);
                }
            }

            @Override
            public void onFailure(int error) {
                receiver.onFailure(error);
            }
        });
    }

    /**
     * Posts to validate; unlike verifyTicket, a successful reply is passed on as it is and nothing
     * is stored in WarplyDBHelper.
     */
    public static void verifyOTP(final WarplyVerifyOTPRequest verifyOTPRequest, final CallbackReceiver<JSONObject> receiver) {
        WarpUtils.log("************* WARPLY Verify OTP Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY Verify OTP Request is active");
        WarpUtils.log("**************************************************");

        Warply.postReceiveMicroappData(false, "validate", verifyOTPRequest.toJson(), new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                int status = response.optInt("status", WarpConstants.RESULT_CODE_ERROR);
                if (status == WarpConstants.RESULT_CODE_SUCCESS) {
                    receiver.onSuccess(response);
                } else {
                    receiver.onFailure(status);
                }
            }

            @Override
            public void onFailure(int error) {
                receiver.onFailure(error);
            }
        });
    }

    /**
     * Request Merchants and/or local businesses in the WARPLY system, with multilingual data.
     *
     * @param merchantsMultilingualRequest - object containing the request parameters
     * @param receiver                     - callback used to dispatch request status.
     */
    public static void getMerchantsMultilingual(WarplyMerchantsRequest merchantsMultilingualRequest, final CallbackReceiver<MerchantList> receiver) {
        // The default request, used only when none is given, has setIsMultilingual(true); a
        // request passed in is sent exactly as given, so the caller must set that flag on it.
        if (merchantsMultilingualRequest == null)
            merchantsMultilingualRequest = new WarplyMerchantsRequest().setIsMultilingual(true);

        WarpUtils.log("************* WARPLY Microapp ********************");
        WarpUtils.log("[WARP Trace] Shops Microapp is active");
        WarpUtils.log("**************************************************");

        if (merchantsMultilingualRequest == null) {
            merchantsMultilingualRequest =
                    new WarplyMerchantsRequest().setIsMultilingual(true)
            ;
        }

        // Same shops key and MerchantsHook as getMerchants, so both calls deliver a MerchantList.
        Warply.postReceiveMicroappData("shops", merchantsMultilingualRequest.toJson(), new MerchantsHook(receiver, merchantsMultilingualRequest.getSignature()));
    }

    /**
     * Request Couponsets in the WARPLY system.
     *
     * @param couponsetsRequest - object containing the request parameters
     * @param receiver          - callback used to dispatch request status.
     */
    public static void getCouponsets(WarplyGetCouponsetsRequest couponsetsRequest, final CallbackReceiver<CouponsetsList> receiver) {
        // There is no null default here: couponsetsRequest must be non-null because toJson and
        // getSignature are called on it directly.
        WarpUtils.log("************* WARPLY Get Couponsets Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY Get Couponsets Request is active");
        WarpUtils.log("**************************************************");

        // The three-argument form has no flag, and CouponsetsHook gets a receiver that forwards
        // both outcomes unchanged, with no token refresh.
        Warply.postReceiveMicroappData("coupon", couponsetsRequest.toJson(), new CouponsetsHook(new CallbackReceiver<CouponsetsList>() {
            @Override
            public void onSuccess(CouponsetsList response) {
                receiver.onSuccess(response);
            }

            @Override
            public void onFailure(int error) {
                receiver.onFailure(error);
            }
        }, couponsetsRequest.getSignature()));
    }

    /**
     * Same coupon key as getUserCoupons, with the true flag and the context endpoint; replies
     * arriving through onSuccess are passed on without a status check.
     */
    public static void redeemCoupon(WarplyRedeemCouponRequest redeemCouponRequest, final CallbackReceiver<JSONObject> receiver) {
        WarpUtils.log("************* WARPLY Redeem Coupon Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY Redeem Coupon Request is active");
        WarpUtils.log("**************************************************");

        Warply.postReceiveMicroappData("coupon", true, "context", redeemCouponRequest.toJson(), new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                receiver.onSuccess(response);
            }

            @Override
            public void onFailure(int error) {
                // Unauthorized failures refresh the tokens and redeem again with the same request;
                // a failed refresh reports its own error.
                if (error == WarpConstants.RESULT_CODE_UNAUTHORIZED) {
                    refreshToken(new WarplyRefreshTokenRequest(), new CallbackReceiver<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            int status = response.optInt("status", WarpConstants.RESULT_CODE_ERROR);
                            if (status == WarpConstants.RESULT_CODE_SUCCESS) {
                                redeemCoupon(redeemCouponRequest, receiver);
                            } else {
                                receiver.onFailure(status);
                            }
                        }

                        @Override
                        public void onFailure(int error) {
                            receiver.onFailure(error);
                        }
                    });
                } else {
                    receiver.onFailure(error);
                }
            }
        });
    }

    /**
     * Same key, flag and endpoint as redeemCoupon; only the request body makes this a validation,
     * and successful replies are likewise passed on unchecked.
     */
    public static void validateCoupon(WarplyValidateCouponRequest validateCouponRequest, final CallbackReceiver<JSONObject> receiver) {
        WarpUtils.log("************* WARPLY Validate Coupon Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY Validate Coupon Request is active");
        WarpUtils.log("**************************************************");

        Warply.postReceiveMicroappData("coupon", true, "context", validateCouponRequest.toJson(), new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                receiver.onSuccess(response);
            }

            @Override
            public void onFailure(int error) {
                // Unauthorized failures refresh the tokens and validate again with the same
                // request and receiver.
                if (error == WarpConstants.RESULT_CODE_UNAUTHORIZED) {
                    refreshToken(new WarplyRefreshTokenRequest(), new CallbackReceiver<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            int status = response.optInt("status", WarpConstants.RESULT_CODE_ERROR);
                            if (status == WarpConstants.RESULT_CODE_SUCCESS) {
                                validateCoupon(validateCouponRequest, receiver);
                            } else {
                                receiver.onFailure(status);
                            }
                        }

                        @Override
                        public void onFailure(int error) {
                            receiver.onFailure(error);
                        }
                    });
                } else {
                    receiver.onFailure(error);
                }
            }
        });
    }

    /**
     * Request Campaigns in the WARPLY system.
     *
     * @param campaignRequest - object containing the request parameters
     * @param auth            - whether the request is sent authenticated; only then a 401 triggers a token refresh
     * @param receiver        - callback used to dispatch request status.
     */
    public static void getCampaigns(WarplyGetCampaignsRequest campaignRequest, boolean auth, final CallbackReceiver<NewCampaignList> receiver) {
        WarpUtils.log("************* WARPLY Get Campaigns Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY Get Campaigns Request is active");
        WarpUtils.log("**************************************************");

        // Posts to the campaigns endpoint under the campaigns key, with auth as the flag, and
        // NewCampaignsHook parses the reply into a NewCampaignList.
        Warply.postReceiveMicroappData("campaigns", auth, "campaigns", campaignRequest.toJson(), new NewCampaignsHook(new CallbackReceiver<NewCampaignList>() {

            @Override
            public void onSuccess(NewCampaignList response) {
                receiver.onSuccess(response);
            }

            @Override
            public void onFailure(int error) {
                // A token refresh is tried only when auth is true and the error is
                // RESULT_CODE_UNAUTHORIZED; with auth false every error goes straight to the
                // receiver.
                if (auth) {
                    if (error == WarpConstants.RESULT_CODE_UNAUTHORIZED) {
                        refreshToken(new WarplyRefreshTokenRequest(), new CallbackReceiver<JSONObject>() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                int status = response.optInt("status", WarpConstants.RESULT_CODE_ERROR);
                                if (status == WarpConstants.RESULT_CODE_SUCCESS) {
                                    // Repeats with the same auth value, so the second attempt is
                                    // sent the same way as the first.
                                    getCampaigns(campaignRequest, auth, receiver);
                                } else {
                                    receiver.onFailure(status);
                                }
                            }

                            @Override
                            public void onFailure(int error) {
                                receiver.onFailure(error);
                            }
                        });
                    } else {
                        receiver.onFailure(error);
                    }
                } else {
                    receiver.onFailure(error);
                }
            }
        }, campaignRequest.getSignature()));
    }

    /**
     * Request personalized Campaigns in the WARPLY system.
     *
     * @param campaignRequest - object containing the request parameters
     * @param receiver        - callback used to dispatch request status.
     */
    public static void getCampaignsPersonalized(WarplyGetCampaignsRequest campaignRequest, final CallbackReceiver<NewCampaignList> receiver) {
        WarpUtils.log("************* WARPLY Get Campaigns Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY Get Campaigns Request is active");
        WarpUtils.log("**************************************************");

        // Always sends the true flag and uses the campaignsPersonalized endpoint, still under the
        // campaigns key and parsed by the same NewCampaignsHook as getCampaigns.
        Warply.postReceiveMicroappData("campaigns", true, "campaignsPersonalized", campaignRequest.toJson(), new NewCampaignsHook(new CallbackReceiver<NewCampaignList>() {

            @Override
            public void onSuccess(NewCampaignList response) {
                receiver.onSuccess(response);
            }

            @Override
            public void onFailure(int error) {
                // Since the flag is fixed to true, an unauthorized failure always leads to a
                // refresh and a repeat, with no auth check as in getCampaigns.
                if (error == WarpConstants.RESULT_CODE_UNAUTHORIZED) {
                    refreshToken(new WarplyRefreshTokenRequest(), new CallbackReceiver<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            int status = response.optInt("status", WarpConstants.RESULT_CODE_ERROR);
                            if (status == WarpConstants.RESULT_CODE_SUCCESS) {
                                getCampaignsPersonalized(campaignRequest, receiver);
                            } else {
                                receiver.onFailure(status);
                            }
                        }

                        @Override
                        public void onFailure(int error) {
                            receiver.onFailure(error);
                        }
                    });
                } else {
                    receiver.onFailure(error);
                }
            }
        }, campaignRequest.getSignature()));
    }

    /**
     * Requests the session of a single campaign; the response is ignored.
     *
     * @param sessionId - id of the campaign session
     */
    public static void getSingleCampaign(String sessionId) {
        WarpUtils.log("************* WARPLY Get Event Request ********************");
        WarpUtils.log("[WARP Trace] WARPLY Get Event Request is active");
        WarpUtils.log("**************************************************");
        // Builds the session address from the configured base URL. For example, a sessionId of abc
        // gives the base URL followed by /api/session/abc, and a null sessionId becomes the text
        // null through string concatenation.
        String sessionUrl = WarplyProperty.getBaseUrl(Warply.getWarplyContext()) + "/api/session/" + sessionId;

        // Both callback methods are empty, so neither a result nor a failure reaches the caller,
        // and this method gives no way to learn the outcome. The null arguments on either side of
        // the URL are passed to Warply.INSTANCE.getSingleCampaign as they are.
        Warply.INSTANCE.getSingleCampaign(null, sessionUrl, new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {

            }

            @Override
            public void onFailure(int status) {

            }
        }, null);
    }
}
