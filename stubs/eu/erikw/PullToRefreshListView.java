// Stand-in for the eu.erikw pull-to-refresh ListView library. A downward drag that starts while
// the list is scrolled to its top and is released after travelling REFRESH_DISTANCE_DP or more
// calls OnRefreshListener.onRefresh(); the list stays refreshing until onRefreshComplete(), which
// also stamps the time shown in the header's last-updated text. The header is a ListView header,
// so item click positions are handed on with the header count taken off (0 = adapter's first item).
package eu.erikw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public static final int REFRESH_DISTANCE_DP = 60;

    private static final int STATE_IDLE = 0;
    private static final int STATE_PULL = 1;
    private static final int STATE_RELEASE = 2;
    private static final int STATE_REFRESHING = 3;

    private int state = STATE_IDLE;
    private OnRefreshListener onRefreshListener;
    private boolean showLastUpdatedText;
    private DateFormat lastUpdatedDateFormat = SimpleDateFormat.getDateTimeInstance();
    private Date lastUpdated;

    private LinearLayout header;
    private TextView headerText;
    private TextView lastUpdatedText;

    private float refreshDistance;
    private int touchSlop;
    private float startY;
    private boolean tracking;
    private boolean pulling;

    public PullToRefreshListView(Context context) {
        super(context);
        init();
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        refreshDistance = REFRESH_DISTANCE_DP * getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        header = new LinearLayout(getContext());
        header.setOrientation(LinearLayout.VERTICAL);
        header.setGravity(Gravity.CENTER_HORIZONTAL);
        headerText = new TextView(getContext());
        headerText.setGravity(Gravity.CENTER);
        lastUpdatedText = new TextView(getContext());
        lastUpdatedText.setGravity(Gravity.CENTER);
        header.addView(headerText);
        header.addView(lastUpdatedText);
        addHeaderView(header, null, false);
        setState(STATE_IDLE);
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    public void setShowLastUpdatedText(boolean showLastUpdatedText) {
        this.showLastUpdatedText = showLastUpdatedText;
        updateLastUpdatedText();
    }

    public void setLastUpdatedDateFormat(SimpleDateFormat lastUpdatedDateFormat) {
        this.lastUpdatedDateFormat = lastUpdatedDateFormat;
        updateLastUpdatedText();
    }

    public void onRefreshComplete() {
        lastUpdated = new Date();
        setState(STATE_IDLE);
    }

    public boolean isRefreshing() {
        return state == STATE_REFRESHING;
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        if (listener == null) {
            super.setOnItemClickListener(null);
            return;
        }
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemClick(parent, view, position - getHeaderViewsCount(), id);
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = state != STATE_REFRESHING && isAtTop();
                pulling = false;
                startY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!tracking) break;
                float dy = ev.getY() - startY;
                if (!pulling) {
                    if (dy <= touchSlop) break;
                    // the drag is ours from here on: the rows and the list's own scrolling let go
                    pulling = true;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                setState(dy >= refreshDistance ? STATE_RELEASE : STATE_PULL);
                // The header follows a third of the drag and snaps back on release, without the
                // library's bounce-back animation.
                header.setPadding(0, (int) Math.max(0, dy / 3), 0, 0);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                if (!pulling) break;
                pulling = false;
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && state == STATE_RELEASE && onRefreshListener != null) {
                    setState(STATE_REFRESHING);
                    onRefreshListener.onRefresh();
                } else {
                    setState(STATE_IDLE);
                }
                return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean isAtTop() {
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
    }

    private void setState(int newState) {
        state = newState;
        switch (state) {
            case STATE_PULL:
                // Only text changes here, while the library's header also shows an arrow and a
                // progress spinner.
                headerText.setText("Pull to refresh");
                break;
            case STATE_RELEASE:
                headerText.setText("Release to refresh");
                break;
            case STATE_REFRESHING:
                headerText.setText("Loading...");
                break;
        }
        // collapsed to nothing while idle
        int visibility = state == STATE_IDLE ? View.GONE : View.VISIBLE;
        headerText.setVisibility(visibility);
        if (state != STATE_PULL && state != STATE_RELEASE) header.setPadding(0, 0, 0, 0);
        updateLastUpdatedText();
    }

    private void updateLastUpdatedText() {
        if (lastUpdated != null) {
            lastUpdatedText.setText("Last Updated: " + lastUpdatedDateFormat.format(lastUpdated));
        }
        boolean show = state != STATE_IDLE && showLastUpdatedText && lastUpdated != null;
        lastUpdatedText.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
