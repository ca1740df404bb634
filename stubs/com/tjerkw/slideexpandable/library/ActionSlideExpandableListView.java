// Stand-in for the slide-expandable list library's ActionSlideExpandableListView. The app places
// it in the slide menu's layout and fills it with the settings rows of a plain ListAdapter
// (CustomExpandableListAdapter, a BaseAdapter); no row expands, so it is a ListView.
package com.tjerkw.slideexpandable.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ActionSlideExpandableListView extends ListView {

    public ActionSlideExpandableListView(Context context) {
        super(context);
    }

    public ActionSlideExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionSlideExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
