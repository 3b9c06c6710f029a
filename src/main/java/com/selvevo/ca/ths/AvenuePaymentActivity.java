package com.selvevo.ca.ths;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import mumbai.dev.sdkdubai.PaymentOptions;

/**
 * Acts as a relay: it copies its own extras onto a PaymentOptions intent and starts it.
 */
public class AvenuePaymentActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avenue_payment);

        // getExtras() is assumed to be non-null, so the activity must always be started with the
        // extras that AvenueModule.pay() sets.
        Intent intent = new Intent(this, PaymentOptions.class);
        intent.putExtras(getIntent().getExtras());
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
