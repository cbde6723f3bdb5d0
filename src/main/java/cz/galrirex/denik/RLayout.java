/*
 * Shows a foreground highlight over the layout while it is pressed: the header_fg child is
 * animated in on touch down and animated out and hidden on release or cancel.
 */
package cz.galrirex.denik;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import de.elvedex.app.R;
import de.tortador.newsapp.MainActivity;

public class RLayout extends RelativeLayout {

	public RLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RLayout(Context context) {
		super(context);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		if(ev.getAction()==MotionEvent.ACTION_DOWN)
		{
			// activate
			View header_fg=this.findViewById(R.id.header_fg);
			header_fg.setVisibility(View.VISIBLE);
	        Animation anim = AnimationUtils.loadAnimation(MainActivity.instance, R.anim.header_select);	        	
	        header_fg.startAnimation(anim);
		}else
		if((ev.getAction()==MotionEvent.ACTION_UP ) ||
			(ev.getAction()==MotionEvent.ACTION_CANCEL))
		{
			// deactivate
			View header_fg=this.findViewById(R.id.header_fg);
	        Animation anim = AnimationUtils.loadAnimation(MainActivity.instance, R.anim.header_deselect);
			header_fg.startAnimation(anim);
			header_fg.setVisibility(View.GONE);
		}
		
		// Up and cancel events arrive only if this view consumed the down event, which the base
		// class does when the layout is clickable.
		return super.onTouchEvent(ev);
	}
}
