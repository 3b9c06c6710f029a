package ly.warp.sdk.io.request;

/**
 * The body of the "address" microapp that asks for the logged-in user's addresses.
 */
public class WarplyGetAddressRequest extends ContextMicroappRequest {
    private static final String ACTION = "get";
    private static final String MICROAPP_ADDRESS = "address";

    public WarplyGetAddressRequest() {
        // Sent as {"address":{"action":"get"}} with no other fields.
        super(MICROAPP_ADDRESS, ACTION);
    }
}
