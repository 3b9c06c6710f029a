/*
 * A MicroappList bound to the MAPP_CARDS key; the superclass takes the response and signature.
 */
package ly.warp.sdk.io.models;

import org.json.JSONObject;

/**
 * The logged-in user's cards, from json.context.MAPP_CARDS.result.
 */
public class CardList extends MicroappList {
    private static final long serialVersionUID = -188843583823948267L;

    public CardList(JSONObject json, String signature) {
        super(json, signature, "MAPP_CARDS");
    }
}
