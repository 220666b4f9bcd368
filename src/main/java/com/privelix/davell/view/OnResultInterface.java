package com.privelix.davell.view;

import java.util.ArrayList;
import java.util.Map;

/**
 * Receives the rows of a DragListAdapter in their new order after a row has been dragged.
 */
public interface OnResultInterface {
	void saveResult(ArrayList<Map<String, Object>> result);
}
