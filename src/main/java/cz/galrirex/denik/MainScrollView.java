package cz.galrirex.denik;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import java.util.Vector;

/**
 * A ScrollView like GaleryScrollView, for article lists: it loads the pictures of the rows (and of
 * the gallery strip) that scroll into view.
 */
public class MainScrollView extends ScrollView {

	/** The rows on this view's panel, in order. */
	public Vector<TableRow> rows = new Vector<TableRow>();

	private HorizontalGalery galery;
	private boolean firstTimeDisplayed;

	public MainScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MainScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MainScrollView(Context context) {
		super(context);
	}

	public void setGalery(HorizontalGalery galery) {
		this.galery = galery;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		checkElements();
	}

	private boolean isInView(View v, Rect viewport) {
		Rect r = new Rect();
		v.getDrawingRect(r);
		offsetDescendantRectToMyCoords(v, r);
		return Rect.intersects(viewport, r);
	}

	/**
	 * Starts the picture loads of the rows and the gallery in the visible area.
	 */
	public void checkElements() {
		Rect viewport = new Rect(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight());
		for (TableRow row : rows) {
			if (!row.imageLoaded && row.getParent() != null && isInView(row, viewport)) {
				row.loadImage(null);
			}
		}
		if (galery != null && galery.getParent() != null && isInView(galery, viewport)) {
			galery.loadImages();
		}
	}

	/**
	 * Puts the placeholders back, so that the pictures load again when shown.
	 */
	public void unloadImages() {
		for (TableRow row : rows) {
			row.reset();
		}
	}

	public void reset() {
		scrollTo(0, 0);
		firstTimeDisplayed = true;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (firstTimeDisplayed) {
			firstTimeDisplayed = false;
			checkElements();
		}
		super.onDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		checkElements();
	}
}
