package cz.galrirex.denik;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.elvedex.app.R;
import de.tortador.newsapp.AppLog;
import de.tortador.newsapp.DataManager;
import de.tortador.newsapp.IDebugSwitch;
import de.tortador.newsapp.ImageLoadingTask;
import de.tortador.newsapp.MainActivity;
import de.tortador.newsapp.Tools;

import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Horizontal row of cells, each with a title and an image, separated by 5-dip spacers. Images are
 * requested only by loadImages.
 */
public class HorizontalGalery extends LinearLayout implements IDebugSwitch {

	
	// to remember list of cells to facilitate image loading. Otherwise I would have to search whole hierarchy
	private Vector<LinearLayout> cells=new Vector<LinearLayout>();
	
	public HorizontalGalery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public HorizontalGalery(Context context) {
		super(context);
	}
	
	


	/**
	 * Initializes this gallery with the necessary json elements
	 * @param jsonarr Json elements that contain the json data for each cell.
	 * @param rootLayout layout used as parent when inflating the cells, so that their
	 * layout parameters are supported.
	 */
	public void init(List<JSONObject> jsonarr, LinearLayout rootLayout)
	{
		// A null or empty list returns early and leaves the existing cells as they are.
		if((jsonarr==null) || (jsonarr.size()<=0))
			return;
		
		LayoutInflater li=(LayoutInflater)MainActivity.instance.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout lll=(LinearLayout)findViewById(R.id.hgalerypanel);
		// Only the cell list is cleared; views already added to the panel stay there.
		cells.removeAllElements();
		
		int c=jsonarr.size();						
		for(int a=0; a<c; a++)
		{
			try
			{
				// An entry without "titel" throws and is skipped together with its spacers. For
				// the first entry this also drops the leading spacer.
				JSONObject iAmEvaluatingThis=jsonarr.get(a);
				String title=iAmEvaluatingThis.getString("titel");			
				
				// Leading spacer, so the first cell has a gap on both sides like the others.
				if(a==0)	// initial
				{
					LinearLayout ll=new LinearLayout(MainActivity.instance);
					ll.setLayoutParams(new LinearLayout.LayoutParams(Tools.pixelsToDip(5), LayoutParams.FILL_PARENT));
					lll.addView(ll);										
				}
				
				LinearLayout innerLayout=(LinearLayout)li.inflate(R.layout.horizontalgalerycell, rootLayout, false);		// false here, because we add the view to the layout later.
				// The cell keeps its JSON so that loadImages can read "picture" from it later.
				innerLayout.setTag(iAmEvaluatingThis);
				TextView tv=(TextView)innerLayout.findViewById(R.id.hgalerycell_textview);
				tv.setText(title);
				ImageView iv=(ImageView)innerLayout.findViewById(R.id.hgalerycell_imageview);
				iv.setTag("0");
				lll.addView(innerLayout);		// this way we set the layout parameters according to the parent element				
				cells.add(innerLayout);			// this is here for speed up
				
				LinearLayout ll=new LinearLayout(MainActivity.instance);				
				ll.setLayoutParams(new LinearLayout.LayoutParams(Tools.pixelsToDip(5), LayoutParams.FILL_PARENT));
				lll.addView(ll);						
			}catch(Exception e){		
			}							
		}
	}
	
	/**
	 * Starts loading the images of all cells that have not been loaded yet.
	 * Does nothing in offline mode.
	 */
	public void loadImages()
	{
		if(MainActivity.isOfflineMode())
			return;
		
		// over all elements
		for(int cnt=0; cnt<cells.size(); cnt++)
		{					
			LinearLayout ww=cells.get(cnt);
			ImageView iv=(ImageView)ww.findViewById(R.id.hgalerycell_imageview);
			Object tag=iv.getTag();
			if("0".equals(tag))	// presuming this has not been loaded yet
			{
				// The tag is set before the request, so an entry that fails here is not retried on
				// the next call.
				iv.setTag("1");					// avoid loading twice
				try
				{																		
					JSONObject iAmEvaluatingThis=(JSONObject)(ww.getTag());
					String src=iAmEvaluatingThis.getString("picture");			
					ImageLoadingTask task=new ImageLoadingTask(iv, MainActivity.instance.getMainViewFlipper().getDisplayedChild());
					task.executeNowOrLater(DataManager.getImageURLFromImageURL(src, DataManager.IMG_GALLERY_PREVIEW));
				} catch (Exception e) {
					AppLog.error(e);
				}				
			}			
		}
	}
}
