package com.base.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.partytonight.R;

/**
 * Asks whether to leave. Confirming calls the host activity's onConfirmExitDialog with this
 * fragment, so the host can tell dialogs apart by their tag; cancelling only dismisses.
 */
public class ConfirmExitDialogFragment extends DialogFragment {

    /**
     * Implemented by the activity that shows ConfirmExitDialogFragment; told when the user confirms.
     */
    public interface ConfirmExitDialogListener {

        void onConfirmExitDialog(ConfirmExitDialogFragment dialog);
    }

    public static ConfirmExitDialogFragment newInstance() {
        return new ConfirmExitDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.confirm_exit_message)
                .setPositiveButton(R.string.confirm_exit_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ConfirmExitDialogListener) getActivity())
                                .onConfirmExitDialog(ConfirmExitDialogFragment.this);
                    }
                })
                .setNegativeButton(R.string.confirm_exit_no, null)
                .create();
    }
}
