/*
 * Static helpers that treat titles and messages as translation keys, resolve them through
 * ThrMachineInfo, and open the matching dialog type. Each helper returns the Dialog so that
 * ThrCustomDialog can store it and dismiss it later. The start and init prompts both go through
 * showConfirmDialog with fixed key pairs, and the init wait prompt goes through showWaitDialog.
 */
package com.caltevex.velrabex.handler.thirdpary;

import android.app.Dialog;
import android.content.Context;

import java.util.List;

public class ThrDialogs {
    public static Dialog showStartDialog(Context context,
                                         Runnable onConfirm) {
        return showConfirmDialog(context, ThrMachineInfo.T_CONFIRM_START_TRANSACTION_TITLE, ThrMachineInfo.T_CONFIRM_START_TRANSACTION, onConfirm);
    }


    public static Dialog showRvmInitDialog(Context context,Runnable onConfirm) {
       return showConfirmDialog(context, ThrMachineInfo.T_RVM_INIT_DIALOG_TITLE, ThrMachineInfo.T_RVM_INIT_DIALOG_MSG, onConfirm);
    }

    /**
     * This method takes no dialog argument; the value goes straight to the static
     * UseSealDialog.updateSealInput.
     */
    public static void updateSealDialogValue(String content) {
        UseSealDialog.updateSealInput(content);
    }

    public static Dialog showRvmInitWaitDialog(Context context) {
        return showWaitDialog(context, ThrMachineInfo.T_RVM_INIT_DIALOG_TITLE, ThrMachineInfo.T_RVM_INIT_DIALOG_WAIT_MSG);
    }

    /**
     * The title and message are translation keys, not display text; callers pass keys such as the
     * ThrMachineInfo constants.
     */
    public static Dialog showWaitDialog(Context context,
                                        String title,
                                        String message) {
        return WaitDialog.show(context, ThrMachineInfo.getTranslation(title), ThrMachineInfo.getTranslation(message));
    }

    public static Dialog showInfoDialog(Context context,
                                        String title,
                                        String message) {
        return InfoDialog.show(context, ThrMachineInfo.getTranslation(title), ThrMachineInfo.getTranslation(message));
    }


    public static Dialog showConfirmDialog(Context context,
                                           String title,
                                           String message,
                                           Runnable onConfirm) {
     return ConfirmDialog.show(context, ThrMachineInfo.getTranslation(title), ThrMachineInfo.getTranslation(message), onConfirm);
    }

    public static Dialog showSealDialog(Context context,
                                        UseSealDialog.OnSealConfirmListener onSealConfirmListener) {
        // The seal title and message keys are written here as literal strings rather than taken
        // from ThrMachineInfo constants.
        return UseSealDialog.show(context, ThrMachineInfo.getTranslation("SEAL_DIALOG_TITLE"),
                ThrMachineInfo.getTranslation("SEAL_DIALOG_MSG"), onSealConfirmListener);
    }

    public static Dialog showPrintoutDialog(Context context,
                                            List<String> printableData,
                                            PrintoutDialog.PrintRequest printRequest,
                                            PrintoutDialog.PrinterState printerState,
                                            PrintoutDialog.OnPrintDecision decisionListener) {
     // This helper falls back to the fixed title "Printout" when the key has no translation, while
     // the other helpers always call getTranslation. The printable lines are passed on
     // untranslated.
     String printoutTitle = ThrMachineInfo.hasTranslation(ThrMachineInfo.T_PRINTOUT_DIALOG_TITLE)
             ? ThrMachineInfo.getTranslation(ThrMachineInfo.T_PRINTOUT_DIALOG_TITLE)
             : "Printout";
     return PrintoutDialog.show(context, printoutTitle, printableData, printRequest, printerState, decisionListener);
    }

}
