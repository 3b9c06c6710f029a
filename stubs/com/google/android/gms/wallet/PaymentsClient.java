// Stand-in for Google Pay's PaymentsClient (play-services-wallet, not served here), a billing
// service: it answers unpaid (the sheet is cancelled) unless a test's own call set a paid answer.
package com.google.android.gms.wallet;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PaymentsClient {
    private static PaymentData paidForTest;

    PaymentsClient() {
    }

    /** For tests only: the next loadPaymentData answers paid with this payment JSON. */
    public static void answerPaidForTest(String paymentDataJson) {
        paidForTest = PaymentData.fromJson(paymentDataJson);
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        PaymentData paid = paidForTest;
        paidForTest = null;
        return paid != null ? Tasks.forResult(paid) : Tasks.forCanceled();
    }
}
