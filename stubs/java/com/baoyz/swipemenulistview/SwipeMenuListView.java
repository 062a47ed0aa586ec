// Stand-in for the SwipeMenuListView library (a ListView whose rows open a menu when swiped left), written for this app.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Each adapter row is wrapped in a frame that also holds its menu (the creator's items, side by
 * side at the row's right edge). A left drag wider than the touch slop moves the row; released
 * after a third of min(menu width, row width) it stays open. While open, a tap on an item calls
 * the listener (closing the menu when it returns false); a touch anywhere else closes it.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private final int touchSlop;
    private float downX, downY;
    private MenuRow touchRow, openRow;
    private int touchPosition, openPosition;
    private boolean swiping, swallow;
    private int tapIndex = -1;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.onMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        openRow = null;
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float x = ev.getX(), y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                swiping = false;
                swallow = false;
                tapIndex = -1;
                if (openRow != null) {
                    tapIndex = openRow.itemAt(x - openRow.getLeft(), y - openRow.getTop());
                    if (tapIndex < 0) {
                        closeMenu();
                        swallow = true;
                    }
                    return true;
                }
                touchPosition = pointToPosition((int) x, (int) y);
                View child = touchPosition == INVALID_POSITION ? null : getChildAt(touchPosition - getFirstVisiblePosition());
                touchRow = child instanceof MenuRow ? (MenuRow) child : null;
                break;
            case MotionEvent.ACTION_MOVE:
                if (swallow || tapIndex >= 0) {
                    return true;
                }
                float dx = x - downX;
                // Only a drag to the left opens a menu here. The library can also be set to swipe
                // right, which this stub does not offer.
                if (!swiping && touchRow != null && touchRow.menuWidth > 0 && dx < -touchSlop
                        && Math.abs(dx) > Math.abs(y - downY)) {
                    swiping = true;
                    cancel(ev);
                }
                if (swiping) {
                    touchRow.slide(Math.max(dx, -touchRow.menuWidth));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean up = ev.getActionMasked() == MotionEvent.ACTION_UP;
                if (swallow) {
                    swallow = false;
                    return true;
                }
                if (tapIndex >= 0) {
                    int index = tapIndex;
                    tapIndex = -1;
                    if (up && openRow != null && openRow.itemAt(x - openRow.getLeft(), y - openRow.getTop()) == index
                            && (onMenuItemClickListener == null
                            || !onMenuItemClickListener.onMenuItemClick(openPosition, openRow.menu, index))) {
                        closeMenu();
                    }
                    return true;
                }
                if (swiping) {
                    swiping = false;
                    if (up && downX - x >= Math.min(touchRow.menuWidth, touchRow.getWidth()) / 3f) {
                        touchRow.slide(-touchRow.menuWidth);
                        openRow = touchRow;
                        openPosition = touchPosition;
                    } else {
                        touchRow.slide(0);
                    }
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void cancel(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
    }

    private void closeMenu() {
        if (openRow != null) {
            openRow.slide(0);
            openRow = null;
        }
    }

    /** A row: the adapter's view on top of its menu strip. */
    private class MenuRow extends FrameLayout {
        final SwipeMenu menu;
        final LinearLayout strip;
        final int menuWidth;
        View content;

        MenuRow(Context context, SwipeMenu menu) {
            super(context);
            this.menu = menu;
            strip = new LinearLayout(context);
            int width = 0;
            for (SwipeMenuItem item : menu.getMenuItems()) {
                // Each item is shown only as its title text on its background. The library's menu
                // view also shows the item's icon, which this stub never draws.
                TextView view = new TextView(context);
                view.setText(item.title);
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.titleSize);
                view.setTextColor(item.titleColor);
                view.setGravity(Gravity.CENTER);
                view.setBackground(item.background);
                strip.addView(view, new LinearLayout.LayoutParams(item.width, ViewGroup.LayoutParams.MATCH_PARENT));
                width += item.width;
            }
            menuWidth = width;
            strip.setVisibility(GONE);
            addView(strip, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
        }

        void setContent(View view) {
            if (content != view) {
                if (content != null) {
                    removeView(content);
                }
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                content = view;
                addView(view);
            }
            slide(0);
        }

        /**
         * Moves the row to the new offset at once. The library animates opening and closing with a
         * scroller, so a released row glides into place there.
         */
        void slide(float dx) {
            content.setTranslationX(dx);
            strip.setVisibility(dx < 0 ? VISIBLE : GONE);
        }

        /** Index of the menu item under (x, y) in this row's coordinates, -1 when none. */
        int itemAt(float x, float y) {
            if (y < 0 || y >= getHeight()) {
                return -1;
            }
            float left = getWidth() - menuWidth;
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                float right = left + menu.getMenuItem(i).width;
                if (x >= left && x < right) {
                    return i;
                }
                left = right;
            }
            return -1;
        }
    }

    /** Wraps the app's adapter; each row view goes into a MenuRow. */
    private class MenuAdapter extends BaseAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuRow row = convertView instanceof MenuRow ? (MenuRow) convertView : null;
            if (row == null) {
                SwipeMenu menu = new SwipeMenu(getContext(), adapter.getItemViewType(position));
                if (menuCreator != null) {
                    menuCreator.create(menu);
                }
                row = new MenuRow(getContext(), menu);
            } else if (row == openRow) {
                openRow = null;
            }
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
}
