/*
 * A dialog shows a list of label/value pairs in a RecyclerView. Tapping a row's label tints it,
 * passes that item's value to the caller's OnValueSelected, and dismisses the dialog 250 ms later.
 * The adapter creates one holder per visible row and binds each holder to an item by position, and
 * every holder shares the same selection callback.
 */
package com.norrizo.client.dialogs;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrizo.client.R;

import java.util.ArrayList;

public class ListSelectionDialog extends BaseDialog{

    /**
     * One row: label is the shown text and value is what the callback receives.
     */
    public static class ListSelectionItem {
        public String label;
        public int value;
        public ListSelectionItem(String label, int value) {
            this.label = label;
            this.value = value;
        }
    }
    public interface OnValueSelected{
        void onValueSelected(int value);
    }
    /**
     * Self-reference cleared after the first dismissal, so several taps within 250 ms dismiss only
     * once.
     */
    ListSelectionDialog mThis;
    RecyclerView optionsListView;
    public ListSelectionDialog(Context context, int themeResId, ArrayList<ListSelectionItem> items, OnValueSelected onValueSelected) {
        super(context, themeResId);
        setContentView(R.layout.dialog_list_selection);
        mThis = this;
        optionsListView = findViewById(R.id.listSelectionListView);

        // The caller is notified immediately; only the dismissal waits, which leaves the tint
        // visible briefly.
        ListSelectionRecyclerViewAdapter adapter = new ListSelectionRecyclerViewAdapter(items, selectedValue -> {
            onValueSelected.onValueSelected(selectedValue);

            // Each tap posts its own delayed runnable; the first one dismisses and nulls mThis,
            // and any later ones find it null and do nothing.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (mThis != null) {
                        mThis.dismiss();
                        mThis = null;
                    }
                }
            }, 250);
        });

        optionsListView.setAdapter(adapter);
        // The list is laid out vertically, one row per item, in list order.
        optionsListView.setLayoutManager(new LinearLayoutManager(context));
    }


    private class ListSelectionRecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        String labelString;
        /**
         * Cached on bind so the click reports the value of the item currently in this row.
         */
        Integer value;
        TextView label;
        OnValueSelected mOnValueSelectedListener;

        public ListSelectionRecyclerViewHolder(View itemView, OnValueSelected onValueSelectedListener) {
            super(itemView);

            label = itemView.findViewById(R.id.textView1);
            mOnValueSelectedListener = onValueSelectedListener;

        }

        public void onBind(ListSelectionItem item){
            labelString = item.label;
            value = item.value;

            label.setText(labelString);
            // Only the label view is clickable, not the whole row.
            label.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Tints the tapped label before reporting, giving feedback during the 250 ms before
            // dismissal.
            v.setBackground(getContext().getResources().getDrawable(R.color.blue_01));
            mOnValueSelectedListener.onValueSelected(value);
        }
    }


    private class ListSelectionRecyclerViewAdapter extends RecyclerView.Adapter<ListSelectionRecyclerViewHolder> {
        ArrayList<ListSelectionItem> values;
        OnValueSelected mOnValueSelectedListener;
        public ListSelectionRecyclerViewAdapter(ArrayList<ListSelectionItem> values, OnValueSelected onValueSelected) {
            this.values = values;
            this.mOnValueSelectedListener = onValueSelected;
        }

        @Override
        public ListSelectionRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_text_view_item, parent, false);
            return new ListSelectionRecyclerViewHolder(layoutView, mOnValueSelectedListener);
        }

        @Override
        public void onBindViewHolder(ListSelectionRecyclerViewHolder holder, int position) {
            holder.onBind(values.get(position));
        }

        @Override
        public int getItemCount() {
            return values.size();
        }
    }


}
