package com.base.dialogs;

/**
 * Implemented by the activity that shows ConfirmExitDialogFragment; told when the user confirms.
 */
public interface ConfirmExitDialogFragment$ConfirmExitDialogListener {

    void onConfirmExitDialog(ConfirmExitDialogFragment dialog);
}
