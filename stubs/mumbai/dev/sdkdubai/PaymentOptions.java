// Stand-in for the card gateway SDK's payment screen (mumbai.dev.sdkdubai, not served here), a
// billing service: it shows the order it was handed and answers unpaid.
package mumbai.dev.sdkdubai;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class PaymentOptions extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MerchantDetails merchant = (MerchantDetails) getIntent().getSerializableExtra("merchant");
        TextView order = new TextView(this);
        order.setText(merchant.describe());
        setContentView(order);
        // This stub always answers cancelled at once, whereas the gateway's real payment screen
        // can return a completed payment.
        setResult(RESULT_CANCELED);
    }
}
