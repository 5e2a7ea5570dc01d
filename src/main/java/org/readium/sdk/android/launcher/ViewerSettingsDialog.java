/*
 * Builds an alert dialog form for the reader settings: two spinners for the enum modes and two
 * digit fields for font size and column gap. The starting values travel in the fragment arguments,
 * so a dialog the fragment manager recreates with the empty constructor rebuilds the same form.
 * The listener comes either from the constructor or from the activity in onAttach. OK builds a new
 * ViewerSettings from the form and passes it to the listener; Cancel just closes.
 */
package org.readium.sdk.android.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

import org.readium.sdk.android.launcher.model.ViewerSettings;
import org.readium.sdk.android.launcher.model.ViewerSettings.ScrollMode;
import org.readium.sdk.android.launcher.model.ViewerSettings.SyntheticSpreadMode;

/**
 * Edits the reader's settings. OK hands the new ones to the listener, which is the activity the
 * dialog is shown in.
 */
public class ViewerSettingsDialog extends DialogFragment {

    /**
     * Receives the settings built when OK is pressed; Cancel never calls it.
     */
    public interface OnViewerSettingsChange {
        void onViewerSettingsChange(ViewerSettings viewerSettings);
    }

    /**
     * Argument keys; the same key must be used to write a value in the constructor and to read it
     * in onCreateDialog.
     */
    private static final String SPREAD = "spread";
    private static final String SCROLL = "scroll";
    private static final String FONT_SIZE = "fontSize";
    private static final String COLUMN_GAP = "columnGap";

    /**
     * Not kept in the arguments, so after recreation it is null until onAttach fills it from the
     * activity.
     */
    private OnViewerSettingsChange mListener;

    // For the fragment manager, which recreates the dialog from its arguments.
    public ViewerSettingsDialog() {
    }

    /**
     * Copies the four values out of originalSettings, so later edits go into a new ViewerSettings
     * and never into the original.
     */
    public ViewerSettingsDialog(OnViewerSettingsChange listener, ViewerSettings originalSettings) {
        mListener = listener;
        Bundle args = new Bundle();
        args.putSerializable(SPREAD, originalSettings.getSyntheticSpreadMode());
        args.putSerializable(SCROLL, originalSettings.getScrollMode());
        args.putInt(FONT_SIZE, originalSettings.getFontSize());
        args.putInt(COLUMN_GAP, originalSettings.getColumnGap());
        setArguments(args);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A listener given to the constructor wins; otherwise the activity must implement
        // OnViewerSettingsChange, or the cast throws ClassCastException.
        if (mListener == null) {
            mListener = (OnViewerSettingsChange) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // The enums come back from the Bundle as the same constants, so spinner() can find them
        // with indexOf.
        final Spinner spread = spinner(SyntheticSpreadMode.values(), args.getSerializable(SPREAD));
        final Spinner scroll = spinner(ScrollMode.values(), args.getSerializable(SCROLL));
        final EditText fontSize = numberField(args.getInt(FONT_SIZE));
        final EditText columnGap = numberField(args.getInt(COLUMN_GAP));

        LinearLayout form = new LinearLayout(getActivity());
        form.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels, e.g. 32 px at density 2.0; the bottom padding stays 0 above the
        // buttons.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        form.setPadding(padding, padding, padding, 0);
        addField(form, "Spread", spread);
        addField(form, "Scroll", scroll);
        addField(form, "Font size (%)", fontSize);
        addField(form, "Column gap (px)", columnGap);

        return new AlertDialog.Builder(getActivity())
                .setTitle("Reader settings")
                .setView(form)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The original values are read from args again here, so an emptied field
                        // falls back to what the dialog opened with.
                        mListener.onViewerSettingsChange(new ViewerSettings(
                                (SyntheticSpreadMode) spread.getSelectedItem(),
                                (ScrollMode) scroll.getSelectedItem(),
                                number(fontSize, args.getInt(FONT_SIZE)),
                                number(columnGap, args.getInt(COLUMN_GAP))));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private Spinner spinner(Object[] values, Object selected) {
        Spinner spinner = new Spinner(getActivity());
        ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(getActivity(), android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The spinner shows each constant's name and opens on the saved one, e.g. SINGLE is
        // position 2 in AUTO, DOUBLE, SINGLE.
        spinner.setSelection(Arrays.asList(values).indexOf(selected));
        return spinner;
    }

    private EditText numberField(int value) {
        EditText field = new EditText(getActivity());
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        // At most four digits, e.g. 9999, so the value parsed on OK fits in an int.
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        field.setText(String.valueOf(value));
        return field;
    }

    // An emptied field keeps the value the dialog opened with.
    private static int number(EditText field, int original) {
        String text = field.getText().toString();
        return text.isEmpty() ? original : Integer.parseInt(text);
    }

    private void addField(LinearLayout form, String label, View field) {
        TextView title = new TextView(getActivity());
        title.setText(label);
        form.addView(title);
        form.addView(field);
    }
}
