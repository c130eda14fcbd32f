/*
 * Shows a dialog with two radio groups, a search mode and a line choice, preset from the values
 * given to configure; on the complete button it reports the chosen pair to the OptionListener.
 * configure must be called before the dialog is created, because onCreateDialog reads the stored
 * mode and line. A fragment recreated from saved state closes itself, since its listener and
 * values are held only in fields.
 */
package com.renrilor.bus;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

public class OptionDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Line choice is 0, 1 or 2. Mode is one of the codes 1, 16 or 3, and any other mode value also
     * preselects the third button.
     */
    private int selectedLine = 0;
    private int selectedMode = 0;
    private OptionListener listener;
    private RadioGroup modeGroup;
    private RadioGroup lineGroup;

    public interface OptionListener {
        void onOptionSelected(int mode, int line);
    }

    public void configure(OptionListener listener, int mode, int line) {
        this.listener = listener;
        this.selectedMode = mode;
        this.selectedLine = line;
    }

    @Override
    public void onClick(View view) {
        // The cancel button shares this handler; its click skips the report and only reaches
        // onDismiss.
        if (view.getId() == R.id.bt_complete && this.listener != null) {
            int checkedId = this.modeGroup.getCheckedRadioButtonId();
            View modeButton = this.modeGroup.findViewById(checkedId);
            int modeIndex = this.modeGroup.indexOfChild(modeButton);
            // The child index is only a fallback, because the three known buttons map back to the
            // same codes that onCreateDialog reads, e.g. rbtn_option_mode_02 gives 16.
            int modeId = modeIndex;
            if (checkedId == R.id.rbtn_option_mode_03) {
                modeId = 3;
            } else if (checkedId == R.id.rbtn_option_mode_02) {
                modeId = 16;
            } else if (checkedId == R.id.rbtn_option_mode_01) {
                modeId = 1;
            }
            int lineCheckedId = this.lineGroup.getCheckedRadioButtonId();
            View lineButton = this.lineGroup.findViewById(lineCheckedId);
            // The line is the button's position in its group, which matches configure's 0, 1 and 2
            // only while the line buttons sit in the order 01, 02, 03.
            int lineId = this.lineGroup.indexOfChild(lineButton);
            this.listener.onOptionSelected(modeId, lineId);
        }
        onDismiss(getDialog());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            dismiss();
            return null;
        }
        Dialog dialog = new Dialog(getActivity(), R.style.AppTheme_Transparent);
        dialog.setContentView(R.layout.dialog_fagment_option);

        this.modeGroup = (RadioGroup) dialog.findViewById(R.id.rg_option_mode_group);
        if (this.selectedMode == 1) {
            this.modeGroup.check(R.id.rbtn_option_mode_01);
        } else if (this.selectedMode == 16) {
            this.modeGroup.check(R.id.rbtn_option_mode_02);
        } else {
            this.modeGroup.check(R.id.rbtn_option_mode_03);
        }

        this.lineGroup = (RadioGroup) dialog.findViewById(R.id.rg_option_line_group);
        if (this.selectedLine == 1) {
            this.lineGroup.check(R.id.rbtn_option_line_02);
        } else if (this.selectedLine == 2) {
            this.lineGroup.check(R.id.rbtn_option_line_03);
        } else {
            this.lineGroup.check(R.id.rbtn_option_line_01);
        }

        Button cancelBtn = (Button) dialog.findViewById(R.id.bt_cancel);
        Button completeBtn = (Button) dialog.findViewById(R.id.bt_complete);

        cancelBtn.setOnClickListener(this);
        completeBtn.setOnClickListener(this);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
