package ly.warp.sdk.io.request;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The body of the "cards" microapp that asks for the logged-in user's cards.
 */
public class WarplyGetCardsRequest extends MicroappActionRequest {

    public WarplyGetCardsRequest() {
        // The body is only {"action":"get_cards"} and is not nested.
        super(WarpConstants.MICROAPP_CARDS, "get_cards");
    }
}
