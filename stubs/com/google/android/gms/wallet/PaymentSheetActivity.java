// Stand-in for Google Pay's payment sheet (play-services-wallet, not served here): it answers with
// the outcome resolveTask gave it, cancelled (unpaid) unless a paid answer was set by a test.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentSheetActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String paid = getIntent().getStringExtra(PaymentData.EXTRA_PAYMENT_DATA);
        if (paid != null) {
            setResult(RESULT_OK, new Intent().putExtra(PaymentData.EXTRA_PAYMENT_DATA, paid));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
