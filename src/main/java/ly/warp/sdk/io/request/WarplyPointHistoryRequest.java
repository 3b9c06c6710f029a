package ly.warp.sdk.io.request;

/**
 * The body that asks the "points" microapp for the logged-in user's points history.
 */
public class WarplyPointHistoryRequest extends ContextMicroappRequest {
    private static final String ACTION = "history";
    private static final String MICROAPP_POINTS = "points";

    public WarplyPointHistoryRequest() {
        // Same action name as the transactions history. The microapp tells them apart.
        super(MICROAPP_POINTS, ACTION);
    }
}
