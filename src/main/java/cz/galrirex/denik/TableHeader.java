/*
 * Highlights a header while it is pressed by animating its header_fg child in on touch down and
 * out on release or cancel, but only while the header has a non-null tag, so an untagged header
 * gives no touch feedback.
 */
package cz.galrirex.denik;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import de.elvedex.app.R;
import de.tortador.newsapp.MainActivity;

public class TableHeader extends LinearLayout {

	public TableHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TableHeader(Context context) {
		super(context);
	}

	/**
	 * Highlights background by calling animations. This needs tag, which is not null
	 * 
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		Object o=getTag();
		
		// The tag is checked on every event, so a tag set or cleared during a press changes
		// whether the release hides the highlight.
		if(o!=null && ev.getAction()==MotionEvent.ACTION_DOWN)
		{
			// activate
			View header_fg=this.findViewById(R.id.header_fg);
			header_fg.setVisibility(View.VISIBLE);
	        Animation anim = AnimationUtils.loadAnimation(MainActivity.instance, R.anim.header_select);	        	
	        header_fg.startAnimation(anim);
		}else
		if(o!=null && ((ev.getAction()==MotionEvent.ACTION_UP ) ||
			(ev.getAction()==MotionEvent.ACTION_CANCEL)))
		{
			// deactivate
			View header_fg=this.findViewById(R.id.header_fg);
	        Animation anim = AnimationUtils.loadAnimation(MainActivity.instance, R.anim.header_deselect);
			header_fg.startAnimation(anim);
			header_fg.setVisibility(View.GONE);
		}
		
		// The return value always comes from the base class, so the highlight never changes
		// whether the event is consumed.
		return super.onTouchEvent(ev);
	}
}
