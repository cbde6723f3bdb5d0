/*
 * Pages horizontally between seven full-screen weather pages and highlights one dot in the weather
 * panel for the page nearest the scroll position. Each scroll change recomputes the page by
 * rounding the offset to whole screen widths, and touch handling turns a quick swipe of more than
 * an eighth of the screen into a one-page flip, or otherwise snaps back. clickToNextCell steps
 * forward and wraps from the last page to the first.
 */
package cz.galrirex.denik;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import de.elvedex.app.R;
import de.tortador.newsapp.MainActivity;
import de.tortador.newsapp.Tools;

/**
 * A horizontal container with swipe-between-pages elements and page indicator dots
 * for the weather pages.
 */
public class PageWeatherControl extends HorizontalScrollView {
						
	/**
	 * Seven dots allow pages 0 to 6; getMaxPage derives the last index from this length.
	 */
	private final static int[] DOT_IDS=new int[]{R.id.pagecontrol_dot_0, R.id.pagecontrol_dot_1, R.id.pagecontrol_dot_2, R.id.pagecontrol_dot_3, R.id.pagecontrol_dot_4, R.id.pagecontrol_dot_5, R.id.pagecontrol_dot_6};
		
		/**
		 * -1 means no drag is being tracked; it is set on the first move and cleared when a
		 * release is handled.
		 */
		private float downX=-1;
		private float downY=-1;
		private int page=0;
		/**
		 * Page when the current drag began, compared on release.
		 */
		private int oldPage=0;
		private static final int SWIPE_MAX_TIME=425;

		public PageWeatherControl(Context context, AttributeSet attrs,
				int defStyle) {
			super(context, attrs, defStyle);
		}

		public PageWeatherControl(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public PageWeatherControl(Context context) {
			super(context);
		}				

		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			
			super.onScrollChanged(l, t, oldl, oldt);
			
			int oldPage=page;
			int screenW= Tools.getScreenWidth();		// more stable then member

			// E.g. width 480 and offset 2000 give page 4 with remainder 80, so the page stays 4;
			// offset 2200 gives remainder 280, so the page becomes 5.
			page=l/screenW;
			int intraPage=l-page*screenW;
			if(intraPage>=screenW/2)
				page++;
			
			
			// nothing to update if there is no change
			if(page!=oldPage)
				updateDots(oldPage, page);			
		}
												
		
		private void updateDots(int oldPage, int page)
		{
			
			// Dots are looked up in the weather panel of the main activity.
			View panel=MainActivity.instance.findViewById(R.id.weatherpagecontrolpanel);
			LinearLayout p = (LinearLayout) panel.findViewById(DOT_IDS[oldPage]);
			p.getBackground().setAlpha(100); // :-( no other way of doing it
			p=(LinearLayout) panel.findViewById(DOT_IDS[page]);
			p.getBackground().setAlpha(255);		
		}
			
		
		/**
		 * Quick set
		 */
		public void setPage(int p)
		{
			int targetX=Tools.getScreenWidth()*p;
			smoothScrollTo(targetX, 0);
		}
		
		
		
		public void reset()
		{
			if(MainActivity.instance==null)		/* ensures that no error occurs if this is called before app fully starts */
				return;
										
			// Jumps to page 0 without animation, then dims every dot and lights only dot 0.
			scrollTo(0, 0);
			for(int a=0; a<DOT_IDS.length; a++)
			{							
				View panel=MainActivity.instance.findViewById(R.id.weatherpagecontrolpanel);
				LinearLayout p=(LinearLayout)panel.findViewById(DOT_IDS[a]);											
				p.getBackground().setAlpha(100);			
				if(a==0)
					p.getBackground().setAlpha(255);						
			}
		}
		
		
		@Override
		public boolean onTouchEvent(MotionEvent me) {
			
			boolean consumed=true;
			
			switch (me.getAction()) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
																				
				if (downX == -1) {				
					setPage(page);
					return true;
				}

				float horizontalShift = downX - me.getX();
				float verticalShift = downY - me.getY();
				long touchInterval=me.getEventTime()-me.getDownTime();		// millis
							
				int w = Tools.getScreenWidth();
				
				// One eighth of the screen width, e.g. 60 px at width 480.
				if (Math.abs(horizontalShift)>(w/8)) {
					
					if (horizontalShift<0)	// previous page
					{						
							// A flip needs the scroll to still be on the start page and the
							// gesture to last less than 425 ms; otherwise the view snaps to the
							// nearest page.
							if (page==oldPage && touchInterval < SWIPE_MAX_TIME)
								setPage(page - 1);
							else				
								setPage(page); // return

							downX = -1;
							return true;
					} else if (horizontalShift>0)	// next page
							{
								if (page==oldPage && touchInterval < SWIPE_MAX_TIME)
									setPage(page + 1);
								else				
									setPage(page); // return

								downX = -1;
								return true;					
					} else
						downX = -1;
				} else {								// under threshold for horizontal swipe
															
					// doing nothing, resetting position					
					setPage(page);
					downX = -1;
					return true;										
				}
				break;

			case MotionEvent.ACTION_MOVE:
				// The first move of a gesture records the start point and page.
				if (downX == -1) {
					downX = me.getX();
					downY = me.getY();
					oldPage = page;
				}

				break;
			default:
			}
			// Other events reach the base class, so ordinary dragging still works.
			consumed=super.onTouchEvent(me);					
			return consumed;
			
		}

		public int getPage() {
			return page;
		}
		
		private int getMaxPage()
		{
			return (DOT_IDS.length-1);
		}
		
		public void clickToNextCell()
		{
			// E.g. page 3 goes to 4, and page 6 wraps to 0.
			if(page<getMaxPage())
				setPage(page+1);
			else 
				setPage(0);
		}
	}
