package com.privelix.davell.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to a new place while FLAG is set. The row under the
 * finger at ACTION_DOWN follows the finger: each time the finger reaches another row, the
 * DragListAdapter moves it there. While FLAG is false it is a plain ListView.
 */
public class DragListView extends ListView {
	/**
	 * Drag mode, shared by every instance; MainActivity toggles it.
	 */
	public static boolean FLAG = false;

	private int dragPosition = INVALID_POSITION;

	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// In drag mode every touch goes to onTouchEvent, not to the rows.
		return FLAG || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!FLAG) {
			return super.onTouchEvent(ev);
		}
		int position = pointToPosition((int) ev.getX(), (int) ev.getY());
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				dragPosition = position;
				// Keeps a parent (the pull-to-refresh layout) from taking the gesture.
				getParent().requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				if (dragPosition != INVALID_POSITION && position != INVALID_POSITION
						&& position != dragPosition && getAdapter() instanceof DragListAdapter) {
					((DragListAdapter) getAdapter()).move(dragPosition, position);
					dragPosition = position;
				}
				if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
					dragPosition = INVALID_POSITION;
				}
				break;
			default:
				dragPosition = INVALID_POSITION;
				break;
		}
		return true;
	}
}
