/*
 * Shows up to six full-screen pages side by side and snaps between them, keeping one highlighted
 * indicator dot in sync with the scroll position. onScrollChanged derives the current page from
 * the scroll offset and, when it changes, dims the old dot and brightens the new one. onTouchEvent
 * records where a drag began on its first move, and on release either moves one page or snaps back
 * to the nearest page through setPage. The page widths set by initScreenSize must equal the screen
 * width used in these calculations, or the derived page index drifts from what is shown.
 */
package cz.galrirex.denik;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.elvedex.app.R;
import de.tortador.newsapp.AppLog;
import de.tortador.newsapp.MainActivity;
import de.tortador.newsapp.Tools;

/**
 * A horizontal container with swipe-between-pages elements and page indicator dots.
 */
public class PageControl extends HorizontalScrollView {

	// the IDs, it is stupid but it works like a charm XD !
	private final static int[] DOT_IDS = new int[] { R.id.pagecontrol_dot_0, R.id.pagecontrol_dot_1,	R.id.pagecontrol_dot_2, R.id.pagecontrol_dot_3, R.id.pagecontrol_dot_4, R.id.pagecontrol_dot_5};
	private final static int[] IIDS = new int[] { R.id.mainnews_imageview_0, R.id.mainnews_imageview_1,	R.id.mainnews_imageview_2, R.id.mainnews_imageview_4, R.id.mainnews_imageview_3, R.id.mainnews_imageview_5};
	private final static int[] P_IDS = new int[] { R.id.pagecontrol_page_0, R.id.pagecontrol_page_1,	R.id.pagecontrol_page_2, R.id.pagecontrol_page_3, R.id.pagecontrol_page_4, R.id.pagecontrol_page_5};
	
	/**
	 * -1 means no drag is being tracked; it is set on the first ACTION_MOVE and cleared when a
	 * release is handled.
	 */
	private float downX = -1;
	private float downY = -1;
	private int page=0;
	/**
	 * Page at the moment the current drag started, compared on release to tell a quick swipe from
	 * a drag that has already crossed into another page.
	 */
	private int oldPage=0;
	/**
	 * Milliseconds from touch down to release below which a swipe counts as a page flip.
	 */
	private static final int SWIPE_MAX_TIME=425;
	
	public PageControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PageControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PageControl(Context context) {
		super(context);
	}
	
	/**
	 * Use to set here actual number of pages (max 6).
	 * @param actualNoOfPages
	 */
	public void setActualLength(int actualNoOfPages)
	{
		View panel=MainActivity.instance.findViewById(R.id.mainviewpagecontrolpanel);
		
		// E.g. 9 pages becomes 6; with 3, pages and dots 0 to 2 are shown and 3 to 5 hidden.
		if(actualNoOfPages>DOT_IDS.length)			
			actualNoOfPages=DOT_IDS.length;		// cannot display more dots
		
		for(int a=0; a<actualNoOfPages; a++)
		{
			panel.findViewById(DOT_IDS[a]).setVisibility(View.VISIBLE);
			findViewById(P_IDS[a]).setVisibility(View.VISIBLE);
		}
		
		// GONE rather than INVISIBLE, so hidden pages take no width and the scroll range ends at
		// the last shown page.
		for(int a=actualNoOfPages; a<DOT_IDS.length; a++)
		{
			panel.findViewById(DOT_IDS[a]).setVisibility(View.GONE);
			findViewById(P_IDS[a]).setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Sets the width of every page to the given screen width in pixels.
	 * @param screenW_px
	 */
	public void initScreenSize(int screenW_px)
	{		
		
		// Each page is made exactly one screen wide, which turns scrollX divided by screen width
		// into a page index. DOT_IDS.length is also used as the count for P_IDS and IIDS, so all
		// three arrays must hold six entries.
		for(int a=0; a<DOT_IDS.length; a++)
			findViewById(P_IDS[a]).setLayoutParams(new LinearLayout.LayoutParams(screenW_px, LayoutParams.FILL_PARENT));				
		
		for(int a=0; a<DOT_IDS.length; a++)
			try{
				ImageView iv=((ImageView)findViewById(IIDS[a]));		
				iv.setBackgroundColor(Color.BLACK);
			}catch(Exception e){
				// view has been recycled
			}
	}
	
	
	public void unloadImages()
	{
		// One try block covers all six pages, so an exception on one page stops the rest from
		// being cleared; clearImage catches its own errors.
		try{					// why there are try-catch -> best way to avoid null pointers
			
		ImageView iv0=((ImageView)findViewById(R.id.mainnews_imageview_0));
		clearImage(iv0);
		((TextView)findViewById(R.id.mainnews_textview_0)).setText("");	
		
		ImageView iv1=((ImageView)findViewById(R.id.mainnews_imageview_1));
		clearImage(iv1);
		((TextView)findViewById(R.id.mainnews_textview_1)).setText("");			
		
		ImageView iv2=((ImageView)findViewById(R.id.mainnews_imageview_2));
		clearImage(iv2);
		((TextView)findViewById(R.id.mainnews_textview_2)).setText("");			
		
		ImageView iv3=((ImageView)findViewById(R.id.mainnews_imageview_3));
		clearImage(iv3);
		((TextView)findViewById(R.id.mainnews_textview_3)).setText("");		
		
		ImageView iv4=((ImageView)findViewById(R.id.mainnews_imageview_4));
		clearImage(iv4);
		((TextView)findViewById(R.id.mainnews_textview_4)).setText("");			
		
		ImageView iv5=((ImageView)findViewById(R.id.mainnews_imageview_5));
		clearImage(iv5);
		((TextView)findViewById(R.id.mainnews_textview_5)).setText("");		
		
		
		}catch(Exception e){}
	}
	
	private void clearImage(ImageView iv)
	{
		try{
			iv.setImageDrawable(null);		
		}catch(Exception e){		
			}
	}
	
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {

		super.onScrollChanged(l, t, oldl, oldt);
		
		// Page before this scroll step; this local shadows the field oldPage, which holds the page
		// at drag start.
		int oldPage=page;
		int screenW= Tools.getScreenWidth();		// more stable then member

		// Rounds to the nearest page: with width 480, offset 1000 gives page 2 and remainder 40,
		// so the page stays 2; offset 1200 gives remainder 240, which reaches half, so the page
		// becomes 3.
		page=l/screenW;
		
		int intraPage=l-page*screenW;
		if(intraPage>=screenW/2)
			page++;
		
		
		// nothing to update if there is no change
		if(page!=oldPage)
			updateDots(oldPage, page);
	}
	private void log(String s)
	{
	}
	
	private void updateDots(int oldPage, int page)
	{		
				
		LinearLayout p=null;
		
		// The dots are looked up in the main view's page control panel when this view's tag is
		// "0".
		if("0".equals(this.getTag()))
		{
			View panel=MainActivity.instance.findViewById(R.id.mainviewpagecontrolpanel);
			p = (LinearLayout) panel.findViewById(DOT_IDS[oldPage]);
		}
							
		// The old dot is dimmed to alpha 100 of 255, then the new dot is made fully opaque.
		p.getBackground().setAlpha(100); // :-( no other way of doing it		
		if("0".equals(this.getTag()))
		{
			View panel=MainActivity.instance.findViewById(R.id.mainviewpagecontrolpanel);
			p=(LinearLayout) panel.findViewById(DOT_IDS[page]);
		}				
		p.getBackground().setAlpha(255);		
		
	}
	
	/**
	 * Quick set
	 */
	public void setPage(int p)
	{
		// Page p starts p screen widths in, e.g. page 2 at 960 with width 480; the smooth scroll
		// fires onScrollChanged, which updates the dots.
		int targetX=Tools.getScreenWidth()*p;
		smoothScrollTo(targetX, 0);
	}
	
	
	
	public void reset()
	{
		try{
			if(MainActivity.instance==null)		/* ensures that no error occurs if this is called before app fully starts */
				return;
										
			// Jumps without animation; the loop then dims every dot and lights only dot 0 to match
			// page 0.
			scrollTo(0, 0);
			for(int a=0; a<DOT_IDS.length; a++)
			{
				LinearLayout p=null;			
				if("0".equals(this.getTag()))
				{
					View panel=MainActivity.instance.findViewById(R.id.mainviewpagecontrolpanel);
					p=(LinearLayout) panel.findViewById(DOT_IDS[a]);
				}
				p.getBackground().setAlpha(100);
				if(a==0)
					p.getBackground().setAlpha(255);
			}
		}catch(Exception e)
		{
			AppLog.error(e);
		}
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		
		boolean consumed=true;
		
		switch (me.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			
			// A release with no recorded move, such as a tap, just snaps back to the current page.
			if (downX == -1) {
				setPage(page);
				return true;
			}

			// Positive when the finger moved left, toward the next page; negative when it moved
			// right.
			float horizontalShift = downX - me.getX();
			float verticalShift = downY - me.getY();
			long touchInterval=me.getEventTime()-me.getDownTime();		// millis

			int w = Tools.getScreenWidth();
						
			// The swipe threshold is one eighth of the screen width, e.g. 60 px at width 480.
			if (Math.abs(horizontalShift) > (w / 8)) {

				if (horizontalShift < 0)			// dragged to the left - previous page
				{
						// A flip needs the scroll to still be on the drag's start page and the
						// gesture to last less than SWIPE_MAX_TIME; otherwise the view settles on
						// the nearest page. Handled releases return true without calling super, so
						// the base class's own fling does not compete with setPage.
						if (page == oldPage && touchInterval<SWIPE_MAX_TIME)
							setPage(page - 1);
						else
							setPage(page); // return

					downX = -1;
					return true;
				} else if (horizontalShift > 0)		// next page
				{
					{
						if (page == oldPage && touchInterval<SWIPE_MAX_TIME)
							setPage(page + 1);
						else
							setPage(page); // return

						downX = -1;
						return true;
					}
				} else
					downX = -1;
			} else {								// under threshold for horizontal swipe
				{
					// doing nothing, resetting position
					setPage(page);
				
					downX = -1;
					return true;
				}
			}
			break;

		case MotionEvent.ACTION_MOVE:
			// The first move of a gesture records the start point and page; down events are not
			// used for this.
			if (downX == -1) {
				downX = me.getX();
				downY = me.getY();
				oldPage = page;
			}

			break;
		default:
		}
		// Down, move and unhandled events reach the base class, so ordinary dragging still scrolls
		// the view.
		consumed=super.onTouchEvent(me);
		
		return consumed;
		
	}
}
