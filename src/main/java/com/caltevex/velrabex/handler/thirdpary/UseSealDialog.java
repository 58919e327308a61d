/*
 * Builds, entirely in code, a modal card that collects a numeric seal number, a PET or ALU
 * material and a bag size, and reports them through OnSealConfirmListener. Text is entered through
 * an on-dialog keypad instead of the system input method. Two static fields connect the pieces:
 * one records which field the keypad writes into, and one records which field updateSealInput
 * fills from outside. Every focus, click, confirm, cancel and dismiss handler keeps these fields
 * in step with the open dialog. show works from any thread by running showInternal on the main
 * looper and waiting for it there. The bag size comes either from a spinner, whose first item is a
 * prompt, or from a hidden custom field, and the listeners keep the two sources mutually
 * exclusive.
 */
package com.caltevex.velrabex.handler.thirdpary;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.caltevex.velrabex.R;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 封签使用弹窗。
 * <p>
 * 弹窗内输入框只允许页面软键盘输入，不允许调用系统输入法。
 * </p>
 */
public class UseSealDialog extends ImmersiveDialog {

    /**
     * 当前弹窗里的封签输入框，供外部静态方法回填使用。
     */
    private static EditText activeSealInput;

    /**
     * 当前弹窗里真正接收页面软键盘事件的输入框。
     * <p>
     * 可能是封签输入框，也可能是自定义袋型输入框。
     * </p>
     */
    private static EditText activeKeypadInput;

    /**
     * 对外提供的确认/取消回调。
     * <p>
     * 回调参数说明：
     * 1. sealNumber：封签编号
     * 2. material：封签材质，只允许 PET / ALU
     * 3. bagSize：袋型
     * </p>
     */
    public interface OnSealConfirmListener {
        /**
         * 用户成功确认时触发。
         *
         * @param sealNumber 封签编号
         * @param material   封签材质，固定为 PET 或 ALU
         * @param bagSize    袋型
         */
        void onConfirm(String sealNumber, String material, String bagSize);

        /**
         * 用户取消时触发。
         */
        void onCancel();
    }

    /**
     * 显示封签使用弹窗。
     *
     * @param context       当前页面上下文
     * @param title         弹窗标题
     * @param sealPlaceholder 封签输入提示
     * @param listener      确认/取消回调
     * @return 当前创建好的 Dialog
     */
    public static Dialog show(Context context, String title, String sealPlaceholder,
                              OnSealConfirmListener listener) {
        // On the main thread the dialog is built directly. Taking the latch path here would block
        // the very looper that has to run the posted task, so the wait would never end.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return showInternal(context, title, sealPlaceholder, listener);
        }
        // 非主线程调用时切到主线程创建弹窗，并等待创建结果。
        AtomicReference<Dialog> dialogRef = new AtomicReference<>();
        // Carries a RuntimeException thrown while building on the main thread back to the caller,
        // so it is rethrown on the calling thread and does not escape into the main looper.
        AtomicReference<RuntimeException> errorRef = new AtomicReference<>();
        // The count is one, and it is released in the finally block whether showInternal returns
        // or throws, so a failed build cannot leave the caller waiting.
        CountDownLatch latch = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                dialogRef.set(showInternal(context, title, sealPlaceholder, listener));
            } catch (RuntimeException e) {
                errorRef.set(e);
            } finally {
                latch.countDown();
            }
        });
        try {
            // There is no timeout, so the calling thread waits for as long as the main looper
            // takes to reach and finish the posted task.
            latch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping the exception. The posted task is not
            // cancelled, so the dialog may still appear after the caller has already received this
            // exception.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while showing UseSealDialog", e);
        }
        // Checked before reading dialogRef because a failed build leaves dialogRef null. The
        // original exception is rethrown unchanged, so callers see its real type.
        if (errorRef.get() != null) {
            throw errorRef.get();
        }
        // The latch countDown and await order the writes in the posted task before this read. The
        // value is the Dialog that showInternal created and showed.
        return dialogRef.get();
    }

    /**
     * 真正构建并显示弹窗。
     *
     * @param context       当前页面上下文
     * @param title         弹窗标题
     * @param sealPlaceholder 封签输入框占位文案
     * @param listener      结果回调
     * @return 已显示的 Dialog
     */
    private static Dialog showInternal(Context context, String title, String sealPlaceholder,
                                       OnSealConfirmListener listener) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Non-cancelable, so neither the back key nor a touch outside closes it. The dialog closes
        // through Confirm, Cancel or a dismiss call on the returned Dialog.
        dialog.setCancelable(false);

        // The root fills the window, which is later set to MATCH_PARENT with a transparent
        // background. Its tinted background therefore shades the whole screen behind the card.
        ConstraintLayout rootLayout = new ConstraintLayout(context);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.setBackgroundColor(0x99000000);

        ConstraintLayout containerLayout = new ConstraintLayout(context);
        // Every view that other views are constrained to needs an id, because ConstraintLayout
        // resolves its constraints by id.
        containerLayout.setId(View.generateViewId());
        containerLayout.setBackground(ContextCompat.getDrawable(context, R.mipmap.bg_status));
        // This padding, and the margins below, are raw pixels. Unlike the dp() values used in the
        // adapter views, they do not scale with display density.
        containerLayout.setPadding(48, 48, 48, 48);

        ConstraintLayout.LayoutParams containerParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        containerParams.setMargins(60, 0, 60, 0);
        // Constraining both top and bottom to the parent centers the card vertically. Horizontally
        // it fills the parent minus 60 px on each side.
        containerParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        containerParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        containerLayout.setLayoutParams(containerParams);

        TextView titleText = new TextView(context);
        titleText.setId(View.generateViewId());
        titleText.setText(title);
        titleText.setTextSize(28);
        titleText.setTextColor(0xFFFFFFFF);
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        titleText.setGravity(Gravity.CENTER);

        EditText etSealNumber = new EditText(context);
        etSealNumber.setId(View.generateViewId());
        etSealNumber.setHint(sealPlaceholder);
        // 封签编号只允许数字输入。
        etSealNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
        etSealNumber.setTextSize(20);
        etSealNumber.setTextColor(0xFFFFFFFF);
        etSealNumber.setHintTextColor(0xB3FFFFFF);
        etSealNumber.setGravity(Gravity.CENTER);
        etSealNumber.setSingleLine(true);
        etSealNumber.setPadding(24, 24, 24, 24);
        etSealNumber.setBackground(createInputBackground());
        // Assigned at construction, so building a newer dialog overwrites it. updateSealInput
        // therefore always targets the most recently built dialog's seal field.
        activeSealInput = etSealNumber;
        disableSystemKeyboard(etSealNumber);
        // 默认由封签输入框接收页面软键盘输入。
        activeKeypadInput = etSealNumber;
        // Whichever of the two editable fields gains focus becomes the keypad target. This is how
        // a tap on a field switches where the digits go.
        etSealNumber.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                activeKeypadInput = etSealNumber;
            }
        });
        // A click reassigns the target even when focus does not change. This covers a field that
        // already had focus after the target was moved elsewhere.
        etSealNumber.setOnClickListener(v -> activeKeypadInput = etSealNumber);

        RadioGroup rgMaterial = new RadioGroup(context);
        rgMaterial.setId(View.generateViewId());
        rgMaterial.setOrientation(RadioGroup.HORIZONTAL);
        rgMaterial.setGravity(Gravity.CENTER);
        // The labels come from translations, but confirm reports the fixed codes "PET" or "ALU"
        // according to which button is checked, never the label text.
        RadioButton rbPet = createMaterialRadioButton(context, ThrMachineInfo.getTranslation("SEAL_MATERIAL_PET"));
        rbPet.setId(View.generateViewId());
        RadioButton rbAlu = createMaterialRadioButton(context, ThrMachineInfo.getTranslation("SEAL_MATERIAL_ALU"));
        rbAlu.setId(View.generateViewId());
        RadioGroup.LayoutParams petParams = new RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.WRAP_CONTENT,
                RadioGroup.LayoutParams.WRAP_CONTENT);
        petParams.setMarginEnd(40);
        RadioGroup.LayoutParams aluParams = new RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.WRAP_CONTENT,
                RadioGroup.LayoutParams.WRAP_CONTENT);
        aluParams.setMarginStart(40);
        rgMaterial.addView(rbPet, petParams);
        rgMaterial.addView(rbAlu, aluParams);
        // Neither material starts checked, so the user must pick one. Confirm treats "none
        // checked" as an error.
        rgMaterial.clearCheck();

        LinearLayout bagSizeRow = new LinearLayout(context);
        bagSizeRow.setId(View.generateViewId());
        bagSizeRow.setOrientation(LinearLayout.HORIZONTAL);
        bagSizeRow.setGravity(Gravity.CENTER_VERTICAL);

        Spinner spinnerBagSize = new Spinner(context, Spinner.MODE_DROPDOWN);
        spinnerBagSize.setId(View.generateViewId());
        // The white popup background matches the white background that getDropDownView paints on
        // each item.
        spinnerBagSize.setPopupBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        // No adapter is set yet, so getSelectedView returns null and only the background is
        // applied at this point.
        styleBagSizeSpinner(spinnerBagSize);

        // 下拉列表首项为提示文案，其余为 ThrMachineInfo.bagSizes 中的实际袋型。
        List<String> bagSizes = ThrMachineInfo.bagSizes;
        List<String> bagSizeDisplayList = new ArrayList<>();
        // Position 0 holds the prompt, so spinner position p maps to bagSizes index p-1. For
        // example, with sizes [A, B], position 1 is A and position 2 is B.
        bagSizeDisplayList.add(ThrMachineInfo.getTranslation("SEAL_BAG_SIZE_SELECT"));
        bagSizeDisplayList.addAll(bagSizes);

        // 自定义收起状态和展开列表中选项的样式。
        ArrayAdapter<String> bagSizeAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item, bagSizeDisplayList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new TextView is created on every call and convertView is never reused. The
                // prompt item is drawn in the same white style as a real size.
                TextView textView = new TextView(context);
                textView.setText(getItem(position));
                // 收起状态下的选中文本使用白字。
                textView.setTextColor(0xFFFFFFFF);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setSingleLine(true);
                // Paddings here go through dp(), so they scale with display density. The end
                // padding is twice the start padding.
                textView.setPadding(dp(context, 24), dp(context, 20), dp(context, 48), dp(context, 20));
                return textView;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Single-line mode is turned off here so long size names wrap. The 56 dp minimum
                // height keeps short items easy to tap.
                TextView textView = new TextView(context);
                textView.setText(getItem(position));
                // 展开列表中的选项使用白底黑字粗体。
                textView.setTextColor(0xFF000000);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                textView.setTypeface(Typeface.DEFAULT_BOLD);
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setSingleLine(false);
                textView.setMinHeight(dp(context, 56));
                textView.setPadding(dp(context, 24), dp(context, 12), dp(context, 24), dp(context, 12));
                textView.setBackgroundColor(0xFFFFFFFF);
                return textView;
            }
        };
        bagSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerBagSize.setAdapter(bagSizeAdapter);
        // 袋型下拉框默认显示“袋型选择”占位文案，但该选项本身不应允许确认提交。
        spinnerBagSize.setSelection(0);
        // 触摸下拉框时暂停页面软键盘输入，并让封签输入框失去焦点。
        spinnerBagSize.setOnTouchListener((v, event) -> {
            // Acts only on ACTION_DOWN and returns false, so the spinner still handles the touch
            // and opens its list. While the target is null, keypad presses do nothing.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                activeKeypadInput = null;
                etSealNumber.clearFocus();
            }
            return false;
        });

        Button btnCustom = createCompactActionButton(context, ThrMachineInfo.getTranslation("BTN_CUSTOM"));
        btnCustom.setId(View.generateViewId());

        // Starts GONE. The keypad is constrained to this field's bottom, so while it is gone the
        // keypad sits directly below the bag size row.
        EditText etCustomBagSize = new EditText(context);
        etCustomBagSize.setId(View.generateViewId());
        etCustomBagSize.setHint(ThrMachineInfo.getTranslation("SEAL_BAG_SIZE_CUSTOM_HINT"));
        // 自定义袋型使用文本输入类型。
        etCustomBagSize.setInputType(InputType.TYPE_CLASS_TEXT);
        etCustomBagSize.setTextSize(18);
        etCustomBagSize.setTextColor(0xFFFFFFFF);
        etCustomBagSize.setHintTextColor(0xB3FFFFFF);
        etCustomBagSize.setPadding(24, 20, 24, 20);
        etCustomBagSize.setBackground(createInputBackground());
        etCustomBagSize.setVisibility(View.GONE);
        // The keypad listener is attached only to the digit buttons, so keypad input into this
        // text field is limited to digits and deletion.
        disableSystemKeyboard(etCustomBagSize);
        etCustomBagSize.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                activeKeypadInput = etCustomBagSize;
            }
        });
        // Resetting the spinner to position 0 fires onItemSelected with position 0, which only
        // restyles the spinner and leaves this field visible.
        etCustomBagSize.setOnClickListener(v -> {
            activeKeypadInput = etCustomBagSize;
            // 自定义输入和下拉选择属于互斥来源，这里只保留一个有效袋型值。
            spinnerBagSize.setSelection(0);
        });

        // Restyling on every selection also replaces a red error background with the normal one as
        // soon as the user picks a value.
        spinnerBagSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                styleBagSizeSpinner(spinnerBagSize);
                // Position 0 is the prompt and changes nothing. A real size clears and hides the
                // custom field and sends keypad input back to the seal field.
                if (position > 0) {
                    // 用户重新选择了固定袋型后，自动清空自定义输入和错误态，保持两者互斥。
                    etCustomBagSize.setText("");
                    etCustomBagSize.setError(null);
                    etCustomBagSize.setVisibility(View.GONE);
                    etCustomBagSize.clearFocus();
                    activeKeypadInput = etSealNumber;
                    etSealNumber.requestFocus();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                styleBagSizeSpinner(spinnerBagSize);
            }
        });
        // A width of 0 with weight 1 makes the spinner take whatever row width the custom button
        // leaves, minus the 24 px margin between them.
        LinearLayout.LayoutParams bagSizeParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        bagSizeParams.setMarginEnd(24);
        LinearLayout.LayoutParams customBtnParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        bagSizeRow.addView(spinnerBagSize, bagSizeParams);
        bagSizeRow.addView(btnCustom, customBtnParams);

        btnCustom.setOnClickListener(v -> {
            // Toggles the custom field. Visibility is set before requestFocus because a GONE view
            // cannot take focus.
            boolean shouldShowCustomInput = etCustomBagSize.getVisibility() != View.VISIBLE;
            etCustomBagSize.setVisibility(shouldShowCustomInput ? View.VISIBLE : View.GONE);
            if (shouldShowCustomInput) {
                etCustomBagSize.requestFocus();
                activeKeypadInput = etCustomBagSize;
                // 切到自定义袋型模式时，下拉框回到提示项，保证只取一份袋型值。
                spinnerBagSize.setSelection(0);
            } else {
                // Clearing the text matters because confirm prefers any non-empty custom value,
                // even when the field is hidden. Without it, an old custom entry would override
                // the spinner choice.
                etCustomBagSize.setText("");
                etCustomBagSize.setError(null);
                etCustomBagSize.clearFocus();
                activeKeypadInput = etSealNumber;
                etSealNumber.requestFocus();
            }
        });

        ConstraintLayout keypadContainer = new ConstraintLayout(context);
        keypadContainer.setId(View.generateViewId());
        Button btnD1 = createKeypadButton(context, "1");
        Button btnD2 = createKeypadButton(context, "2");
        Button btnD3 = createKeypadButton(context, "3");
        Button btnD4 = createKeypadButton(context, "4");
        Button btnD5 = createKeypadButton(context, "5");
        Button btnD6 = createKeypadButton(context, "6");
        Button btnD7 = createKeypadButton(context, "7");
        Button btnD8 = createKeypadButton(context, "8");
        Button btnD9 = createKeypadButton(context, "9");
        Button btnD0 = createKeypadButton(context, "0");
        // The delete key shares the digit style but gets its own listener below. The shared digit
        // listener would append its label as text.
        Button btnDelete = createKeypadButton(context, ThrMachineInfo.getTranslation("BTN_DELETE"));

        // ConstraintLayout 的约束依赖控件 id，先为所有按键生成 id。
        btnD1.setId(View.generateViewId());
        btnD2.setId(View.generateViewId());
        btnD3.setId(View.generateViewId());
        btnD4.setId(View.generateViewId());
        btnD5.setId(View.generateViewId());
        btnD6.setId(View.generateViewId());
        btnD7.setId(View.generateViewId());
        btnD8.setId(View.generateViewId());
        btnD9.setId(View.generateViewId());
        btnD0.setId(View.generateViewId());
        btnDelete.setId(View.generateViewId());

        // 所有数字键盘按钮都走同一个监听器，统一把文本追加到当前活动输入框。
        View.OnClickListener keypadListener = v -> {
            // Every view registered below is a Button. The check only guards the cast.
            if (!(v instanceof Button)) {
                return;
            }
            // 以 activeKeypadInput 为准，不依赖输入框的焦点状态。
            if (activeKeypadInput == null) {
                return;
            }
            // The appended text is the button's label. Changing a digit button's text changes what
            // it types.
            CharSequence keyText = ((Button) v).getText();
            if (keyText == null) {
                return;
            }
            // append always adds to the end of the text, wherever the cursor is.
            activeKeypadInput.append(keyText.toString());
        };
        btnD1.setOnClickListener(keypadListener);
        btnD2.setOnClickListener(keypadListener);
        btnD3.setOnClickListener(keypadListener);
        btnD4.setOnClickListener(keypadListener);
        btnD5.setOnClickListener(keypadListener);
        btnD6.setOnClickListener(keypadListener);
        btnD7.setOnClickListener(keypadListener);
        btnD8.setOnClickListener(keypadListener);
        btnD9.setOnClickListener(keypadListener);
        btnD0.setOnClickListener(keypadListener);
        // Deletes the last character rather than the one before the cursor. For example, "123" has
        // length 3, so delete(2, 3) leaves "12". On empty text nothing happens.
        btnDelete.setOnClickListener(v -> {
            if (activeKeypadInput == null || activeKeypadInput.getText() == null) {
                return;
            }
            int length = activeKeypadInput.getText().length();
            if (length > 0) {
                activeKeypadInput.getText().delete(length - 1, length);
            }
        });

        Button btnConfirm = createDefaultButton(context, ThrMachineInfo.T_BTN_CONFIRM);
        btnConfirm.setId(View.generateViewId());
        btnConfirm.setOnClickListener(v -> {
            // Each field is validated in turn without returning early, so all three errors are
            // marked in one press. Values are trimmed before use.
            String sealNumber = etSealNumber.getText() != null
                    ? etSealNumber.getText().toString().trim() : "";
            String customBagSize = etCustomBagSize.getText() != null
                    ? etCustomBagSize.getText().toString().trim() : "";
            // Position 0 yields an empty string, so the prompt label can never be reported as a
            // bag size.
            String spinnerBagSizeValue = spinnerBagSize.getSelectedItemPosition() > 0
                    ? String.valueOf(spinnerBagSize.getSelectedItem()) : "";
            // A non-empty custom value wins. For example, spinner "M" with custom "X1" gives "X1".
            // Normally the listeners leave only one of the two filled.
            String bagSize = !customBagSize.isEmpty() ? customBagSize : spinnerBagSizeValue;
            boolean hasInvalid = false;
            // The seal field's placeholder text doubles as its error message. \d+ requires at
            // least one digit and nothing else, so "12a" fails.
            if (sealNumber.isEmpty() || !sealNumber.matches("\\d+")) {
                etSealNumber.setError(sealPlaceholder);
                hasInvalid = true;
            } else {
                etSealNumber.setError(null);
            }
            // -1 is the id RadioGroup reports when no button is checked.
            if (rgMaterial.getCheckedRadioButtonId() == -1) {
                markMaterialError(rbPet, rbAlu, true);
                hasInvalid = true;
            } else {
                markMaterialError(rbPet, rbAlu, false);
            }
            // The error is raised only when both sources are empty. Either one alone is enough.
            if (customBagSize.isEmpty() && spinnerBagSizeValue.isEmpty()) {
                markBagSizeError(spinnerBagSize, etCustomBagSize, true);
                hasInvalid = true;
            } else {
                markBagSizeError(spinnerBagSize, etCustomBagSize, false);
                etCustomBagSize.setError(null);
            }
            if (hasInvalid) {
                return;
            }
            // Only the checked state of the two buttons decides the value, never their translated
            // text.
            String material = rbPet.isChecked() ? "PET" : (rbAlu.isChecked() ? "ALU" : "");
            // The statics are cleared before dismissing, and the listener is called after
            // dismissing. A callback that opens a new dialog then sets fresh references that this
            // dialog's cleanup will not touch.
            activeSealInput = null;
            activeKeypadInput = null;
            dialog.dismiss();
            if (listener != null) {
                listener.onConfirm(sealNumber, material, bagSize);
            }
        });
        Button btnCancel = createDefaultButton(context, ThrMachineInfo.T_BTN_CANCEL);
        btnCancel.setId(View.generateViewId());
        btnCancel.setOnClickListener(v -> {
            // Cancel skips validation and clears the same static references that Confirm clears,
            // before dismissing and calling back.
            activeSealInput = null;
            activeKeypadInput = null;
            dialog.dismiss();
            if (listener != null) {
                listener.onCancel();
            }
        });

        ConstraintLayout.LayoutParams titleParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        titleParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;

        ConstraintLayout.LayoutParams sealParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        sealParams.topToBottom = titleText.getId();
        sealParams.topMargin = 32;

        // Width 0 with the two buttons constrained to each other and weight 1 on each splits the
        // row into equal halves, with a 24 + 24 px gap between them.
        ConstraintLayout.LayoutParams confirmParams = new ConstraintLayout.LayoutParams(0,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        confirmParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        confirmParams.endToStart = btnCancel.getId();
        confirmParams.horizontalWeight = 1f;
        confirmParams.setMarginEnd(24);

        ConstraintLayout.LayoutParams cancelParams = new ConstraintLayout.LayoutParams(0,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        cancelParams.startToEnd = btnConfirm.getId();
        cancelParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        cancelParams.horizontalWeight = 1f;
        cancelParams.setMarginStart(24);

        // 底部确认/取消按钮行。
        ConstraintLayout actionRow = new ConstraintLayout(context);
        actionRow.setId(View.generateViewId());

        ConstraintLayout.LayoutParams materialParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        // The chain of topToBottom constraints stacks the children as title, seal, material, bag
        // row, custom field, keypad and actions, so inserting a view means re-pointing the next
        // view's constraint.
        materialParams.topToBottom = etSealNumber.getId();
        materialParams.topMargin = 28;
        // 材质单选组在卡片内水平居中。
        materialParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        materialParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        materialParams.horizontalBias = 0.5f;
        rgMaterial.setLayoutParams(materialParams);

        ConstraintLayout.LayoutParams bagRowParams = new ConstraintLayout.LayoutParams(
                0,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        bagRowParams.topToBottom = rgMaterial.getId();
        bagRowParams.topMargin = 28;
        bagRowParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        bagRowParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        // 袋型行宽度为卡片内容区的 70%。
        bagRowParams.matchConstraintPercentWidth = 0.7f;
        bagRowParams.horizontalBias = 0.5f;
        bagSizeRow.setLayoutParams(bagRowParams);

        ConstraintLayout.LayoutParams customBagParams = new ConstraintLayout.LayoutParams(
                0,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        customBagParams.topToBottom = bagSizeRow.getId();
        customBagParams.topMargin = 20;
        customBagParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        customBagParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        customBagParams.matchConstraintPercentWidth = 0.7f;
        customBagParams.horizontalBias = 0.5f;
        etCustomBagSize.setLayoutParams(customBagParams);

        ConstraintLayout.LayoutParams keypadParams = new ConstraintLayout.LayoutParams(
                0,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        keypadParams.topToBottom = etCustomBagSize.getId();
        keypadParams.topMargin = 28;
        keypadParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        keypadParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        keypadParams.matchConstraintPercentWidth = 0.7f;
        keypadParams.horizontalBias = 0.5f;
        keypadContainer.setLayoutParams(keypadParams);

        // Delete is passed before 0 to match the parameter order. In the grid, 0 sits bottom-left
        // and delete bottom-right.
        buildKeypadLayout(keypadContainer, btnD1, btnD2, btnD3, btnD4, btnD5, btnD6, btnD7, btnD8,
                btnD9, btnDelete, btnD0);

        ConstraintLayout.LayoutParams actionRowParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        // The actions are placed below the keypad and fill the card's width.
        actionRowParams.topToBottom = keypadContainer.getId();
        actionRowParams.topMargin = 40;
        actionRow.setLayoutParams(actionRowParams);
        actionRow.addView(btnConfirm, confirmParams);
        actionRow.addView(btnCancel, cancelParams);

        // Views whose parameters were set earlier with setLayoutParams are added without explicit
        // parameters, so they keep those constraints.
        containerLayout.addView(titleText, titleParams);
        containerLayout.addView(etSealNumber, sealParams);
        containerLayout.addView(rgMaterial);
        containerLayout.addView(bagSizeRow);
        containerLayout.addView(etCustomBagSize);
        containerLayout.addView(keypadContainer);
        containerLayout.addView(actionRow);
        rootLayout.addView(containerLayout);
        dialog.setContentView(rootLayout);
        // Runs once the dialog is showing. It puts focus on the seal field and makes it the keypad
        // target, undoing any change made during construction.
        dialog.setOnShowListener(d -> {
            applyKioskImmersive(dialog);
            etSealNumber.requestFocus();
            activeKeypadInput = etSealNumber;
        });

        // MATCH_PARENT lets the shaded root cover the screen. The transparent background removes
        // the default dialog frame, so only the card's own drawable shows.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Any dismissal, including one by code outside Confirm or Cancel, drops the static
        // references that still point at this dialog's fields so they do not outlive the dialog.
        dialog.setOnDismissListener(d -> {
            // Identity checks ensure that dismissing this dialog cannot clear references that a
            // newer dialog has since set.
            if (activeSealInput == etSealNumber) {
                activeSealInput = null;
            }
            if (activeKeypadInput == etSealNumber || activeKeypadInput == etCustomBagSize) {
                activeKeypadInput = null;
            }
        });
        // applyKioskImmersive is called right after show and again from the show listener, so it
        // runs both immediately and once the window is showing.
        dialog.show();
        applyKioskImmersive(dialog);
        return dialog;
    }

    /**
     * 给袋型选择区和自定义输入框按需加错误高亮。
     *
     * @param spinnerBagSize  固定袋型下拉框
     * @param etCustomBagSize 自定义袋型输入框
     * @param hasError        当前是否属于“袋型必填且未填写”的错误态
     */
    private static void markBagSizeError(Spinner spinnerBagSize, EditText etCustomBagSize, boolean hasError) {
        // In the error state the spinner gets a red border. The custom field receives an error
        // message only while it is visible. Clearing restores the normal spinner background and
        // removes the custom error.
        if (hasError) {
            spinnerBagSize.setBackground(createErrorInputBackground());
            if (etCustomBagSize.getVisibility() == View.VISIBLE) {
                etCustomBagSize.setError(ThrMachineInfo.getTranslation("SEAL_BAG_SIZE_CUSTOM_HINT"));
            }
        } else {
            spinnerBagSize.setBackground(createSpinnerBackground());
            etCustomBagSize.setError(null);
        }
    }

    /**
     * 创建弹窗使用的紧凑款型按钮。
     * <p>
     * 该按钮和袋型下拉框在同一行展示，使用较小的内边距和字号。
     * </p>
     *
     * @param context 当前上下文
     * @param text    按钮文案
     * @return 紧凑样式按钮
     */
    private static Button createCompactActionButton(Context context, String text) {
        Button button = new Button(context);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        button.setTextColor(0xFFFFFFFF);
        button.setAllCaps(false);
        button.setBackground(createKeypadButtonBackground());
        // TextView's minHeight and View's minimum height are separate limits. Both are zeroed so
        // the padding alone sets the button height.
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(24, 20, 24, 20);
        return button;
    }

    /**
     * 通过反射尝试读取袋型列表。
     * <p>
     * 1. 优先尝试 getSealBagSizes / getBagSizes 等无参方法；
     * 2. 再尝试 sealBagSizes / bagSizes 等字段；
     * 3. 兼容 List、数组、单值字符串等不同格式。
     * </p>
     *
     * @param clazz  声明方法或字段的类
     * @param target 读取的目标对象；静态成员可为 null
     * @return 解析后的袋型列表；未找到时返回空列表
     */
    private static List<String> tryExtractBagSizes(Class<?> clazz, Object target) {
        // Candidate methods are tried first, then fields, and the first non-empty result wins. An
        // empty result counts as "not found" and the search moves on to the next candidate.
        String[] methodNames = new String[]{
                "getSealBagSizes", "getBagSizes", "getBagSizeList", "getBagSizesForSeal", "getSealBagSizeList"
        };
        for (String methodName : methodNames) {
            try {
                // getDeclaredMethod finds only members declared on clazz itself, not inherited
                // ones. With a null target only static members succeed; an instance member throws,
                // and that is caught below.
                Method method = clazz.getDeclaredMethod(methodName);
                method.setAccessible(true);
                List<String> result = convertToStringList(method.invoke(target));
                if (!result.isEmpty()) {
                    return result;
                }
            } catch (Exception ignored) {
                // 方法不存在或调用失败时继续尝试下一个候选名。
            }
        }

        String[] fieldNames = new String[]{
                "sealBagSizes", "bagSizes", "bagSizeList"
        };
        for (String fieldName : fieldNames) {
            try {
                Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                List<String> result = convertToStringList(field.get(target));
                if (!result.isEmpty()) {
                    return result;
                }
            } catch (Exception ignored) {
                // 字段未定义或访问失败时直接继续尝试下一个候选名。
            }
        }
        // The returned empty list is immutable, so callers must not add to it.
        return Collections.emptyList();
    }

    /**
     * 把反射拿到的多种结构统一转成字符串列表。
     * <p>
     * 空元素和去空白后为空的元素会被忽略。
     * </p>
     *
     * @param rawValue 反射读取到的原始对象
     * @return 统一后的字符串列表
     */
    private static List<String> convertToStringList(Object rawValue) {
        // Collections and arrays, including primitive arrays that Array.get boxes, become one
        // entry per element. Any other object becomes a single entry from String.valueOf. For
        // example, {" A ", null, ""} gives ["A"], and int[]{1, 2} gives ["1", "2"].
        if (rawValue == null) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>();
        if (rawValue instanceof Collection) {
            for (Object item : (Collection<?>) rawValue) {
                if (item != null) {
                    String value = String.valueOf(item).trim();
                    if (!TextUtils.isEmpty(value)) {
                        result.add(value);
                    }
                }
            }
            return result;
        }
        if (rawValue.getClass().isArray()) {
            int length = Array.getLength(rawValue);
            for (int i = 0; i < length; i++) {
                Object item = Array.get(rawValue, i);
                if (item != null) {
                    String value = String.valueOf(item).trim();
                    if (!TextUtils.isEmpty(value)) {
                        result.add(value);
                    }
                }
            }
            return result;
        }
        String value = String.valueOf(rawValue).trim();
        if (!TextUtils.isEmpty(value)) {
            result.add(value);
        }
        return result;
    }

    /**
     * 统一设置封签输入框内容。
     *
     * @param content 需要回填到封签输入框中的内容
     */
    public static void updateSealInput(String content) {
        // null is ignored, while an empty string clears the field. The work always runs on the
        // main thread.
        if (content == null) {
            return;
        }
        Runnable runnable = () -> {
            // Checked when the runnable runs, not when it is posted, so a dialog dismissed in
            // between is skipped and no dialog means nothing happens.
            if (activeSealInput == null) {
                return;
            }
            // 覆盖输入框内容，光标放到末尾，方便后续继续编辑。
            activeSealInput.setText(content);
            activeSealInput.setSelection(activeSealInput.getText().length());
            // Filling the seal field also makes it the keypad target, so digits typed afterwards
            // continue this value.
            activeKeypadInput = activeSealInput;
            activeSealInput.requestFocus();
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * 根据校验结果切换 PET / ALU 的错误态高亮。
     */
    private static void markMaterialError(RadioButton rbPet, RadioButton rbAlu, boolean hasError) {
        // White matches the initial radio style from createMaterialRadioButton, so clearing the
        // error restores the original look.
        int color = hasError ? 0xFFFF0000 : 0xFFFFFFFF;
        rbPet.setTextColor(color);
        rbAlu.setTextColor(color);
        rbPet.setButtonTintList(ColorStateList.valueOf(color));
        rbAlu.setButtonTintList(ColorStateList.valueOf(color));
    }

    /**
     * 字符输入框只使用页面软键盘。
     * <p>
     * 获取焦点时不弹出系统输入法，同时禁用文本选择和长按菜单。
     * </p>
     *
     * @param editText 需要禁用系统输入法的输入框
     */
    private static void disableSystemKeyboard(EditText editText) {
        // Focus no longer opens the system input method. The long-click listener returns true to
        // consume the event, so no selection or context menu starts.
        editText.setShowSoftInputOnFocus(false);
        editText.setTextIsSelectable(false);
        editText.setLongClickable(false);
        editText.setOnLongClickListener(v -> true);
    }

    /**
     * 统一重绘袋型下拉框的背景和已选项视图。
     *
     * @param spinner 需要重新绘制已选中文本的下拉框
     */
    private static void styleBagSizeSpinner(Spinner spinner) {
        // Resetting the background also removes the red error border set by markBagSizeError.
        spinner.setBackground(createSpinnerBackground());
        View selectedView = spinner.getSelectedView();
        if (selectedView instanceof TextView) {
            TextView selectedText = (TextView) selectedView;
            selectedText.setTextColor(0xFFFFFFFF);
            selectedText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            // These values are raw pixels and replace the dp-based padding that getView set on the
            // selected view.
            selectedText.setPadding(24, 20, 48, 20);
            selectedText.setGravity(Gravity.CENTER_VERTICAL);
        }
    }

    /**
     * 创建下拉框通用描边背景。
     * <p>
     * 由半透明底色层和半透明描边层两层叠加而成。
     * </p>
     *
     * @return 统一的输入区背景
     */
    private static Drawable createSpinnerBackground() {
        GradientDrawable contentBg = new GradientDrawable();
        contentBg.setColor(0x1AFFFFFF);
        contentBg.setCornerRadius(16);
        contentBg.setStroke(2, 0x66FFFFFF);

        GradientDrawable outlineBg = new GradientDrawable();
        outlineBg.setColor(0x33FFFFFF);
        outlineBg.setCornerRadius(16);
        outlineBg.setStroke(2, 0x66FFFFFF);

        // Both layers share the same bounds, since layer 1 has zero insets. The top layer's fill
        // and stroke draw over the bottom layer's.
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{contentBg, outlineBg});
        layerDrawable.setLayerInset(1, 0, 0, 0, 0);
        return layerDrawable;
    }

    /**
     * 创建错误态效果的输入框背景。
     *
     * @return 错误态背景 drawable
     */
    private static Drawable createErrorInputBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0x1AFFFFFF);
        drawable.setCornerRadius(16);
        // A single layer with a 3 px red stroke, thicker than the 2 px stroke of the normal
        // backgrounds.
        drawable.setStroke(3, 0xFFFF0000);
        return drawable;
    }

    /**
     * 根据 dp 值换算为当前设备像素值。
     *
     * @param context 当前上下文
     * @param value   dp 数值
     * @return 像素值
     */
    private static int dp(Context context, int value) {
        // The cast truncates. For example, 24 dp at density 1.5 gives 36 px, and 7 dp gives 10.5,
        // which becomes 10 px.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                context.getResources().getDisplayMetrics());
    }

    /**
     * 创建材质选项单选按钮。
     *
     * @param context 当前上下文
     * @param text    PET / ALU 文案
     * @return 已统一样式的单选按钮
     */
    private static RadioButton createMaterialRadioButton(Context context, String text) {
        RadioButton rb = new RadioButton(context);
        rb.setText(text);
        rb.setTextColor(0xFFFFFFFF);
        rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        rb.setButtonTintList(ColorStateList.valueOf(0xFFFFFFFF));
        rb.setPadding(8, 8, 8, 8);
        return rb;
    }

    /**
     * 创建封签输入框背景。
     *
     * @return 带内外描边的输入框背景
     */
    private static Drawable createInputBackground() {
        GradientDrawable contentBg = new GradientDrawable();
        contentBg.setColor(0x1AFFFFFF);
        contentBg.setCornerRadius(16);
        contentBg.setStroke(2, 0x66FFFFFF);

        // The top layer has a transparent fill, so only its stroke shows. It redraws the border
        // over the base stroke with a higher alpha.
        GradientDrawable outlineBg = new GradientDrawable();
        outlineBg.setColor(0x00000000);
        outlineBg.setCornerRadius(16);
        outlineBg.setStroke(2, 0x99FFFFFF);
        return new LayerDrawable(new Drawable[]{contentBg, outlineBg});
    }

    /**
     * 创建页面内部软键盘使用的数字按钮。
     *
     * @param context 当前上下文
     * @param text    按钮显示文案
     * @return 样式统一的按钮
     */
    private static Button createKeypadButton(Context context, String text) {
        Button button = new Button(context);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        button.setTextColor(0xFFFFFFFF);
        button.setAllCaps(false);
        button.setBackground(createKeypadButtonBackground());
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(16, 24, 16, 24);
        return button;
    }

    /**
     * 组织数字键盘布局。
     * <p>
     * 1~9 排成三行三列，最后一行左侧为 0、右侧为删除键；
     * 每个按键宽度为 0，按 horizontalWeight 等分每行宽度。
     * </p>
     */
    private static void buildKeypadLayout(ConstraintLayout keypadContainer, Button btnD1, Button btnD2,
                                          Button btnD3, Button btnD4, Button btnD5, Button btnD6, Button btnD7,
                                          Button btnD8, Button btnD9, Button btnDelete, Button btnD0) {
        // Each cell is constrained to its neighbours on both sides, forming a horizontal chain per
        // row and a vertical chain per column. With container width W, a three-key row has 64 px
        // of margins, so each key is (W - 64) / 3. The bottom row has 32 px of margins, so each
        // key is (W - 32) / 2.
        ConstraintLayout.LayoutParams p1 = createKeypadCellLayoutParams();
        p1.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        p1.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        p1.endToStart = btnD2.getId();
        p1.bottomToTop = btnD4.getId();
        p1.setMarginEnd(16);
        p1.bottomMargin = 16;
        p1.horizontalWeight = 1f;

        ConstraintLayout.LayoutParams p2 = createKeypadCellLayoutParams();
        p2.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        p2.startToEnd = btnD1.getId();
        p2.endToStart = btnD3.getId();
        p2.bottomToTop = btnD5.getId();
        p2.setMarginStart(16);
        p2.setMarginEnd(16);
        p2.bottomMargin = 16;
        p2.horizontalWeight = 1f;

        ConstraintLayout.LayoutParams p3 = createKeypadCellLayoutParams();
        p3.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        p3.startToEnd = btnD2.getId();
        p3.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        p3.bottomToTop = btnD6.getId();
        p3.setMarginStart(16);
        p3.bottomMargin = 16;
        p3.horizontalWeight = 1f;

        ConstraintLayout.LayoutParams p4 = createKeypadCellLayoutParams();
        p4.topToBottom = btnD1.getId();
        p4.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        p4.endToStart = btnD5.getId();
        p4.bottomToTop = btnD7.getId();
        p4.topMargin = 16;
        p4.setMarginEnd(16);
        p4.bottomMargin = 16;
        p4.horizontalWeight = 1f;

        ConstraintLayout.LayoutParams p5 = createKeypadCellLayoutParams();
        p5.topToBottom = btnD2.getId();
        p5.startToEnd = btnD4.getId();
        p5.endToStart = btnD6.getId();
        p5.bottomToTop = btnD8.getId();
        p5.topMargin = 16;
        p5.setMarginStart(16);
        p5.setMarginEnd(16);
        p5.bottomMargin = 16;
        p5.horizontalWeight = 1f;

        ConstraintLayout.LayoutParams p6 = createKeypadCellLayoutParams();
        p6.topToBottom = btnD3.getId();
        p6.startToEnd = btnD5.getId();
        p6.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        p6.bottomToTop = btnD9.getId();
        p6.topMargin = 16;
        p6.setMarginStart(16);
        p6.bottomMargin = 16;
        p6.horizontalWeight = 1f;

        ConstraintLayout.LayoutParams p7 = createKeypadCellLayoutParams();
        p7.topToBottom = btnD4.getId();
        p7.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        p7.endToStart = btnD8.getId();
        p7.bottomToTop = btnDelete.getId();
        p7.topMargin = 16;
        p7.setMarginEnd(16);
        p7.bottomMargin = 16;
        p7.horizontalWeight = 1f;

        ConstraintLayout.LayoutParams p8 = createKeypadCellLayoutParams();
        p8.topToBottom = btnD5.getId();
        p8.startToEnd = btnD7.getId();
        p8.endToStart = btnD9.getId();
        p8.bottomToTop = btnD0.getId();
        p8.topMargin = 16;
        p8.setMarginStart(16);
        p8.setMarginEnd(16);
        p8.bottomMargin = 16;
        p8.horizontalWeight = 1f;

        ConstraintLayout.LayoutParams p9 = createKeypadCellLayoutParams();
        p9.topToBottom = btnD6.getId();
        p9.startToEnd = btnD8.getId();
        p9.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        p9.bottomToTop = btnDelete.getId();
        p9.topMargin = 16;
        p9.setMarginStart(16);
        p9.bottomMargin = 16;
        p9.horizontalWeight = 1f;

        ConstraintLayout.LayoutParams delParams = createKeypadCellLayoutParams();
        delParams.topToBottom = btnD9.getId();
        delParams.startToEnd = btnD0.getId();
        delParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        delParams.topMargin = 16;
        delParams.setMarginStart(16);
        delParams.horizontalWeight = 1f;

        ConstraintLayout.LayoutParams p0 = createKeypadCellLayoutParams();
        p0.topToBottom = btnD8.getId();
        p0.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        p0.endToStart = btnDelete.getId();
        p0.topMargin = 16;
        p0.setMarginEnd(16);
        p0.horizontalWeight = 1f;

        // The order of addView calls does not affect placement, because the constraints refer to
        // ids set before this method was called.
        keypadContainer.addView(btnD1, p1);
        keypadContainer.addView(btnD2, p2);
        keypadContainer.addView(btnD3, p3);
        keypadContainer.addView(btnD4, p4);
        keypadContainer.addView(btnD5, p5);
        keypadContainer.addView(btnD6, p6);
        keypadContainer.addView(btnD7, p7);
        keypadContainer.addView(btnD8, p8);
        keypadContainer.addView(btnD9, p9);
        keypadContainer.addView(btnDelete, delParams);
        keypadContainer.addView(btnD0, p0);
    }

    /**
     * 数字键盘格子控件统一使用的布局参数。
     */
    private static ConstraintLayout.LayoutParams createKeypadCellLayoutParams() {
        // The width of 0 means MATCH_CONSTRAINT, so the chain and horizontalWeight decide each
        // cell's width.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                0,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        // 宽度为 0dp（MATCH_CONSTRAINT），由 horizontalWeight 按比例分配。
        params.matchConstraintDefaultWidth = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT_SPREAD;
        return params;
    }

    /**
     * 构建数字键盘按钮通用背景。
     */
    private static Drawable createKeypadButtonBackground() {
        // Also used by the compact custom button, so that button matches the keypad keys.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0x2AFFFFFF);
        drawable.setCornerRadius(16);
        drawable.setStroke(2, 0x66FFFFFF);
        return drawable;
    }
}
