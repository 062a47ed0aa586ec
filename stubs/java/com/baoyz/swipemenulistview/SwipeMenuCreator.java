// Stand-in for SwipeMenuListView's SwipeMenuCreator, written for this app.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
