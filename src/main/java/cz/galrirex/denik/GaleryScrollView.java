/*
 * Loads thumbnails lazily for the image views registered with addImageView, so only images that
 * have scrolled into view are requested. Each view's tag holds its state: "0" once registered and
 * "1" once a load has started, so a view is fetched at most once per registration. The check runs
 * on every scroll change, and once on the first draw after reset, because a freshly filled gallery
 * may show images without any scroll event. The data array must hold one JSON entry per registered
 * view, in registration order, since entries are matched by index.
 */
package cz.galrirex.denik;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ScrollView;

import de.tortador.newsapp.AppLog;
import de.tortador.newsapp.Constants;
import de.tortador.newsapp.DataManager;
import de.tortador.newsapp.IDebugSwitch;
import de.tortador.newsapp.ImageLoadingTask;
import de.tortador.newsapp.MainActivity;

import java.util.Vector;

import org.json.JSONObject;

/**
 * A smart ScrollView that loads the images of its registered ImageViews once they become visible.
 * The purpose is to limit the number of simultaneously used images in memory.
 */
public class GaleryScrollView extends ScrollView implements IDebugSwitch{
	
	
	private boolean firstTimeDisplayed=false;
	/**
	 * Registered views in registration order; position cnt pairs with data[cnt].
	 */
	private Vector<ImageView> imageViews=new Vector<ImageView>();
	
	/**
	 * Per-image JSON entries, each read for its "src" field and indexed in parallel with
	 * imageViews.
	 */
	public JSONObject[] data;
	public JSONObject wholeGalleryDef;
	
	
	public GaleryScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GaleryScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GaleryScrollView(Context context) {
		super(context);
	}
	
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		checkElements();
	}
	
	private void checkElements()
	{
		// Visible region in content coordinates, e.g. scrollY 800 and height 600 give top 800 and
		// bottom 1400; the hit rects below are in each image view's parent coordinates.
		Rect viewport=new Rect(this.getScrollX(), this.getScrollY(), this.getScrollX()+this.getWidth(), this.getScrollY()+this.getHeight());
		Rect actualRect=new Rect();
		
		for (int cnt=0; cnt<imageViews.size(); cnt++)
		{					
			ImageView iv=imageViews.get(cnt);
			Object tag=iv.getTag();
			if("0".equals(tag))	// presuming this has not been loaded yet
			{
				iv.getHitRect(actualRect);
				if(Rect.intersects(viewport, actualRect))
				{
					// In offline mode the tag stays "0", so the view is tried again on a later
					// check.
					if(!MainActivity.isOfflineMode())	
					{
						// Set before the load starts, so scroll events that arrive during loading
						// skip this view.
						iv.setTag("1");					// avoid loading twice
						JSONObject iAmEvaluatingThis=data[cnt];
						try {
							String src=iAmEvaluatingThis.getString("src");
							// The thumbnail variant of the URL is resolved first, so the cache
							// lookup and the download use the same key.
							src=DataManager.getImageURLFromImageURL(src, DataManager.IMG_GALERY_THUMBNAIL);					
							if(MainActivity.cached(src))
							{
								Bitmap b=MainActivity.getCachedBitmap(src);							
								if(b!=null)		// this is correct result, but we will regenerate if it is null
									iv.setImageBitmap(b);								
								else					
									new ImageLoadingTask(iv, Constants.SCREEN_GALERY).executeNowOrLater(src);
							}								
							else
								new ImageLoadingTask(iv, Constants.SCREEN_GALERY).executeNowOrLater(src);
						} catch (Exception e) {
							AppLog.error(e);
						}					
					}
				}
			}						
		}		
	}
	
	public void addImageView(ImageView iv)
	{
		imageViews.add(iv);
		iv.setTag("0");
	}
	
	public void reset()
	{
		this.imageViews.removeAllElements();
		smoothScrollTo(0, 0);
		// Makes the next onDraw run checkElements once, for the views registered after this reset.
		firstTimeDisplayed=true;
	}
	
	public void unloadImages()
	{
		// Only drawables are cleared and tags are left as they are, so checkElements does not
		// request these views again.
		for(int a=0; a<imageViews.size(); a++)
			imageViews.get(a).setImageDrawable(null);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {

		if(firstTimeDisplayed)
		{
			checkElements();
			firstTimeDisplayed=false;		
		}
			
		super.onDraw(canvas);
	}
}
