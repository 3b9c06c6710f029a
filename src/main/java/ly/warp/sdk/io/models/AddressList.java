/*
 * A MicroappList bound to the MAPP_ADDRESS key; the superclass receives the response, signature
 * and key.
 */
package ly.warp.sdk.io.models;

import org.json.JSONObject;

/**
 * The logged-in user's addresses, from json.context.MAPP_ADDRESS.result.
 */
public class AddressList extends MicroappList {
    private static final long serialVersionUID = -188843583823948267L;

    public AddressList(JSONObject json, String signature) {
        super(json, signature, "MAPP_ADDRESS");
    }
}
