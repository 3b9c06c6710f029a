// Stand-in for Google Pay's AutoResolveHelper (play-services-wallet, not served here).
// resolveTask opens PaymentSheetActivity for a result under the caller's request code, as the real
// sheet does; the outcome comes back through the activity result.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public class AutoResolveHelper {
    public static final int RESULT_ERROR = 1;
    private static final String EXTRA_STATUS = "com.google.android.gms.common.api.AutoResolveHelper.status";

    public static <TResult> void resolveTask(Task<TResult> task, Activity activity, int requestCode) {
        Intent sheet = new Intent(activity, PaymentSheetActivity.class);
        if (task.isSuccessful()) {
            sheet.putExtra(PaymentData.EXTRA_PAYMENT_DATA, ((PaymentData) task.getResult()).toJson());
        }
        activity.startActivityForResult(sheet, requestCode);
    }

    /** How the sheet reports an error (RESULT_ERROR) with its status. */
    public static void putStatusIntoIntent(Intent data, Status status) {
        data.putExtra(EXTRA_STATUS, status);
    }

    public static Status getStatusFromIntent(Intent data) {
        return data == null ? null : (Status) data.getParcelableExtra(EXTRA_STATUS);
    }
}
