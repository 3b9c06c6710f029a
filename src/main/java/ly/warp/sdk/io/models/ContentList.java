/*
 * Binds MicroappList's parsing to the MAPP_CONTENT key, so entries stay JSONObjects in server
 * order.
 */
package ly.warp.sdk.io.models;

import org.json.JSONObject;

/**
 * The content items, from json.context.MAPP_CONTENT.result.
 */
public class ContentList extends MicroappList {
    private static final long serialVersionUID = -188843583823948267L;

    public ContentList(JSONObject json, String signature) {
        super(json, signature, "MAPP_CONTENT");
    }
}
