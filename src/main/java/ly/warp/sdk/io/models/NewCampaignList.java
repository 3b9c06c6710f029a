package ly.warp.sdk.io.models;

import org.json.JSONObject;

/**
 * The campaigns, public and personalized alike, from json.context.MAPP_CAMPAIGNS.result.
 */
public class NewCampaignList extends MicroappList {
    private static final long serialVersionUID = -188843583823948267L;

    /**
     * Public and personalized campaigns share the MAPP_CAMPAIGNS key; nothing here separates them.
     */
    public NewCampaignList(JSONObject json, String signature) {
        super(json, signature, "MAPP_CAMPAIGNS");
    }
}
