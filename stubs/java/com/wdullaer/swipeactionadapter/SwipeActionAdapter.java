// Stand-in for the SwipeActionAdapter library (swipe actions on ListView rows), written for this app.
package com.wdullaer.swipeactionadapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.EnumMap;
import java.util.Map;

/**
 * Wraps a ListAdapter: each row goes into a frame that shows, under the row, the background
 * layout of the direction it is being dragged in. A horizontal drag (wider than the touch slop and
 * than its vertical part) released at least a fifth of the row width away is a swipe: normal,
 * or far when beyond farSwipeFraction of the row width. If hasActions says so, onSwipe gets the
 * position and direction, then notifyDataSetChanged when shouldDismiss.
 */
public class SwipeActionAdapter extends BaseAdapter {

    public interface SwipeActionListener {
        boolean hasActions(int position, SwipeDirection direction);

        boolean shouldDismiss(int position, SwipeDirection direction);

        void onSwipe(int[] position, SwipeDirection[] direction);
    }

    /**
     * The threshold is fixed here. The library lets it be changed through setNormalSwipeFraction,
     * which this stub lacks.
     */
    private static final float NORMAL_SWIPE_FRACTION = 0.2f;

    private final ListAdapter adapter;
    private final Map<SwipeDirection, Integer> backgrounds = new EnumMap<>(SwipeDirection.class);
    private float farSwipeFraction = 0.5f;
    private SwipeActionListener listener;
    private ListView listView;

    // The gesture in progress, in the list's coordinates.
    private Row row;
    private float downX, downY;
    private boolean swiping;

    public SwipeActionAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /**
     * A drag is seen by the list's OnTouchListener, or by the row itself when a view inside the
     * row took the touch.
     */
    public SwipeActionAdapter setListView(ListView listView) {
        this.listView = listView;
        listView.setOnTouchListener((view, event) -> onTouch(event, null));
        return this;
    }

    public SwipeActionAdapter addBackground(SwipeDirection direction, int layoutId) {
        backgrounds.put(direction, layoutId);
        return this;
    }

    public SwipeActionAdapter setFarSwipeFraction(float farSwipeFraction) {
        this.farSwipeFraction = farSwipeFraction;
        return this;
    }

    public SwipeActionAdapter setSwipeActionListener(SwipeActionListener listener) {
        this.listener = listener;
        return this;
    }

    /** from: the row that received the event in its own coordinates, null for the list's. */
    private boolean onTouch(MotionEvent event, Row from) {
        float x = event.getX(), y = event.getY();
        if (from != null) {
            x += from.getLeft() - listView.getScrollX();
            y += from.getTop() - listView.getScrollY();
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (from == null && row != null) {
                    return false; // the row already reported this touch
                }
                int position = listView.pointToPosition((int) x, (int) y);
                View child = position == ListView.INVALID_POSITION ? null
                        : listView.getChildAt(position - listView.getFirstVisiblePosition());
                row = child instanceof Row ? (Row) child : null;
                downX = x;
                downY = y;
                swiping = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (row == null) {
                    return false;
                }
                float dx = x - downX;
                if (!swiping && Math.abs(dx) > ViewConfiguration.get(listView.getContext()).getScaledTouchSlop()
                        && Math.abs(dx) > Math.abs(y - downY)) {
                    swiping = true;
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    if (from == null) {
                        listView.onTouchEvent(cancel);
                    } else {
                        from.cancelChildren(cancel);
                        listView.requestDisallowInterceptTouchEvent(true);
                    }
                    cancel.recycle();
                }
                if (swiping) {
                    row.slide(dx, direction(dx, row.getWidth()));
                }
                return swiping;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                Row swiped = row;
                boolean wasSwiping = swiping;
                row = null;
                swiping = false;
                if (swiped == null || !wasSwiping) {
                    return false;
                }
                // The row snaps back with no animation. In the library the row glides back, and a
                // dismissed row is animated out of the list, while here only notifyDataSetChanged
                // follows.
                swiped.slide(0, null);
                float distance = x - downX;
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(distance) >= NORMAL_SWIPE_FRACTION * swiped.getWidth()) {
                    swipe(listView.getPositionForView(swiped), direction(distance, swiped.getWidth()));
                }
                return true;
        }
        return false;
    }

    private SwipeDirection direction(float dx, int width) {
        boolean far = Math.abs(dx) > farSwipeFraction * width;
        if (dx < 0) {
            return far ? SwipeDirection.DIRECTION_FAR_LEFT : SwipeDirection.DIRECTION_NORMAL_LEFT;
        }
        return far ? SwipeDirection.DIRECTION_FAR_RIGHT : SwipeDirection.DIRECTION_NORMAL_RIGHT;
    }

    private void swipe(int position, SwipeDirection direction) {
        if (listener == null || position == ListView.INVALID_POSITION || !listener.hasActions(position, direction)) {
            return;
        }
        boolean dismiss = listener.shouldDismiss(position, direction);
        // Each call here carries one position and one direction. The library can gather several
        // dismissed rows into one onSwipe call, which is why the parameters are arrays.
        listener.onSwipe(new int[]{position}, new SwipeDirection[]{direction});
        if (dismiss) {
            notifyDataSetChanged();
        }
    }

    /** A row: the wrapped adapter's view over the background of the current drag direction. */
    private class Row extends FrameLayout {
        private final Map<SwipeDirection, View> shown = new EnumMap<>(SwipeDirection.class);
        View content;

        Row(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            boolean down = event.getActionMasked() == MotionEvent.ACTION_DOWN;
            if (down) {
                onTouch(event, this);
            } else if (onTouch(event, this)) {
                return true;
            }
            return super.dispatchTouchEvent(event);
        }

        void cancelChildren(MotionEvent cancel) {
            super.dispatchTouchEvent(cancel);
        }

        void setContent(View view) {
            if (content != view) {
                if (content != null) {
                    removeView(content);
                }
                content = view;
                addView(view);
            }
            slide(0, null);
        }

        void slide(float dx, SwipeDirection direction) {
            content.setTranslationX(dx);
            for (View background : shown.values()) {
                background.setVisibility(GONE);
            }
            Integer layoutId = direction == null ? null : backgrounds.get(direction);
            if (layoutId != null) {
                View background = shown.get(direction);
                if (background == null) {
                    background = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
                    shown.put(direction, background);
                    addView(background, 0);
                }
                background.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Row row = convertView instanceof Row ? (Row) convertView : new Row(parent.getContext());
        row.setContent(adapter.getView(position, row.content, parent));
        return row;
    }

    @Override
    public int getCount() {
        return adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return adapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return adapter.isEnabled(position);
    }
}
