/*
 * Adapts SeekArcAC for the thermostat screens. setBlue picks the progress colour from two colour
 * resources. setOnSeekArcChangeListener wraps a SeekArc-typed listener in a SeekArcAC one, so
 * callers receive this SeekArc rather than the base type.
 */
package com.privelix.davell.view;

import android.content.Context;
import android.util.AttributeSet;

import com.privelix.davell.R;

/**
 * The dial of the thermostat screens: the AC dial with a blue (cooling) or warm progress colour,
 * and a listener that is handed this class.
 */
public class SeekArc extends SeekArcAC {

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlue(boolean blue) {
        // true selects cold_color and false selects arc_color; the colour is read again from
        // resources on every call.
        setProgressColor(getResources().getColor(blue ? R.color.cold_color : R.color.arc_color));
    }

    public void setOnSeekArcChangeListener(final OnSeekArcChangeListener l) {
        // The wrapper forwards each of the three callbacks unchanged except for the view,
        // replacing the base-typed argument with SeekArc.this.
        super.setOnSeekArcChangeListener(new SeekArcAC.OnSeekArcChangeListener() {
            @Override
            public void onProgressChanged(SeekArcAC seekArc, int progress, boolean fromUser) {
                l.onProgressChanged(SeekArc.this, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekArcAC seekArc) {
                l.onStartTrackingTouch(SeekArc.this);
            }

            @Override
            public void onStopTrackingTouch(SeekArcAC seekArc) {
                l.onStopTrackingTouch(SeekArc.this);
            }
        });
    }

    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);
        void onStartTrackingTouch(SeekArc seekArc);
        void onStopTrackingTouch(SeekArc seekArc);
    }
}
