package ly.warp.sdk.io.models;

import org.json.JSONObject;

/**
 * The logged-in user's points history, from json.context.MAPP_POINTS.result.
 */
public class PointsList extends MicroappList {
    private static final long serialVersionUID = -188843583823948267L;

    /**
     * A missing MAPP_POINTS level yields an empty list, not an error.
     */
    public PointsList(JSONObject json, String signature) {
        super(json, signature, "MAPP_POINTS");
    }
}
