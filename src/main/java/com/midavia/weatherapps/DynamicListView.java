/*
 * List view that lets the user drag a row by its drag area to reorder the public items list. A
 * touch on the drag area copies the row into a bitmap that is drawn over the list while the real
 * row is hidden. Each move shifts that bitmap, calls checkSwap to exchange the dragged item with a
 * neighbour, and calls handleAutoScroll near the edges. Lifting the pointer animates the bitmap
 * into the row's slot, but only once scrolling has stopped. The touch code, the swap code and the
 * scroll listener share the dragged, above and below ids, the drag offsets and the flags.
 */
package com.midavia.weatherapps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.midavia.weatherkitty.R;

import java.util.ArrayList;

public class DynamicListView extends ListView {
	public DynamicListView(Context context) {
		super(context);
		initScrollSpeed(context);
	}

	public DynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScrollSpeed(context);
	}

	public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initScrollSpeed(context);
	}

	/**
	 * Animates a Rect by interpolating each edge linearly, e.g. a top going from 100 to 300 at
	 * fraction 0.5 gives 200; the cast truncates any fraction of a pixel.
	 */
	private static final TypeEvaluator<Rect> boundsEvaluator = new TypeEvaluator<Rect>() {
		public Rect evaluate(float fraction, Rect startValue, Rect endValue) {
			return new Rect(interpolate(startValue.left, endValue.left, fraction), interpolate(startValue.top, endValue.top, fraction),
					interpolate(startValue.right, endValue.right, fraction), interpolate(startValue.bottom, endValue.bottom, fraction));
		}

		private int interpolate(int start, int end, float fraction) {
			return (int)(start + fraction*(end-start));
		}
	};

	/**
	 * Position of the dragged row when the drag started; hoverBounds is the live rectangle the
	 * floating bitmap is drawn in.
	 */
	private Rect originalBounds;
	private Rect hoverBounds;
	BitmapDrawable dragDrawable;
	private int pointerY = -1;
	private int downY  = -1;
	private int downX  = -1;
	/**
	 * Each swap resets downY to the pointer, so the distance already covered is moved into this
	 * offset; the hover top is always originalBounds.top + dragOffset + (pointerY − downY).
	 */
	int dragOffset = 0;
	boolean isDragging = false;
	boolean autoScrolling = false;
	private int scrollSpeed = 0;
	/**
	 * checkSwap exchanges entries here by the adapter positions of visible rows, so the indices of
	 * this list are expected to match adapter positions.
	 */
	public ArrayList<ReorderItem> items;

	/**
	 * Stable ids of the rows above and below the dragged one, and of the dragged row itself; -1
	 * means none.
	 */
	long aboveItemId = -1;
	long draggedItemId = -1;
	long belowItemId = -1;

	private int activePointerId = -1;
	/**
	 * Set when the pointer is released while the list is still scrolling; the scroll listener
	 * completes the drop once scrolling goes idle.
	 */
	boolean pendingDrop = false;
	int scrollState = OnScrollListener.SCROLL_STATE_IDLE;

	private void initScrollSpeed(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		// Pixels scrolled per auto-scroll step, which shrink on denser screens: density 2 gives 7
		// and density 3 gives 5. Every constructor comes through here, so the listener is always
		// registered.
		scrollSpeed = (int) (15.0F / density);
		setOnScrollListener(scrollListener);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The floating bitmap is drawn after the children so that it sits on top of them.
		super.dispatchDraw(canvas);
		if (dragDrawable != null)  {
			dragDrawable.draw(canvas);
		}
	}

	/**
	 * Searches only attached children, with child i mapped to adapter position firstVisible + i.
	 * It returns null for a row scrolled out of view, and it requires the adapter to be a
	 * StableIdAdapter.
	 */
	public final View getViewForId(long itemId) {
		int firstVisiblePosition = getFirstVisiblePosition();
		StableIdAdapter adapter = (StableIdAdapter) getAdapter();
		for(int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			long id = adapter.getItemId(firstVisiblePosition+i);
			if(id == itemId) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Reads the neighbour ids by current adapter position, so after a swap they follow the new
	 * order; when the dragged row is not visible, position −1 is used.
	 */
	final void updateNeighborIds(long itemId) {
		View draggedView = getViewForId(itemId);
		int position = draggedView == null ? -1 : getPositionForView(draggedView);
		StableIdAdapter adapter = (StableIdAdapter)getAdapter();
		aboveItemId = adapter.getItemId(position - 1);
		belowItemId = adapter.getItemId(position + 1);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Masking removes the pointer-index bits so that multi-touch actions match these cases.
		switch(event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				downX = (int) event.getX();
				downY = (int) event.getY();
				activePointerId = event.getPointerId(0);
				dragOffset = 0;
				int position = pointToPosition(downX, downY);
				if (position != INVALID_POSITION) {
					View child = getChildAt(position - getFirstVisiblePosition());
					// Dragging only starts when the touch lands on the item's drag area
					if (downX > getWidth() - child.findViewById(R.id.location_list_item_dragArea).getWidth() - 10) {
						// Example: in a list 1080 wide with a drag area 100 wide, downX must
						// exceed 970, which allows 10 pixels of slack to the left of the area.
						draggedItemId = getAdapter().getItemId(position);

						int w = child.getWidth();
						int h = child.getHeight();
						int top = child.getTop();
						int left = child.getLeft();

						// Renders the row into a bitmap of the same size and outlines it with a
						// 2-pixel white stroke. The drawable starts at the row's own bounds so
						// that it appears exactly over the row.
						Bitmap bitmap = Bitmap.createBitmap(child.getWidth(), child.getHeight(), Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(bitmap);
						child.draw(canvas);

						Canvas c = new Canvas(bitmap);
						Rect r = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
						Paint p = new Paint();
						p.setStyle(Paint.Style.STROKE);
						p.setStrokeWidth(2);
						p.setColor(Color.WHITE);
						c.drawBitmap(bitmap, 0, 0, null);
						c.drawRect(r, p);

						BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
						originalBounds = new Rect(left, top, left + w, top + h);
						hoverBounds = new Rect(originalBounds);
						drawable.setBounds(hoverBounds);
						dragDrawable = drawable;

						// Only the floating copy should show, but the hidden row keeps its slot in
						// the layout.
						child.setVisibility(View.INVISIBLE);
						isDragging = true;

						updateNeighborIds(draggedItemId);
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				cancelDrag();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Only lifting the pointer that began the gesture ends the drag; other fingers are
				// ignored.
				int pointerIndex = (event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT) & 0xff;
				int pointerId = event.getPointerId(pointerIndex);
				if (pointerId == activePointerId) {
					stopDrag();
				}
				break;
			case MotionEvent.ACTION_UP:
				stopDrag();
				break;
			case MotionEvent.ACTION_MOVE:
				// stopDrag and cancelDrag reset the pointer id to −1, so moves arriving after a
				// drop are passed to the list unchanged.
				if (activePointerId == -1) {
					break;
				}
				int index = event.findPointerIndex(activePointerId);
				pointerY = (int)event.getY(index);
				int dY = pointerY - downY;

				if (isDragging) {
					// Example: original top 200, dragOffset 0 and a finger moved 50 down place the
					// bitmap at top 250.
					hoverBounds.offsetTo(originalBounds.left, originalBounds.top + dY + dragOffset);
					dragDrawable.setBounds(hoverBounds);
					invalidate();

					checkSwap();

					autoScrolling = false;
					handleAutoScroll();
					// Skipping super.onTouchEvent keeps the list from treating the drag as its own
					// scroll gesture.
					return false;
				}

				break;
		}
		return super.onTouchEvent(event);
	}

	final void handleAutoScroll() {
		Rect bnds = hoverBounds;
		int offset = computeVerticalScrollOffset();
		int height = getHeight();
		int extent = computeVerticalScrollExtent();
		int range = computeVerticalScrollRange();
		int hoverViewTop = bnds.top;
		int hoverHeight = bnds.height();

		// Scrolls up when the bitmap reaches the top and content lies above, and scrolls down when
		// its bottom reaches the list height and offset + extent < range. Each call scrolls by one
		// step only; onScrollStateChanged repeats the call while autoScrolling is set.
		if (hoverViewTop <= 0 && offset > 0) {
			smoothScrollBy(-scrollSpeed, 0);
			autoScrolling = true;
		} else if (hoverViewTop + hoverHeight >= height && (offset + extent) < range) {
			smoothScrollBy(scrollSpeed, 0);
			autoScrolling = true;
		} else {
			autoScrolling = false;
		}
	}

	final void checkSwap() {
		int dY = pointerY - downY;
		// A swap happens when the hover top passes below the top of the row beneath, or rises
		// above the top of the row overhead.
		final int hoverViewTop = originalBounds.top + dragOffset + dY;

		final View belowView = getViewForId(belowItemId);
		final View mobileView = getViewForId(draggedItemId);
		final View aboveView = getViewForId(aboveItemId);

		boolean isBelow = (belowView != null) && (hoverViewTop > belowView.getTop());
		boolean isAbove = (aboveView != null) && (hoverViewTop < aboveView.getTop());

		if (isBelow || isAbove) {
			final long switchId = isBelow ? belowItemId : aboveItemId;
			View switchView = isBelow ? belowView : aboveView;
			final int originalItem = getPositionForView(mobileView);

			if (switchView == null) {
				updateNeighborIds(draggedItemId);
				return;
			}

			int switchItem = getPositionForView(switchView);
			// The two list entries trade places and the adapter rebinds, so each of the two views
			// now shows the other item.
			ReorderItem tmp = items.get(originalItem);
			items.set(originalItem, items.get(switchItem));
			items.set(switchItem, tmp);
			((BaseAdapter)getAdapter()).notifyDataSetChanged();

			// Captured dY is added to dragOffset in onPreDraw, so resetting downY keeps the hover
			// position continuous.
			downY = pointerY;

			final int switchViewStartTop = switchView.getTop();

			// After the rebind, the old dragged slot shows the neighbour item, so it becomes
			// visible while the slot now holding the dragged item is hidden.
			mobileView.setVisibility(View.VISIBLE);
			switchView.setVisibility(View.INVISIBLE);

			updateNeighborIds(draggedItemId);

			final ViewTreeObserver observer = getViewTreeObserver();
			observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					// Runs once after relayout: the displaced row is translated back to its old
					// top and animated to its new place over 150 ms.
					observer.removeOnPreDrawListener(this);

					View switchView = getViewForId(switchId);

					dragOffset += dY;
					int switchViewNewTop = switchView.getTop();
					int delta = switchViewStartTop - switchViewNewTop;

					switchView.setTranslationY(delta);

					ObjectAnimator animator = ObjectAnimator.ofFloat(switchView, TRANSLATION_Y, 0);
					animator.setDuration(150);
					animator.start();

					return true;
				}
			});
		}
	}

	/**
	 * Without an active or pending drag this just cancels. Otherwise it clears the flags, and if
	 * the list is scrolling it marks pendingDrop and returns for the listener to call again. At
	 * idle it animates the bitmap from its current bounds to the dragged row's top, with the list
	 * disabled until the end.
	 */
	final void stopDrag() {
		final View draggedView = this.getViewForId(draggedItemId);
		if (!isDragging && !pendingDrop) {
			cancelDrag();
		} else {
			isDragging = false;
			pendingDrop = false;
			autoScrolling = false;
			activePointerId = -1;

			// Finish the drop once the list has stopped scrolling
			if (scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
				pendingDrop = true;
				return;
			}

			hoverBounds.offsetTo(originalBounds.left, draggedView.getTop());
			ObjectAnimator hoverViewAnimator = ObjectAnimator.ofObject(dragDrawable, "bounds", boundsEvaluator, hoverBounds);
			hoverViewAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					invalidate();
				}
			});

			hoverViewAnimator.addListener(new AnimatorListenerAdapter() {
				public void onAnimationStart(Animator animation) {
					setEnabled(false);
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// After the drop the ids and bitmap are cleared and the real row is shown
					// again.
					aboveItemId = -1;
					draggedItemId = -1;
					belowItemId = -1;
					draggedView.setVisibility(VISIBLE);
					dragDrawable = null;
					setEnabled(true);
					invalidate();
				}
			});

			hoverViewAnimator.start();
		}
	}

	private void cancelDrag() {
		// Restores the row without animation, and only when a drag was active; the flags and
		// pointer id are reset in every case.
		View mobileView = getViewForId(draggedItemId);
		if (isDragging) {
			aboveItemId = -1;
			draggedItemId = -1;
			belowItemId = -1;
			mobileView.setVisibility(VISIBLE);
			dragDrawable = null;
			invalidate();
		}
		isDragging = false;
		autoScrolling = false;
		activePointerId = -1;
	}

	private OnScrollListener scrollListener = new OnScrollListener() {
		private int lastFirstVisible = -1;
		private int lastVisibleCount = -1;
		private int firstVisible;
		private int visibleCount;
		private int scrollState;

		@Override
		public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
			this.firstVisible = firstVisible;
			this.visibleCount = visibleCount;

			// The first callback only seeds the remembered values, so no swap check runs on it.
			lastFirstVisible = (lastFirstVisible == -1) ? this.firstVisible : lastFirstVisible;
			lastVisibleCount = (lastVisibleCount == -1) ? this.visibleCount : lastVisibleCount;

			// Auto-scrolling moves rows under a stationary finger, so a change in the first
			// visible row or the last visible index refreshes the neighbours and rechecks the
			// swap; both checks may run in one callback.
			if ((this.firstVisible != lastFirstVisible) && isDragging && (draggedItemId != -1)) {
				updateNeighborIds(draggedItemId);
				checkSwap();
			}

			if ((this.firstVisible + this.visibleCount != lastFirstVisible + lastVisibleCount) && isDragging && (draggedItemId != -1)) {
				updateNeighborIds(draggedItemId);
				checkSwap();
			}

			lastFirstVisible = this.firstVisible;
			lastVisibleCount = this.visibleCount;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			this.scrollState = scrollState;
			// The outer field is what stopDrag reads. Once the list is idle with rows visible,
			// this either continues auto-scrolling or finishes a pending drop.
			DynamicListView.this.scrollState = scrollState;
			if (visibleCount > 0 && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
				if (isDragging && autoScrolling) {
					handleAutoScroll();
				} else if (pendingDrop) {
					stopDrag();
				}
			}
		}
	};
}
