package ly.warp.sdk.io.callbacks;

import ly.warp.sdk.io.models.AddressList;

/**
 * Parses a server response into a AddressList that keeps the request's signature.
 */
public class AddressHook extends ListHook<AddressList> {

    public AddressHook(CallbackReceiver<AddressList> receiver, String requestSignature) {
        // AddressList::new matches the parser ListHook takes: answer and signature in, list out.
        super(receiver, requestSignature, AddressList::new);
    }
}
