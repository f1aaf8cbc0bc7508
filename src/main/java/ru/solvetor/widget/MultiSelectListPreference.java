/*
 * The dialog's check state lives in mChecked, rebuilt from the stored string each time the dialog
 * opens and updated by each tap. On close it is turned back into the comma string, but only for OK
 * after at least one tap. Because the string is split on commas, a value that holds a comma would
 * come back as two values.
 */
package ru.solvetor.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list preference whose dialog lets several entries be chosen. The chosen values are stored as
 * one string, separated by commas; the change listener gets them as a CharSequence[].
 */
public class MultiSelectListPreference extends ListPreference {
    private static final String SEPARATOR = ",";
    /**
     * Indexed like getEntries and getEntryValues, which must have the same length.
     */
    private boolean[] mChecked;
    private boolean mChanged;

    public MultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        CharSequence[] entries = getEntries() == null ? new CharSequence[0] : getEntries();
        List<String> chosen = getChosenValues();
        mChecked = new boolean[entries.length];
        // Cleared on each opening, so OK without any tap leaves the value and listener alone.
        mChanged = false;
        for (int i = 0; i < entries.length; i++) {
            // Stored "a,c" with values a, b, c gives checks true, false, true.
            mChecked[i] = chosen.contains(getEntryValues()[i].toString());
        }
        builder.setMultiChoiceItems(entries, mChecked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                mChecked[which] = isChecked;
                mChanged = true;
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Cancel, or OK with no tap, keeps the old value. Checking and then unchecking the same
        // box still counts as a change.
        if (!positiveResult || !mChanged) {
            return;
        }
        List<CharSequence> selected = new ArrayList<>();
        for (int i = 0; i < mChecked.length; i++) {
            if (mChecked[i]) {
                selected.add(getEntryValues()[i]);
            }
        }
        // The listener can refuse by returning false; then the stored value and summary stay as
        // they were.
        if (callChangeListener(selected.toArray(new CharSequence[selected.size()]))) {
            setValue(TextUtils.join(SEPARATOR, selected));
            refreshSummary();
        }
    }

    /**
     * Shows the labels of the chosen values.
     */
    public void refreshSummary() {
        List<String> chosen = getChosenValues();
        List<CharSequence> labels = new ArrayList<>();
        CharSequence[] values = getEntryValues();
        // Without entry values the summary becomes empty.
        for (int i = 0; values != null && i < values.length; i++) {
            if (chosen.contains(values[i].toString())) {
                labels.add(getEntries()[i]);
            }
        }
        setSummary(TextUtils.join(", ", labels));
    }

    private List<String> getChosenValues() {
        String value = getValue();
        // Null or empty gives an empty list. Arrays.asList is fixed-size, which suits the
        // read-only uses here.
        return TextUtils.isEmpty(value) ? new ArrayList<String>() : Arrays.asList(value.split(SEPARATOR));
    }
}
