/*
 * Draws a vertical scroll bar for a RecyclerView. setRecycleView hooks the list's scroll events to
 * move the thumb and show or hide the bar, and a touch listener on the thumb turns drags into list
 * scrolls. The thumb position maps linearly between the list's scroll offset (0 to range minus
 * extent) and the thumb's travel (0 to extent minus thumb height). The bar starts hidden and
 * appears when the list is dragged with content taller than the bar, or when the thumb moves; it
 * hides 1.5 s after scrolling or a thumb touch ends. setRecycleView must run before any scroll or
 * drag, since both read the recyclerView field.
 */
package com.dalnonia.nxz.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnonia.nxz.R;

import unnamed.TaskExecutor;

public class DragScrollBar extends FrameLayout {
    public RecyclerView recyclerView;
    public float lastTouchY;
    public View thumbView;
    public int viewHeight;
    /**
     * scheduleHide posts this one shared instance, which lets each new schedule remove the one
     * still pending.
     */
    public Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(GONE);
        }
    };

    public DragScrollBar(@NonNull Context context) {
        this(context, null);
    }

    public DragScrollBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragScrollBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public DragScrollBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    public final void initView(Context context) {
        View view = View.inflate(context, R.layout.view_drag_scrollbar, this);
        thumbView = view.findViewById(R.id.view_scroll_bar);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Cached for the thumb's drag clamp and for the show check in the list's scroll listener.
        viewHeight = getMeasuredHeight();
    }

    public final void updateThumbPosition() {
        int contentHeight = recyclerView.computeVerticalScrollRange();
        int scrollExtent = recyclerView.computeVerticalScrollExtent();
        int verticalScrollOffset = recyclerView.computeVerticalScrollOffset();

        // Example: range 3000, extent 1000 and a 100 px thumb give scrollRange 2000 and
        // availableScrollHeight 900; offset 1000 puts the thumb at 900/2000*1000 = 450.
        int scrollRange = contentHeight - scrollExtent;
        int availableScrollHeight = scrollExtent - thumbView.getHeight();

        // Content no taller than the viewport has nothing to scroll, and returning here also
        // avoids dividing by zero.
        if (scrollRange == 0) {
            return;
        }

        thumbView.setY(availableScrollHeight * 1f / scrollRange * verticalScrollOffset);
    }

    public final void scrollByDrag(float rawDelta) {
        int contentHeight = recyclerView.computeVerticalScrollRange();
        int scrollExtent = recyclerView.computeVerticalScrollExtent();
        int scrollRange = contentHeight - scrollExtent;
        int availableScrollHeight = scrollExtent - thumbView.getHeight();

        // 数据项较多时，使用scrollToPosition并计算当前拖动位置所需的最适合的数据项位置
        if (recyclerView.getAdapter().getItemCount() < 5000) {
            // Below 5000 items the drag distance is scaled back to content pixels: with the
            // numbers above, a 9 px drag scrolls 2000/900*9 = 20 px.
            int dy = (int) (scrollRange * 1f / availableScrollHeight * rawDelta);
            recyclerView.scrollBy(0, dy);
        } else {
            // 滑块位置对应的滚动距离
            float viewHeightDist = thumbView.getY() * scrollRange / availableScrollHeight;
            // 根据视图滚动位置计算需要跳转到的位置
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // For long lists the visible rows give an average row height, dataHeight/dataCount.
            // The thumb's position, already updated by the touch listener, is turned into a
            // content offset and then into an adapter position to jump to.
            if (layoutManager != null) {
                OrientationHelper helper = OrientationHelper.createVerticalHelper(layoutManager);
                int firstVisiblePos = layoutManager.findFirstVisibleItemPosition();
                int lastVisiblePos = layoutManager.findLastVisibleItemPosition();
                View firstItemView = layoutManager.findViewByPosition(firstVisiblePos);
                View lastItemView = layoutManager.findViewByPosition(lastVisiblePos);
                int dataHeight = helper.getDecoratedEnd(lastItemView) - helper.getDecoratedStart(firstItemView);
                int dataCount = Math.abs(firstVisiblePos - lastVisiblePos) + 1;
                // Dragging down targets the last row visible at that offset, adding the extent and
                // subtracting one; dragging up targets the first row. Example: 10 visible rows
                // over 1000 px with viewHeightDist 5000 and extent 1000 gives 10*6000/1000-1 = 59
                // going down, and 10*5000/1000 = 50 going up.
                if (rawDelta > 0) {
                    // 向下拖动
                    recyclerView.scrollToPosition((int) (dataCount * (viewHeightDist + scrollExtent) / dataHeight) - 1);
                } else {
                    // 向上拖动
                    recyclerView.scrollToPosition((int) (dataCount * viewHeightDist / dataHeight));
                }
            }
        }
    }

    public final void scheduleHide() {
        // Removing first makes repeated calls restart the 1.5 s countdown instead of stacking
        // several hides.
        TaskExecutor.getInstance().removeCallbacks(hideRunnable);
        TaskExecutor.getInstance().postDelayed(hideRunnable, 1500L);
    }

    public void setRecycleView(RecyclerView recycleView) {
        // Without a list or an inflated thumb nothing is hooked up, and the bar keeps its current
        // visibility.
        if (recycleView == null || thumbView == null) {
            return;
        }

        setVisibility(GONE);

        recyclerView = recycleView;
        recycleView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        scheduleHide();
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        int contentHeight = DragScrollBar.this.recyclerView.computeVerticalScrollRange();
                        // The bar is shown only when the list's content is taller than the bar
                        // itself; otherwise it stays as it was.
                        if (viewHeight < contentHeight) {
                            setVisibility(VISIBLE);
                        }
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Every scroll, including those made by scrollByDrag, moves the thumb to match the
                // list's offset.
                updateThumbPosition();
            }
        });

        thumbView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        scheduleHide();
                        break;
                    case MotionEvent.ACTION_DOWN:
                        // Raw screen coordinates are used so the delta is not skewed by the thumb
                        // moving under the finger.
                        lastTouchY = ev.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (getVisibility() == GONE) {
                            setVisibility(VISIBLE);
                        }

                        float dragMove = ev.getRawY() - lastTouchY;
                        lastTouchY = ev.getRawY();
                        // The thumb is clamped inside the bar: its bottom may not pass viewHeight
                        // and its top may not go above 0. Example: viewHeight 1000 and a 100 px
                        // thumb at y 880 dragged 30 px would put its bottom at 1010, so y is set
                        // to 900.
                        float currentMove = thumbView.getY() + dragMove + thumbView.getMeasuredHeight();
                        if (currentMove >= viewHeight) {
                            thumbView.setY(viewHeight - thumbView.getMeasuredHeight());
                        } else if (thumbView.getY() + dragMove <= 0) {
                            thumbView.setY(0);
                        } else {
                            thumbView.setY(thumbView.getY() + dragMove);
                        }

                        // The unclamped finger delta is passed on, not the distance the thumb
                        // actually moved.
                        scrollByDrag(dragMove);
                        return true;
                }

                // Returning true for every action, ACTION_DOWN included, keeps the rest of the
                // gesture coming to this listener.
                return true;
            }
        });
    }

}
