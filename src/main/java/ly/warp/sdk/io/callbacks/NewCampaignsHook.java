package ly.warp.sdk.io.callbacks;

import ly.warp.sdk.io.models.NewCampaignList;

/**
 * Parses a server response into a NewCampaignList that keeps the request's signature.
 */
public class NewCampaignsHook extends ListHook<NewCampaignList> {

    public NewCampaignsHook(CallbackReceiver<NewCampaignList> receiver, String requestSignature) {
        // NewCampaignList::new fits the parser that ListHook expects from subclasses.
        super(receiver, requestSignature, NewCampaignList::new);
    }
}
