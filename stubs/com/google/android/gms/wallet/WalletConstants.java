// Stand-in for Google Pay's WalletConstants (play-services-wallet, not served here).
package com.google.android.gms.wallet;

public class WalletConstants {
    public static final int ENVIRONMENT_PRODUCTION = 1;
}
