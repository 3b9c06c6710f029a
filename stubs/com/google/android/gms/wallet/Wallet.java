// Stand-in for Google Pay's Wallet entry point (play-services-wallet, not served here).
package com.google.android.gms.wallet;

import android.content.Context;

/**
 * setEnvironment is ignored here, unlike Google Pay, where it selects the environment; each
 * getPaymentsClient call returns a new PaymentsClient.
 */
public final class Wallet {
    public static PaymentsClient getPaymentsClient(Context context, WalletOptions options) {
        return new PaymentsClient();
    }

    public static final class WalletOptions {
        public static class Builder {
            public Builder setEnvironment(int environment) {
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions();
            }
        }
    }
}
