/*
 * Builds and shows AlertDialogs for the activities: a two-button confirm dialog that is returned
 * to the caller, an info dialog with only a Cancel button, and an image-not-saved prompt. The
 * prompt's custom view ties a checkbox to SettingsDialog.showAgainMessage and saves that flag
 * through SettingsDialog.saveBoolean.
 */
package cameraapp.fisheyecamera.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

import cameraapp.fisheyecamera.R;
import cameraapp.fisheyecamera.settings.SettingsDialog;

public class DialogHelper {
    /**
     * Negative and positive buttons are wired to the caller's listeners. The dialog is already
     * showing when it is returned, so the caller can dismiss it later.
     */
    public static AlertDialog showDialog(Activity c, int title, int message, int btnOk, int btnCancel, DialogInterface.OnClickListener onClickOk, DialogInterface.OnClickListener onClickCancel) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(c);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setNegativeButton(btnCancel, onClickCancel);
        alertDialogBuilder.setPositiveButton(btnOk, onClickOk);
        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
        return dialog;
    }

    public static void showInfoDialog(Activity c, int title, int message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(c);

        alertDialogBuilder.setTitle(title);

        alertDialogBuilder.setMessage(message);

        // The empty listener means pressing Cancel only dismisses the dialog.
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialogBuilder.create().show();
    }

    /**
     * The checkbox shows !showAgainMessage. It is read again after laterAction runs, so it follows
     * whatever state that action leaves. Yes runs yesAction; No just dismisses.
     */
    public static void showNotSavedDialog(Activity c, final Runnable laterAction, final Runnable yesAction) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(c);
        alertDialogBuilder.setTitle(R.string.image_not_saved_title);

        // Inflated with no parent; setView below attaches it to the dialog.
        View v = c.getLayoutInflater().inflate(R.layout.dont_show_again, null);
        final CheckBox cb = (CheckBox) v.findViewById(R.id.cb);
        cb.setChecked(!SettingsDialog.showAgainMessage);
        // The laterAction runs first, so the saved flag and the refreshed checkbox both reflect
        // what it leaves in SettingsDialog.showAgainMessage.
        v.findViewById(R.id.dont_ask_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                laterAction.run();
                SettingsDialog.saveBoolean(SettingsDialog.showAgainMessage, "show again message");
                cb.setChecked(!SettingsDialog.showAgainMessage);
            }
        });
        alertDialogBuilder.setView(v);

        alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                yesAction.run();
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialogBuilder.create().show();
    }

}
