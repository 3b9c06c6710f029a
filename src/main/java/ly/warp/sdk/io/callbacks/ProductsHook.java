package ly.warp.sdk.io.callbacks;

import ly.warp.sdk.io.models.ProductList;

/**
 * Parses a server response into a ProductList that keeps the request's signature.
 */
public class ProductsHook extends ListHook<ProductList> {

    public ProductsHook(CallbackReceiver<ProductList> receiver, String requestSignature) {
        // ProductList::new fits the parser that ListHook expects from subclasses.
        super(receiver, requestSignature, ProductList::new);
    }
}
