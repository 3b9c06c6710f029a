package com.selvevo.ca.ths;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import mumbai.dev.sdkdubai.PaymentOptions;

/**
 * Acts as a relay: it copies its own extras onto a PaymentOptions intent, starts it for a result
 * and hands that result back to whoever started the relay.
 */
public class AvenuePaymentActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avenue_payment);
        // Recreated (after a rotation, say), the relay waits for the PaymentOptions it started.
        if (savedInstanceState != null) return;

        // getExtras() is assumed to be non-null, so the activity must always be started with the
        // extras that AvenueModule.pay() sets.
        Intent intent = new Intent(this, PaymentOptions.class);
        intent.putExtras(getIntent().getExtras());
        startActivityForResult(intent, AvenueModule.REQ_PAYMENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode, data);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
