/*
 * Backs a list of titled checkbox rows in which only the row at the given default position starts
 * checked. Each getView call inflates a fresh row, sets its label from titleList and records its
 * CheckBox in chkArray. It checks the box only when the position equals defaultCheckedPosition, so
 * callers can read a row's checkbox through getItem once that row has been built.
 */
package com.quanenix.vmm.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quanenix.vmm.R;

import java.util.ArrayList;

public class OptionsAdapter extends BaseAdapter {

    Context                     mContext;
    ArrayList<CheckBox>         chkArray;
    String[]                    titleList;
    int                         defaultCheckedPosition = 0;

    public OptionsAdapter(Context c, String[] titles, final int defaultPosition) {

        mContext = c;
        chkArray = new ArrayList<CheckBox>();
        // One slot per row, filled by getView, so a row built again replaces its own checkbox.
        for (int i = 0; i < titles.length; i++) chkArray.add(null);
        titleList = titles;
        defaultCheckedPosition = defaultPosition;
    }

    public int getCount() {
        return titleList.length;
    }

    /**
     * Returns the CheckBox last built for this row, or null while getView has not yet run for that
     * position.
     */
    public Object getItem(int position) {
        return chkArray.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View           itemView;
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        itemView = inflater.inflate(R.layout.tablecell_checkboxlist, null);

        TextView    txtLabel = (TextView) itemView.findViewById(R.id.txtLabel);
        CheckBox    chkCheckBox = (CheckBox) itemView.findViewById(R.id.chkCheckBox);

        chkArray.set(position, chkCheckBox);
        txtLabel.setText(titleList[position]);
        // Both states are set explicitly on every build; e.g. with a default of 2, rows 0, 1 and 3
        // come out unchecked and only row 2 is checked.
        if (position == defaultCheckedPosition){
            chkCheckBox.setChecked(true);
        }
        else{
            chkCheckBox.setChecked(false);
        }

        return itemView;
    }
}
