/*
 * Keeps the kiosk's open dialogs and the last known screen context in one shared instance, and
 * opens them through ThrDialogs. Methods that take no context read it from the weak reference set
 * by setViewContext or setLastContextRef, and they return or decline once that context has been
 * collected. The start and seal prompts are not reopened while one is showing, and their callbacks
 * clear the stored field so the next request opens a fresh one. Wait and printout work is posted
 * to the UI thread, where the waitDialogWanted flag lets a hide request cancel a show that is
 * still queued.
 */
package com.caltevex.velrabex.handler.thirdpary;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.serenegiant.utils.UIThreadHelper;

import java.lang.ref.WeakReference;
import java.util.List;

public class ThrCustomDialog {
    private Dialog initDialog;
    private Dialog waitDialog;
    private Dialog startDialog = null;
    private Dialog sealDialog = null;
    private Dialog printoutDialog = null;

    /**
     * Held weakly so this long-lived instance does not keep a screen's context alive; once that
     * context is collected, the info, wait and printout methods return early.
     */
    private WeakReference<Context> lastContextRef;
    private TextView waitMessage;
    /**
     * Volatile because the calling thread writes it and the task posted to the UI thread reads it.
     */
    private volatile boolean waitDialogWanted;

    public void setInitDialog(Dialog initDialog) {
        this.initDialog = initDialog;
    }

    public void setLastContextRef(WeakReference<Context> lastContextRef) {
        this.lastContextRef = lastContextRef;
    }

    public void setPrintoutDialog(Dialog printoutDialog) {
        this.printoutDialog = printoutDialog;
    }

    public void setSealDialog(Dialog sealDialog) {
        this.sealDialog = sealDialog;
    }

    public void setStartDialog(Dialog startDialog) {
        this.startDialog = startDialog;
    }

    public void setWaitDialog(Dialog waitDialog) {
        this.waitDialog = waitDialog;
    }

    public void setWaitMessage(TextView waitMessage) {
        this.waitMessage = waitMessage;
    }

    public WeakReference<Context> getLastContextRef() {
        return lastContextRef;
    }

    public TextView getWaitMessage() {
        return waitMessage;
    }

    public void setViewContext(View motionInfoView) {
        Context context = motionInfoView.getContext();
        this.lastContextRef = new WeakReference<>(context);
    }


    // ===== Init =====
    public Dialog getInitDialog() {
        return initDialog;
    }

    public void showRvmInitDialog(Context context,Runnable onConfirm) {
        this.initDialog = ThrDialogs.showRvmInitDialog(context,onConfirm);
    }

    public Dialog getWaitDialog() {
        return waitDialog;
    }

    /**
     * The confirm prompt is dismissed first, so the wait dialog replaces it instead of opening on
     * top of it.
     */
    public void showRvmInitWaitDialog(Context context) {
        if (initDialog != null && initDialog.isShowing()) {
            initDialog.dismiss();
        }
        waitDialog = ThrDialogs.showRvmInitWaitDialog(context);
    }

    public void changeWaitMessage(String message) {

    }

    public void showInfoDialog(String title, String msg) {
        Context context = (lastContextRef != null) ? lastContextRef.get() : null;
        if (context == null) {
            return;
        }

        // An open wait dialog is closed and forgotten before the info dialog is posted, so only
        // the info message stays on screen.
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
            waitDialog = null;
        }

        UIThreadHelper.runOnUiThread(()->{
            ThrDialogs.showInfoDialog(context, title, msg);
        });
    }

    public void showWaitDialog(String title, String msg) {
        Context context = (lastContextRef != null) ? lastContextRef.get() : null;
        if (context == null) {
            return;
        }
        waitDialogWanted = true;
        UIThreadHelper.runOnUiThread(()->{
            // waitDialog is set only once the posted task runs; a hideWaitDialog call made
            // before then clears waitDialogWanted, so the dialog is not shown at all.
            if (!waitDialogWanted) {
                return;
            }
            waitDialog = WaitDialog.show(context, ThrMachineInfo.getTranslation(title),
                    ThrMachineInfo.getTranslation(msg));
        });

    }

    public void hideWaitDialog() {
        // Cleared before posting, so a show task still queued sees false and returns, while the
        // posted dismiss closes a dialog that is already open.
        waitDialogWanted = false;
        UIThreadHelper.runOnUiThread(()->{
            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
                waitDialog = null;
            }
        });
    }

    public Dialog getStartDialog() {
        return startDialog;
    }

    public void showStartDialog(Context context, Runnable onConfirm) {
        if (startDialog != null && startDialog.isShowing()) {
            return;
        }
        // The wrapper clears startDialog before running onConfirm, so onConfirm can call
        // showStartDialog again and get a new dialog instead of hitting the early return.
        startDialog = ThrDialogs.showStartDialog(context, () -> {
            startDialog = null;
            onConfirm.run();
        });
    }

    public Dialog getSealDialog() {
        return sealDialog;
    }

    public void showSealDialog(Context context,UseSealDialog.OnSealConfirmListener confirmListener) {
        if (sealDialog != null && sealDialog.isShowing()) {
            return;
        }
        // The confirm path forwards the three values, then dismisses and clears the stored dialog;
        // the cancel path forwards the cancel and only clears the field.
        sealDialog = ThrDialogs.showSealDialog(context, new UseSealDialog.OnSealConfirmListener() {
            @Override
            public void onConfirm(String sealNumber,String material,String bagSize) {
                confirmListener.onConfirm(sealNumber, material, bagSize);
                sealDialog.dismiss();
                sealDialog = null;

            }

            @Override
            public void onCancel() {
                confirmListener.onCancel();
                sealDialog = null;
            }
        });
    }

    // Posts the value to the open seal dialog on the UI thread.
    public void updateSealDialogValue(String content) {
        // A null value is dropped, and nothing is posted when no seal dialog is showing.
        if (content == null) {
            return;
        }
        if (sealDialog != null && sealDialog.isShowing()) {
            UIThreadHelper.runOnUiThread(()->{
                ThrDialogs.updateSealDialogValue(content);
            });
        }
    }

    public Dialog getPrintoutDialog() {
        return printoutDialog;
    }

    public void showPrintoutDialog(List<String> printData,PrintoutDialog.PrintRequest request,PrintoutDialog.PrinterState status, PrintoutDialog.OnPrintDecision decision) {

        // With no live context, the decision listener gets DECLINED at once, so a caller waiting
        // on it is still answered even though no dialog opens.
        Context context = (lastContextRef != null) ? lastContextRef.get() : null;
        if (context == null) {
            if (decision != null) {
                decision.onDecision(PrintoutDialog.Outcome.DECLINED);
            }
            return;
        }

        UIThreadHelper.runOnUiThread(()->{
            // An open printout dialog is closed before the new one replaces it, so only the latest
            // request stays visible.
            if (printoutDialog != null && printoutDialog.isShowing()) {
                printoutDialog.dismiss();
            }

            printoutDialog = ThrDialogs.showPrintoutDialog(context, printData, request, status, outcome -> {
            // The field is cleared before the outcome is passed on, so isPrintoutDialogShowing
            // reports false inside the listener and the listener can open another printout dialog.
            printoutDialog = null;
            if (decision != null) {
                decision.onDecision(outcome);
            }
        });
        });

    }

    public boolean isPrintoutDialogShowing() {
        return printoutDialog != null && printoutDialog.isShowing();
    }

    /**
     * The instance is created on the first getInstance call, and the JVM runs that class
     * initialisation only once.
     */
    private static final class Holder {
        static final ThrCustomDialog handler = new ThrCustomDialog();
    }

    public static ThrCustomDialog getInstance() {
        return Holder.handler;
    }
}
