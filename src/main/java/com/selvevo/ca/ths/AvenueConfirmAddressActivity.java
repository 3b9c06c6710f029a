/*
 * Shows the address confirmation layout; AvenueModule.confirmAddress starts it under request code
 * 102, and it never sets a result.
 */
package com.selvevo.ca.ths;

import android.app.Activity;
import android.os.Bundle;

public class AvenueConfirmAddressActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avenue_confirm_address);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
