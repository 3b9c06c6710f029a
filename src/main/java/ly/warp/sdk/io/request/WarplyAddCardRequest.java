/*
 * Builds the body for adding a card: number, holder and expiration go beside the "add_card"
 * action, flat, since MicroappActionRequest does not wrap it under the microapp's name.
 */
package ly.warp.sdk.io.request;

import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body of the "cards" microapp that adds a payment card to the logged-in user's cards.
 */
public class WarplyAddCardRequest extends MicroappActionRequest {
    private static final String ACTION = "add_card";
    private static final String KEY_NUMBER = "number";
    private static final String KEY_HOLDER = "holder";
    private static final String KEY_EXPIRATION = "expiration";

    private String mNumber;
    private String mHolder;
    private String mExpiration;

    public WarplyAddCardRequest() {
        super(WarpConstants.MICROAPP_CARDS, ACTION);
    }

    public WarplyAddCardRequest setNumber(String number) {
        mNumber = number;
        return this;
    }

    public WarplyAddCardRequest setHolder(String holder) {
        mHolder = holder;
        return this;
    }

    public WarplyAddCardRequest setExpiration(String expiration) {
        mExpiration = expiration;
        return this;
    }

    @Override
    protected void putFields(JSONObject json) throws JSONException {
        // putOpt leaves out unset (null) fields; because getSignature hashes this JSON, the card's
        // values change the signature, so set them before taking it.
        json.putOpt(KEY_NUMBER, mNumber);
        json.putOpt(KEY_HOLDER, mHolder);
        json.putOpt(KEY_EXPIRATION, mExpiration);
    }
}
