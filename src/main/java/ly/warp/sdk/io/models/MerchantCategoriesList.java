package ly.warp.sdk.io.models;

import org.json.JSONObject;

/**
 * The merchant categories, from the "shops" microapp like MerchantList, from json.context.MAPP_SHOPS.result.
 */
public class MerchantCategoriesList extends MicroappList {
    private static final long serialVersionUID = -188843583823948267L;

    /**
     * Reads the same MAPP_SHOPS result as MerchantList; the class alone tells them apart.
     */
    public MerchantCategoriesList(JSONObject json, String signature) {
        super(json, signature, "MAPP_SHOPS");
    }
}
