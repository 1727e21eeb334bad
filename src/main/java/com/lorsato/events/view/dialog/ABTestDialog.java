/*
 * Builds an alert dialog with one row per ABTest value, in declaration order. Each row has a label
 * and a spinner of that test's choices, preselected from the app settings' ABTests map. Picking a
 * spinner item writes it into that shared Settings object at once. Save persists the settings,
 * sets the "ABTestOverride" preference to true and asks the user to restart. Reset only sets the
 * flag to false and dismisses.
 */
package com.lorsato.events.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorsato.events.LorsaTo;
import com.lorsato.events.R;
import com.lorsato.events.helper.Preferences;
import com.lorsato.events.model.ABTest;
import com.lorsato.events.model.Settings;
import com.lorsato.events.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ABTestDialog {
    public static void show(final Activity activity) {
        // Copied into a list so the adapter and getItem index the same fixed order of enum
        // constants.
        final List<ABTest> keys = new ArrayList<ABTest>(Arrays.asList(ABTest.values()));
        // One Settings instance is shared by every row's listener and the Save handler, so all
        // spinner edits collect here until Save.
        final Settings settings = LorsaTo.theApp.getSettings();

        ListView choices = new ListView(activity);
        ArrayAdapter<ABTest> adapter = new ArrayAdapter<ABTest>(activity, R.layout.ab_test_item, keys) {
            @Override
            public ABTest getItem(final int position) {
                return keys.get(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.ab_test_item, parent, false);
                }

                // The row's enum constant; its toString() is the label text, and it is the key
                // into settings.ABTests.
                final ABTest label = getItem(position);
                TextView labelView = (TextView) convertView.findViewById(R.id.ab_test_label);
                labelView.setText(label.toString());
                Spinner spinner = (Spinner) convertView.findViewById(R.id.ab_test_spinner);

                final List<String> options = new ArrayList<String>(Arrays.asList(label.choices));
                // Gives -1 when the map has no value for this test or the stored value is not one
                // of its choices; the spinner then keeps its default selection.
                int index = options.indexOf(settings.ABTests.get(label));
                spinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, options) {
                    public String getItem(final int position) {
                        return options.get(position);
                    }
                });
                // Select after the adapter is set, since setting an adapter resets the selection
                if (index >= 0) {
                    spinner.setSelection(index);
                }
                // Set on every getView call, recycled rows included, so the listener always closes
                // over the label and options of the row now shown.
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // i indexes the same options list that backs the spinner adapter, so it
                        // maps straight to a choice string.
                        settings.ABTests.put(label, options.get(i));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                return convertView;
            }
        };

        choices.setAdapter(adapter);

        new AlertDialog.Builder(activity)
            .setTitle("Change ABTest Settings")
            .setView(choices)
            .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Persists the whole shared settings object, with every spinner edit made
                    // while the dialog was open.
                    LorsaTo.theApp.saveABTestSettings(settings, null);
                    // The override flag is set only on Save, after the settings are handed to
                    // saveABTestSettings.
                    Preferences.get(activity).setBoolean("ABTestOverride", true);
                    Utils.showToast(activity, "Please restart the app.");
                }
            })
            .setNegativeButton("Reset", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Only the flag is cleared; choices already written into settings.ABTests stay
                    // in memory.
                    Preferences.get(activity).setBoolean("ABTestOverride", false);
                    dialogInterface.dismiss();
                }
            })
            .show();
    }
}
