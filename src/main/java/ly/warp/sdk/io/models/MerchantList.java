package ly.warp.sdk.io.models;

import org.json.JSONObject;

/**
 * The merchants, one entry per merchant, from json.context.MAPP_SHOPS.result.
 */
public class MerchantList extends MicroappList {
    private static final long serialVersionUID = -188843583823948267L;

    /**
     * Reads the same MAPP_SHOPS key as MerchantCategoriesList; entries come through unchanged.
     */
    public MerchantList(JSONObject json, String signature) {
        super(json, signature, "MAPP_SHOPS");
    }
}
