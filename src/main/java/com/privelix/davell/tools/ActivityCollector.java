/*
 * Keeps a static list of registered screens. finishAll finishes each screen that is not already
 * finishing, then empties the list, so the next flow starts with none.
 */
package com.privelix.davell.tools;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The screens of one flow, closed together when it ends.
 */
public class ActivityCollector {

    private static final List<Activity> activities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void finishAll() {
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
