/*
 * Turns a linear list into a pager. A PagerSnapHelper, attached when the manager joins a
 * RecyclerView, snaps scrolling to one item. onInitComplete fires when a child attaches and the
 * manager holds exactly one child. onPageSelected fires with the snapped position each time
 * scrolling goes idle. onPageRelease fires for each detached child, with the direction of the
 * latest scroll, which the scroll overrides keep in drift before delegating.
 */
package com.velneren.chat.view;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.velneren.chat.interfaces.OnViewPagerListener;

/**
 * A LinearLayoutManager that pages one item at a time. It reports the first laid-out page, each
 * page the list settles on, and each page that leaves the screen.
 */
public class VideoLayoutManager extends LinearLayoutManager {

    private final PagerSnapHelper pagerSnapHelper = new PagerSnapHelper();
    private OnViewPagerListener onViewPagerListener;
    /** Sign of the last scroll: >= 0 moves to the next page. */
    private int drift;

    private final RecyclerView.OnChildAttachStateChangeListener childAttachListener =
            new RecyclerView.OnChildAttachStateChangeListener() {
                @Override
                public void onChildViewAttachedToWindow(View view) {
                    // Fires on any attach that finds exactly one child, not only the first one.
                    if (onViewPagerListener != null && getChildCount() == 1) {
                        onViewPagerListener.onInitComplete();
                    }
                }

                @Override
                public void onChildViewDetachedFromWindow(View view) {
                    if (onViewPagerListener != null) {
                        // drift >= 0 holds for a forward scroll and for the initial 0. After a
                        // swipe to the next page of a vertical list dy was positive, so the page
                        // leaving is reported with true.
                        onViewPagerListener.onPageRelease(drift >= 0, getPosition(view));
                    }
                }
            };

    public VideoLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public void setOnViewPagerListener(OnViewPagerListener listener) {
        this.onViewPagerListener = listener;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        pagerSnapHelper.attachToRecyclerView(view);
        // Removing first keeps the listener from being registered twice if the manager is attached
        // again.
        view.removeOnChildAttachStateChangeListener(childAttachListener);
        view.addOnChildAttachStateChangeListener(childAttachListener);
    }

    @Override
    public void onScrollStateChanged(int state) {
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            // The view the helper would snap to, which is the page now settled on; it is null when
            // there are no children.
            View snapView = pagerSnapHelper.findSnapView(this);
            if (snapView != null && onViewPagerListener != null) {
                int position = getPosition(snapView);
                // With 10 items, settling on position 9 passes true as the last-page flag.
                onViewPagerListener.onPageSelected(position, position == getItemCount() - 1);
            }
        }
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        drift = dy;
        return super.scrollVerticallyBy(dy, recycler, state);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        drift = dx;
        return super.scrollHorizontallyBy(dx, recycler, state);
    }
}
