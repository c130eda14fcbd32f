/*
 * Shows a dialog for picking a date and time for one of two time options, then reports the chosen
 * option type and the resulting epoch milliseconds to a TimeSelectListener. configure sets the
 * listener, the option and the start time before the dialog is created. The arrow buttons move
 * selectedTime by whole days, showDate labels the day relative to today, and the complete button
 * combines the shown day with the picker's hour and minute. One Calendar is shared by all these
 * steps, so each step relies on the fields the previous one left set.
 */
package com.renrilor.bus;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.util.Calendar;

public class TimePickerDialogFragment extends DialogFragment implements View.OnClickListener {

    public interface TimeSelectListener {
        void onTimeSelected(int type, long timeMillis);
    }

    /**
     * Either 0 or 1; it chooses which of the two option views is highlighted and which type is
     * reported.
     */
    private int selectedOption = 0;
    private long selectedTime;
    private TimeSelectListener listener;
    private TextView timeOption1View;
    private TextView timeOption2View;
    private TimePicker timePicker;
    private ImageButton prevDateButton;
    private ImageButton nextDateButton;
    private TextView dateLabel;
    /**
     * Shared working calendar: showDate leaves it at midnight of the shown day, and the complete
     * button then sets only the hour and minute on top of that.
     */
    private Calendar calendar;
    /**
     * Computed once in onCreate, so the today, yesterday and tomorrow labels stay relative to the
     * day the fragment was created.
     */
    private long startOfToday;
    private DateFormat dateFormat;

    private void highlightTimeOption(int selectedType) {
        // Any type other than 0 or 1 leaves both views unchanged.
        switch (selectedType) {
            case 0:
                timeOption1View.setBackgroundResource(R.drawable.dialog_btn_bg);
                timeOption2View.setBackground(null);
                timeOption1View.setTextColor(b.g.a.a_2.a(getActivity(), R.color.white));
                timeOption2View.setTextColor(b.g.a.a_2.a(getActivity(), R.color.main_text));
                break;
            case 1:
                timeOption1View.setBackground(null);
                timeOption2View.setBackgroundResource(R.drawable.dialog_btn_bg);
                timeOption1View.setTextColor(b.g.a.a_2.a(getActivity(), R.color.main_text));
                timeOption2View.setTextColor(b.g.a.a_2.a(getActivity(), R.color.white));
                break;
        }
    }

    private void showDate(long timeMillis) {
        calendar.setTimeInMillis(timeMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Rounded, so a 23- or 25-hour day around a clock change still counts as one.
        int dayOffset = (int) Math.round((calendar.getTimeInMillis() - startOfToday) / 86400000.0);
        // For example, a selectedTime one day before today gives a dayOffset of -1 and the
        // yesterday label; two days ahead falls through to the long date format.
        if (dayOffset == 0) {
            dateLabel.setText(getString(R.string.search_path_option_time_today));
        } else if (dayOffset == -1) {
            dateLabel.setText(getString(R.string.search_path_option_time_yesterday));
        } else if (dayOffset == 1) {
            dateLabel.setText(getString(R.string.search_path_option_time_tomorrow));
        } else {
            dateLabel.setText(dateFormat.format(calendar.getTime()));
        }
    }

    public void configure(TimeSelectListener listener, int selectedType, long timeMillis) {
        this.listener = listener;
        this.selectedOption = selectedType;
        this.selectedTime = timeMillis;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Cancel closes the dialog without calling the listener.
            case R.id.bt_cancel:
                onDismiss(getDialog());
                break;
            case R.id.bt_complete:
                if (listener != null) {
                    // getHour and getMinute exist from Android M on, and older releases use the
                    // older getters for the same values. Seconds and milliseconds stay zero from
                    // showDate, so on a day without a clock change 14:30 gives that day's midnight
                    // plus 52,200,000 ms.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int hour = timePicker.getHour();
                        int minute = timePicker.getMinute();
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                    } else {
                        int hour = timePicker.getCurrentHour();
                        int minute = timePicker.getCurrentMinute();
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                    }
                    listener.onTimeSelected(selectedOption, calendar.getTimeInMillis());
                }
                onDismiss(getDialog());
                break;
            case R.id.ibtn_date_left:
                // Moves by a fixed 86,400,000 ms. selectedTime keeps its time of day, while
                // showDate rounds to whole days for the label.
                selectedTime -= 86400000L;
                showDate(selectedTime);
                break;
            case R.id.ibtn_date_right:
                selectedTime += 86400000L;
                showDate(selectedTime);
                break;
            case R.id.tv_btn_time_01:
                selectedOption = 0;
                highlightTimeOption(selectedOption);
                break;
            case R.id.tv_btn_time_02:
                selectedOption = 1;
                highlightTimeOption(selectedOption);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment restored from saved state closes at once and skips the setup below;
        // onCreateDialog then closes it again and returns no dialog.
        if (savedInstanceState != null) {
            dismiss();
            return;
        }
        // Today's midnight is taken from the current clock in the default time zone and kept as
        // the reference for dayOffset.
        this.calendar = Calendar.getInstance();
        this.calendar.setTimeInMillis(System.currentTimeMillis());
        this.calendar.set(Calendar.HOUR_OF_DAY, 0);
        this.calendar.set(Calendar.MINUTE, 0);
        this.calendar.set(Calendar.SECOND, 0);
        this.calendar.set(Calendar.MILLISECOND, 0);
        this.startOfToday = this.calendar.getTimeInMillis();
        this.dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            dismiss();
            return null;
        }
        Dialog dialog = new Dialog(getActivity(), R.style.AppTheme_Transparent);
        dialog.setContentView(R.layout.dialog_fagment_option_time);

        this.timeOption1View = (TextView) dialog.findViewById(R.id.tv_btn_time_01);
        this.timeOption2View = (TextView) dialog.findViewById(R.id.tv_btn_time_02);
        this.timeOption1View.setOnClickListener(this);
        this.timeOption2View.setOnClickListener(this);
        highlightTimeOption(this.selectedOption);

        this.timePicker = (TimePicker) dialog.findViewById(R.id.tp_time_picker);
        this.prevDateButton = (ImageButton) dialog.findViewById(R.id.ibtn_date_left);
        this.prevDateButton.setOnClickListener(this);
        this.nextDateButton = (ImageButton) dialog.findViewById(R.id.ibtn_date_right);
        this.nextDateButton.setOnClickListener(this);
        this.dateLabel = (TextView) dialog.findViewById(R.id.tv_btn_date);

        // The picker is filled from selectedTime before showDate runs, because showDate resets the
        // shared calendar to midnight.
        this.calendar.setTimeInMillis(this.selectedTime);
        this.timePicker.setCurrentHour(this.calendar.get(Calendar.HOUR_OF_DAY));
        this.timePicker.setCurrentMinute(this.calendar.get(Calendar.MINUTE));
        // The date arrows step from selectedTime, so a time of 0 or less starts them at today.
        if (this.selectedTime <= 0) this.selectedTime = this.startOfToday;
        showDate(this.selectedTime);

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
