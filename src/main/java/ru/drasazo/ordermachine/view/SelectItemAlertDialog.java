/*
 * Shows a dialog listing the given strings as radio buttons, with optional free-text input, and
 * hands the chosen text back through a callback. Each button's id equals its index in the list,
 * and both the show/hide logic for the text box and the submit lookup rely on that match.
 * Submitting with nothing selected shows a toast and keeps the dialog open. Submitting with a
 * choice passes the dialog to the callback without closing it, so the caller decides when to
 * dismiss it.
 */
package ru.drasazo.ordermachine.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

import ru.drasazo.ordermachine.R;

public class SelectItemAlertDialog {

    public static void createDialog(
            Context context,
            List<String> items,
            Boolean allowCustomReason,
            OnDialogResult result) {

        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(context)
                .inflate(R.layout.view_select_item_dialog, null, false);
        RadioGroup radioGroup = viewGroup.findViewById(R.id.radio_group);

        // Buttons are added in list order, so for items A, B and C the ids are 0, 1 and 2, and
        // none of them clashes with -1, which means nothing is checked.
        for (int i = 0; i < items.size(); i++) {
            RadioButton rb = new RadioButton(context);
            rb.setText(items.get(i));
            rb.setId(i);
            rb.setPadding(15, 15, 15, 15);
            radioGroup.addView(rb);
        }

        // When custom reasons are allowed, the last item in the list acts as the "other" choice; a
        // null flag cannot be unboxed and throws here.
        if (allowCustomReason) {
            TextInputLayout textInputLayout = viewGroup.findViewById(R.id.input_layout);
            EditText editText = viewGroup.findViewById(R.id.edit_text);

            radioGroup.setOnCheckedChangeListener((group, id) -> {
                // With three items, checking id 2 shows the text box. Any other choice hides it
                // and clears its text, so text typed earlier is not sent along with a fixed
                // reason.
                if (id == (items.size() - 1)) {
                    textInputLayout.setVisibility(View.VISIBLE);
                } else {
                    textInputLayout.setVisibility(View.GONE);
                    editText.setText("");
                }
            });
        }

        alert.setView(viewGroup);

        AlertDialog dialog = alert.create();

        viewGroup.findViewById(R.id.button_submit).setOnClickListener(view -> {

            int selectedId = radioGroup.getCheckedRadioButtonId();

            // -1 is what RadioGroup reports when no button is checked; the toast explains this and
            // the dialog stays open.
            if (selectedId == -1) {
                Toast.makeText(context, R.string.error_no_reason_selected, Toast.LENGTH_SHORT).show();
            } else {

                // The checked id is used as a child index, which is correct only while the
                // generated buttons occupy child positions 0 to n-1 in order.
                RadioButton radioButton = (RadioButton) radioGroup.getChildAt(selectedId);
                String reason = radioButton.getText().toString();

                // When custom reasons are off, the comment is an empty string rather than null.
                // The dialog is passed along open, so the callback must dismiss it if it should
                // close.
                result.onSubmit(
                        dialog,
                        reason,
                        allowCustomReason ? ((EditText) viewGroup.findViewById(R.id.edit_text)).getText().toString() : ""
                );
            }

        });

        // Cancel closes the dialog without calling the callback, so the caller never learns that
        // the user backed out.
        viewGroup.findViewById(R.id.button_cancel).setOnClickListener(view -> dialog.dismiss());

        dialog.show();
    }


    /**
     * The callback receives the still-open dialog, the text of the chosen button and the typed
     * comment, which is empty unless custom reasons are enabled.
     */
    public interface OnDialogResult {
        void onSubmit(AlertDialog dialog, String reason, String comment);
    }
}
