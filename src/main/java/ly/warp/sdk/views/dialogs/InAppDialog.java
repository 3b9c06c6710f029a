package ly.warp.sdk.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;

import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.views.WarpView;

/**
 * Shows an in-app campaign's page in a dialog.
 */
public class InAppDialog {

    /**
     * @param fullScreen true for a dialog that fills the screen, false for the default dialog size
     * @param themeResId the dialog's theme, 0 for the default dialog theme
     */
    public static void showDefaultInAppDialog(Context context, Campaign campaign, boolean fullScreen, int themeResId) {
        // A themeResId of 0 selects the default dialog theme.
        Dialog dialog = new Dialog(context, themeResId);
        WarpView warpView = new WarpView(context);
        dialog.setContentView(warpView);
        dialog.show();
        // setLayout must come after show(), because showing the dialog sets the window's layout
        // and would override an earlier size.
        if (fullScreen)
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The page starts loading only once the dialog is on screen.
        warpView.loadWarpSessionUUID(campaign.getSessionUUID());
    }
}
