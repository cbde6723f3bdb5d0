package cz.galrirex.denik;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's screen flipper, usable from layouts under its own name.
 */
public class ViewFlipper extends android.widget.ViewFlipper {

	public ViewFlipper(Context context) {
		super(context);
	}

	public ViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
