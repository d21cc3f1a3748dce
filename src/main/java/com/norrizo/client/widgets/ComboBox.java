package com.norrizo.client.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.norrizo.client.R;
import com.norrizo.data.CuData;

/**
 * Zone name field: free text with the zone names as suggestions, and an arrow that lists them
 * all. A name that is not in the list is kept as typed, so a new zone can be named here.
 */
public class ComboBox extends LinearLayout {

    private AutoCompleteTextView textView;
    private ImageButton dropDownButton;
    private ArrayAdapter<String> suggestionsAdapter;

    public ComboBox(Context context) {
        super(context);
        init();
    }

    public ComboBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        inflate(getContext(), R.layout.widget_combo_box, this);
        textView = (AutoCompleteTextView) findViewById(R.id.comboBoxText);
        textView.setThreshold(1);
        dropDownButton = (ImageButton) findViewById(R.id.comboBoxDropDown);
        dropDownButton.setOnClickListener(view -> showAllSuggestions());
    }

    /**
     * Reloads the suggestions from the zones the current user may put units in.
     */
    public void updateSuggestionSource() {
        suggestionsAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line,
                CuData.getEditableZoneNameList());
        textView.setAdapter(suggestionsAdapter);
    }

    /**
     * The typed prefix would filter the list, so the filter is cleared first.
     */
    private void showAllSuggestions() {
        if (suggestionsAdapter == null || !isEnabled()) {
            return;
        }
        textView.requestFocus();
        suggestionsAdapter.getFilter().filter(null, count -> textView.showDropDown());
    }

    /**
     * Does not open the suggestion list.
     */
    public void setText(String text) {
        textView.setText(text, false);
    }

    public String getText() {
        return textView.getText().toString();
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        textView.setEnabled(enabled);
        dropDownButton.setEnabled(enabled);
    }

    /**
     * The text field is what takes the focus, so the listener goes to it.
     */
    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        textView.setOnFocusChangeListener(listener);
    }
}
