package de.tortador.newsapp;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.apps.analytics.easytracking.EasyTracker;

import cz.galrirex.denik.GaleryScrollView;
import cz.galrirex.denik.ViewFlipper;

import de.elvedex.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity   extends Activity implements Runnable,Constants, IDebugSwitch
{	public static MainActivity instance;
	public static boolean IS_OFFLINE_MODE;
	/********************************
	 ******* DATA
	 ********************************/
	public DataManager dataManager;


	/**
	 * Flipper child indices of the screens left behind, newest last; homePressed unloads them all.
	 */
	private ArrayList<Integer> screenHistory = new ArrayList<Integer>();


	/********************************
	 * MAIN VIEW FLIPPER
	 ********************************/
	ViewFlipper main_viewflipper;

	/********************************
	 * WEBVIEWS
	 ********************************/
	private WebView articleWebView,helpWebView;
	private String lastArticleData;
	private int lastArticleIndex;
	private JSONObject lastArticle;
	private List<JSONObject> lastArticleArrayForNavigation = new ArrayList<JSONObject>();
	/********************************
	 * DENIK CHOOSER
	 *******************************/
	private String denikSelectionAction;




	/**
	 * Background task bound to one flipper screen; contextId is the child index it loads for (2
	 * for articles, 7 for the gallery). Cancellation is cooperative: doWork must poll isCanceled()
	 * itself.
	 */
	public abstract class WorkerThread extends Thread {

		private boolean canceled;
		private int contextId;
		
		@Override
		public final void run() {
			// The task is listed in bgTasks only while running, so only running tasks are reached
			// when all tasks are cancelled.
			bgTasks.add(this);
			try {
				if(!this.isCanceled())
					this.doWork();
			} catch (Throwable e) {
				log("WorkerThread: "+e);
			}
			bgTasks.remove(this);
		}
		
		protected abstract void doWork();

		public boolean isCanceled() {
			return canceled;
		}
		
		public void cancel() {
			this.canceled=true;
		}
		
		public WorkerThread(int cxId) {
			this.contextId = cxId;
		}
		
		public int getContextId() {
			return this.contextId;
		}
	}
	
	
	
	
	
	
	
	
	/********************************
	 ********************************
	 ********************************
	 * BUTTON HANDLERS
	 ********************************
	 ********************************
	 ********************************/

	



	/**
	 * Page control pressed on article
	 */
	public void pageControlPressed(View b)
	{
		try {
		if(!isOfflineMode())
		{
			// The button tag must hold a numeric string; anything else throws and ends in cc.error
			// below.
			int linkIndex = Integer.parseInt((String)b.getTag());
			ViewFlipper vf = (ViewFlipper)findViewById(R.id.main_viewflipper);
			String url = null,linkShort = null;
			
			// Link, short link and the navigation list are only set when coming from child 0; from
			// any other screen url and linkShort stay null.
			if(vf.getDisplayedChild()== 0)
			{url = dataManager.getMainNewsLink(linkIndex);
			 linkShort = dataManager.getMainNewsLinkShort(linkIndex);
			
			lastArticle = dataManager.getMainNewsArticle(linkIndex);
			lastArticleIndex = linkIndex;
			this.lastArticleArrayForNavigation = dataManager.getMainNews().data;}
			
			// The current screen is pushed before switching, so going back returns here.
			screenHistory.add(vf.getDisplayedChild());
			
			// TRACK EVENT
			trackArticle(linkShort);
			
			// STOP OLD
			articleWebView.stopLoading();
			articleWebView.clearView();
			
			showArticleNavBars(false);
			
			// set top banner
			ImageView iv = (ImageView)findViewById(R.id.article_denik_title_img);
			try
			{iv.setImageDrawable(this.dataManager.getOrtImage(dataManager.getMainNewsAttr(linkIndex, "ressortName") , dataManager.getMainNewsAttr(linkIndex,"ressortBeschr")));
			}
			catch(Exception e)                                                                                                                          
				{iv.setImageResource(R.drawable.denik);}
		
			
			
			// check if article is locally cached
			
			boolean articleSaved = dataManager.isArticleSaved(linkShort);
			this.hideShowSaveArticleButton(articleSaved);
			// A saved article is shown at once from local data and no worker is started.
			if(articleSaved)
			{this.lastArticleData = dataManager.getSavedArticleData(linkShort);                                                            
                                                                                                                                      
            articleWebView.loadDataWithBaseURL(DataManager.getServerURL(), this.lastArticleData, "text/html", null, null);                                                            
			String nextGaleryId = dataManager.getGaleryId(this.lastArticleData);
			hideShowGalleryButton(nextGaleryId != null);
			if(nextGaleryId != null)this.flashGalleryButton();}
			
			vf.setOutAnimation(instance, R.anim.push_left_out);
			vf.setInAnimation(instance, R.anim.push_left_in);
			vf.setDisplayedChild(2);
			
			if(!articleSaved)
			{
			String _link = url;
			// Context 2 matches the article screen shown above.
			WorkerThread t = new WorkerThread(2){

				@Override
				public void doWork() 
				{sleep250();
				if(isCanceled())return;
					
				String articleData = null;
				try
				{articleData = dataManager.getArticleData(_link);	
				
					// Checking before the assignment keeps a cancelled load from overwriting the
					// data of a newer article.
					if(this.isCanceled())return;
					lastArticleData = articleData;
				}
				catch(Exception e) {cc.error(e);}
				
				// hide work indicator
				hideWorkIndicator();
				
				// The gallery id is taken on this thread; only the WebView and button changes run
				// on the UI thread.
				if(!this.isCanceled())
				{String nextGaleryId = articleData == null?null:dataManager.getGaleryId(articleData);
					
					
					MainActivity.this.runOnUiThread(new Runnable(){
						@Override
					public void run() {
						articleWebView.loadDataWithBaseURL(DataManager.getServerURL(), lastArticleData, "text/html", null, null);
						hideShowGalleryButton(nextGaleryId != null);
						if(nextGaleryId != null)flashGalleryButton();
						
						}});
				
				}
				
				}
				
			};
			
			
			// set this thread to be DEAMON
			t.setDaemon(true);
			// start now
			t.start();
			
			// show progress
			showWorkIndicator();
			
			}
			
			
			
			
		}}
		catch(Exception e){cc.error(e);}
		

	}

	
	
	
	
	/**
	 * start horizontal galery display
	 */
	public void horizGaleryPressed(View b)
	{
		
		View panel = findViewById(R.id.galeryview);
		setTopbarTitle(panel, this.getString(R.string.galery), null);
		
		
		ViewFlipper vf = (ViewFlipper)findViewById(R.id.main_viewflipper);
		String galItemLink = getHGalleryLink(b);
		
		this.clearGalleryView();
		
		this.screenHistory.add(vf.getDisplayedChild());
		
		vf.setOutAnimation(instance, R.anim.push_left_out);
		vf.setInAnimation(instance, R.anim.push_left_in);
		vf.setDisplayedChild(7);
		
		String _link = galItemLink;
		WorkerThread t = new WorkerThread(7){

		// TASK
		@Override
		public void doWork() {
			// Three sleep250 waits run before loading; cancellation is only checked after them.
			sleep250();
			sleep250();
			sleep250();
			
			if(this.isCanceled())return;
			
			try
			{
			
			
			/***********************
			 * LOAD GALERY DATA
			 * 
			 ***********************/
			JSONObject galery = dataManager.getGalery(_link);
			// Both the picture data and the gallery object are passed on to fillGaleryView on the
			// UI thread.
			final JSONObject[] data = dataManager.getGaleryPictureData(galery);
			
			if(this.isCanceled())return;
			
			/***********************
			 * HIDE WORK INDICATOR
			 * 
			 ***********************/
			hideWorkIndicator();
			runOnUiThread(new Runnable(){
					public void run()
					{fillGaleryView(data,galery);
					}});
			
			}
			catch(Exception e)
			{hideWorkIndicator();
			log("getGaleryData() failed: "+e);}

			}
			
			}
			;
		
		// set this thread to be DEAMON
		t.setDaemon(true);
		
		// start now
		t.start();
		
		// show progress
		showWorkIndicator();
	}
	
	
	/**
	 * seeks horiz galery item link in viewgroup
	 */
	private String getHGalleryLink(View b)
	{
		// Walks from the pressed view up through its parents until a tag is a JSONObject with
		// "link". A JSONException is swallowed and the walk goes on; null if no ancestor matches.
		while(b!= null)
		{if(b.getTag() instanceof JSONObject)
				{JSONObject o = (JSONObject)b.getTag();
				
				if(o.has("link"))try{return DataManager.resolvePNPLink(o.getString("link"));} catch(JSONException e){}}
		if(b.getParent() instanceof View)b = (View)b.getParent();
		else break;}
		
		
		
		
	
		return null;
		
	}
	
	
	


	/**
	 * Clears all previous data off gallery view
	 */
	private void clearGalleryView()
	{
		LinearLayout panel = (LinearLayout)findViewById(R.id.galeryscrollview_panel);
		panel.removeAllViews();
		
		GaleryScrollView v = (GaleryScrollView)findViewById(R.id.galeryscrollview);
		// Images are unloaded before reset and the data is dropped, so a new gallery never shows
		// pictures of the last one.
		v.unloadImages();
		v.reset();
		v.data = null;
		v.wholeGalleryDef = null;
		
		TextView text = (TextView)findViewById(R.id.gallery_title);
		text.setText("");
		
		text = (TextView)findViewById(R.id.gallery_description);
		text.setText("");
		text.setVisibility(View.GONE);
		
	}	


	
	
	
	
	/**
	 * this is called on image pressed
	 * @param i : image number
	 */
	private void galeryImagePressed(int i)
	{
		GaleryScrollView v = (GaleryScrollView)findViewById(R.id.galeryscrollview);
		
		// The gallery array and index are handed over in static fields, not in the Intent.
		ImageViewActivity.data = v.data;
		ImageViewActivity.galleryIndex = i;
		JSONObject obj = v.data[i];
		String src = null;
		try {
			src = obj.getString("src");
		} catch (Exception e) {
		}
		// The image source is only the Intent action; if "src" is missing the action is null.
		Intent intent = new Intent(src);
		
		intent.setClass(this, ImageViewActivity.class);
		
		this.startActivity(intent);
		
	}
	
	

	






	
	
	
	
	


	/**
	 * SETTINGS
	 */
	public void settingsPressed(View b)
	{TextView tv = (TextView)findViewById(R.id.my_denik_textview);
		tv.setText(dataManager.getSelectedDenikName());
		
		if(dataManager.wasAskedPush)
		dataManager.rememberSelectedDenik();
		
		
		EasyTracker.getTracker().trackPageView("/Settings");
		
		ViewFlipper vf = (ViewFlipper)findViewById(R.id.main_viewflipper);
		
		vf.setOutAnimation(instance, R.anim.flip_out);
		vf.setInAnimation(instance, R.anim.flip_in);
		vf.setDisplayedChild(10);
		
		
		// Pushes 0 rather than the current child, so back from settings always leads to the main
		// screen.
		screenHistory.add(0);
		// Cache size on entering settings, kept to compare with later.
		previousCacheSize = dataManager.getCacheSize();
		
	}
	
	private int previousCacheSize;
	
	
	
	
	
	
	/**
	 * Fixed file name in the storage root; each photo overwrites the previous one.
	 */
	private File getTempFile() {
		File path = new File( Environment.getExternalStorageDirectory(),"pnp_newsapp.tmp");
		
	    return path;


	}
	
	private File getTempFile2() {
		File path = new File( Environment.getExternalStorageDirectory(),"MyFile.jpeg");
		
	    return path;


	}

	
	/**
	 * leser reporter
	 */
	public void photoPressed(View b)
	{final Dialog dialog = new Dialog(this,R.style.custom_dialog);
	 
	 
	  View w = getLayoutInflater().inflate(R.layout.photo_dialog, null, false);
	  
	  dialog.setContentView(w);
	 
	  // camera
	  Button button = (Button)dialog.findViewById(R.id.button_take_photo);
	  button.setOnClickListener(new View.OnClickListener() {
	   @Override
	   public void onClick(View v)
	   {
		   dialog.dismiss();
		   EasyTracker.getTracker().trackEvent("Actions", "Leserreporter", "Foto aufnehmen", 0);
	      Intent takePictureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
	     
	      // Without writable storage no EXTRA_OUTPUT is given, so the camera returns its image in
	      // the result data instead of a file.
	      if (Tools.isExternalWritebleStoragePresent())
	      {
	          takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile()));
	          // 29442 marks the camera result and 8247 the gallery pick; the result callback tells
	          // them apart by these codes.
	          startActivityForResult(takePictureIntent,29442);
	      }
	      else
	          startActivityForResult(takePictureIntent, 29442);
	     
	    
	   }
	  });
	  
	  // photo gallery
		Button button1 = (Button)dialog.findViewById(R.id.button_from_gallery);
		  button1.setOnClickListener(new View.OnClickListener() {
		   @Override
		   public void onClick(View v) {
			   dialog.dismiss();
			   EasyTracker.getTracker().trackEvent("Actions", "Leserreporter", "Foto aus der galerie", 0);
			   
			   
			   
			    Intent intent = new Intent();
			    intent.setType("image/*");
			    intent.setAction(Intent.ACTION_GET_CONTENT);
			    startActivityForResult(Intent.createChooser(intent, MainActivity.this.getString(R.string.select_photo)),8247);}
		  });
	  
	  // text only
	  Button button2 = (Button)dialog.findViewById(R.id.button_send_text);
	  button2.setOnClickListener(new View.OnClickListener() {
	   @Override
	   public void onClick(View v) {
	    dialog.dismiss();
	    EasyTracker.getTracker().trackEvent("Actions", "Leserreporter", "Text senden", 0);
		    try
		    {             String nameApp = "mail";

			    List<Intent> targetedShareIntents = new ArrayList<Intent>();
			    Intent share = new Intent(Intent.ACTION_SEND);
			    share.setType("message/rfc822");
			    // Email apps are found with the message/rfc822 type, but the intents sent carry
			    // text/plain.
			    List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
			     	   		if (!resInfo.isEmpty())
			     	   					{
			     	   					 	for (ResolveInfo info : resInfo)
			     	   							{
			     	   								Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
			     	   								targetedShare.setType("text/plain"); 
			     	   								// An app counts as mail when its package or activity
			     	   								// name contains "mail", compared in lower case.
			     	   								if (info.activityInfo.packageName.toLowerCase().contains(nameApp) || info.activityInfo.name.toLowerCase().contains(nameApp)) 
			     	   										{
			     	   											targetedShare.putExtra(Intent.EXTRA_EMAIL, new String[] {"editor@newsdesk.example"});
			     	   											targetedShare.putExtra(Intent.EXTRA_SUBJECT, "Leserreporter (via Android)");
			     	   											targetedShare.setPackage(info.activityInfo.packageName);
			     	   											targetedShareIntents.add(targetedShare);
			     	   										
			     	   										}
			     	   								
			     	   												
			     	   							}
			     	   					// The first matching app becomes the chooser's main target
			     	   					// and the rest are added as initial intents. If no app
			     	   					// matches, remove(0) throws and the empty catch means
			     	   					// nothing opens.
			     	   					Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), MainActivity.this.getString(R.string.select));
			     	   							
			     	   					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
			     	   					
			     	   					
			     	   					startActivity(chooserIntent);
			     	   							
			     	   					
			     	   					}        
		    }
		    catch(Exception e)
		    {
		    	
		    }
		    
		    
		    
		    
	   }
	  
	  });
	  
	  
	  
	  // CANCEL
	  
	  Button button3 = (Button)dialog.findViewById(R.id.button_cancel);
	  // The cancel button is optional in the layout, hence the null check.
	  if(button3 != null)button3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			dialog.dismiss();
		  }
	
	  });
	  
	  
	  dialog.show();
		
		
		
	}
	Bitmap photo;

	
	public void savedPressed(View b)
	{
		fillSavedTable();
		
		ViewFlipper vf = (ViewFlipper)findViewById(R.id.main_viewflipper);
		this.screenHistory.add(vf.getDisplayedChild());
		vf.setOutAnimation(instance, R.anim.flip_out);
		vf.setInAnimation(instance, R.anim.flip_in);
		vf.setDisplayedChild(14);
		
		
		
	}
	
	
	
	
	
	
	
	
	
	/**
	 * pressing HOME button
	 */
	public void homePressed(View b)
	{
		// remember history BUT remove from current history
		final ArrayList<Integer> historyCopy = new ArrayList<Integer>();
		// The current child is added too, so it is unloaded along with the history.
		historyCopy.addAll(this.screenHistory);
		historyCopy.add(this.getMainViewFlipper().getDisplayedChild());
		
		
		// The history is cleared at once, but the data is only freed when the flip-out animation
		// ends, so the outgoing screen is not emptied while it is still visible.
		this.screenHistory.clear();
		
		
		
		Animation flip_out =AnimationUtils.loadAnimation(instance, R.anim.flip_out) ;
		
		flip_out.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation arg0) {
				// unload the data of every screen in the history, newest first
				int i = historyCopy.size();
				// Unloads newest first, removing each entry as it goes.
				while(--i>=0)
				{int vfc = historyCopy.get(i);
				 historyCopy.remove(i);
				
				 unloadDataFor(vfc, true);}
				
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
				
			}

			@Override
			public void onAnimationStart(Animation arg0) {
				
			}
			
			
		});
		
		
		
		
		
		
		this.getMainViewFlipper().setOutAnimation(flip_out);
		this.getMainViewFlipper().setInAnimation(instance, R.anim.flip_in);
		this.getMainViewFlipper().setDisplayedChild(0);
		
		
		
		
		
		// cancel all background tasks
		this.cancelAllBgTasks(false);
		
		
		// hide work indicator in case it's visible
		hideWorkIndicator();
		
	}
	
	
	
	
	
	/**
	 * send photo button
	 */
	public void sendPhotoPressed(View b)
	{
		// Disabled while sending to block double sends; each early return enables it again.
		b.setEnabled(false);
		
		EditText name 		= (EditText)findViewById(R.id.edittext_name);
		EditText place		= (EditText)findViewById(R.id.edittext_place);
		EditText desc 		= (EditText)findViewById(R.id.edittext_desc);
		
		if(name.getText() == null  || name.getText().length() == 0)
		{
			Tools.setInfoMessage(this.getString(R.string.name_not_defined),this);
			b.setEnabled(true);
			return;
			
		}
		
		 if(place.getText() == null  || place.getText().length() == 0)
		{
			Tools.setInfoMessage(this.getString(R.string.place_not_defined),this);
			b.setEnabled(true);
			return;
			
		}
		 
		 if(desc.getText() == null  || desc.getText().length() == 0)
			{
				Tools.setInfoMessage(this.getString(R.string.desc_not_defined),this);
				b.setEnabled(true);
				return;
				
			}
		
		String nameApp = "mail";

   	    List<Intent> targetedShareIntents = new ArrayList<Intent>();
   	    Intent share = new Intent(Intent.ACTION_SEND);
   	    share.setType("message/rfc822");
   	    List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);

     	   					   // The placeholders are replaced in order. Name "X", place "Y" and
     	   					   // text "Z" give "Name: X<BR>Ort: Y<BR><BR>Z<BR><BR>Foto enthalten";
     	   					   // Html.fromHtml turns the <BR> tags into line breaks.
     	   					   String body = "Name: %1<BR>Ort: %2<BR><BR>%3<BR><BR>%4";
     	   					   
     	   					   body = body.replace("%1", name.getText().toString());
     	   					   body = body.replace("%2",place.getText().toString());
     	   					   body = body.replace("%3", desc.getText().toString());
     	   					   body = body.replace("%4", "Foto enthalten");
     	   					   
     	   					   
     	   					   Uri jpeguri = null;
     	   					   
     	   					   File f = getTempFile2();
     	   					   
     	   					   boolean tmpFOK = false;
     	   					   if(photo != null)
     	   					   {
     	   					   FileOutputStream fos = null;
     	   					   try {
     	   							fos = new FileOutputStream(f);
     	   							// JPEG at quality 90.
     	   							photo.compress(Bitmap.CompressFormat.JPEG, 90 , fos );
     	   						
     	   							
     	   							// Only set when compress returned without an exception; the
     	   							// attachment depends on this flag.
     	   							tmpFOK = true;
     	   							
     	   						} 
     	   					   
     	   					   catch (Exception e) 
     	   					   	{
     	   							e.printStackTrace();
     	   						}
     	   					   
     	   					   finally
     	   					   	{try {
     	   							// If opening the stream failed, fos is null; the empty catch
     	   							// covers that close.
     	   							fos.close();
     	   						} catch (Exception e) {
     	   						}}
     	   					   
     	   					   }
     	   					   
     	   					   if(tmpFOK)
     	   					   {
     	   						jpeguri = Uri.parse("file://" + f.getAbsolutePath()); 
     	   					   }

     	   		if (!resInfo.isEmpty())
     	   					{
     	   					 	for (ResolveInfo info : resInfo)
     	   							{
     	   								Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
     	   								targetedShare.setType("text/html"); 
     	   								if (info.activityInfo.packageName.toLowerCase().contains(nameApp) || info.activityInfo.name.toLowerCase().contains(nameApp)) 
     	   										{
     	   											targetedShare.putExtra(Intent.EXTRA_EMAIL, new String[] {"editor@newsdesk.example"});
     	   											targetedShare.putExtra(Intent.EXTRA_SUBJECT, "Leserreporter (via Android)");
     	   											targetedShare.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
     	   											targetedShare.setPackage(info.activityInfo.packageName);
     	   											
     	   											// The photo is attached only when the file was
     	   											// written.
     	   											if(jpeguri != null)
     	   											{
     	   												targetedShare.putExtra(android.content.Intent.EXTRA_STREAM, jpeguri);
     	   											}
     	   											
     	   											targetedShareIntents.add(targetedShare);
     	   										
     	   										}
     	   								
     	   												
     	   							}
     	   					Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), this.getString(R.string.select));
     	   							
     	   					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
     	   					
     	   					
     	   					startActivity(chooserIntent);
     	   							
     	   					
     	   					}        
		
	 b.setEnabled(true);
		

	
	}

	
	
	
	
	
	
	
	/**
	 * DENIK CHOOSER
	 * 
	 * pressing CHANGE DENIK
	 * 
	 * opens denik selector
	 * 
	 */
	public void changeDenikPressed(View b)
	{
		if(IS_OFFLINE_MODE)
		    alertNoConnection();
		else
		{fillDenikSelectionTable(false);
		
		
		// Tells the selection table this chooser was opened from settings.
		denikSelectionAction = "b";
		
		
		ViewFlipper vf = (ViewFlipper)findViewById(R.id.main_viewflipper);
		vf.setOutAnimation(instance, R.anim.push_left_out);
		vf.setInAnimation(instance, R.anim.push_left_in);
		vf.setDisplayedChild(13);
		
		// Pushes 10, the settings screen, as the screen to go back to.
		screenHistory.add(10);}
	}


	
	
	
	
	/**
	 * pressing IMPRESSUM
	 */
	public void impressumPressed(View b)
	{
		// create HELP webview if necessary
		if(helpWebView == null){
			// The help WebView is made only once and shared by Impressum and Datenschutz.
			helpWebView = new WebView(this);
			helpWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
			
			WebSettings set = helpWebView.getSettings();
			set.setSupportZoom(false);
			set.setLoadWithOverviewMode(true);
			set.setUseWideViewPort(true);
			
			LinearLayout lp = (LinearLayout)this.findViewById(R.id.help_panel);
			lp.addView(helpWebView);
			
			}
		
	
		
		// The help images are freed because this screen only shows the WebView; their panel is
		// hidden below.
		freeHelpImages();
		this.findViewById(R.id.help_panel).setVisibility(View.VISIBLE);
		this.findViewById(R.id.help_help_panel).setVisibility(View.GONE);
		// The URL comes from the web config entry "Impressum".
		helpWebView.loadUrl(dataManager.getWebConfigValue("Impressum"));
		
		
		ViewFlipper vf = (ViewFlipper)findViewById(R.id.main_viewflipper);
		vf.setOutAnimation(instance, R.anim.push_left_out);
		vf.setInAnimation(instance, R.anim.push_left_in);
		vf.setDisplayedChild(12);
		
		screenHistory.add(10);
		
		
		
	}


	/**
	 * pressing DATENSCHUTZ
	 */
	public void datenschutzPressed(View b)
	{
		// create HELP webview if necessary
		if(helpWebView == null){
			helpWebView = new WebView(this);
			helpWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
			
			WebSettings set = helpWebView.getSettings();
			set.setSupportZoom(false);
			set.setLoadWithOverviewMode(true);
			set.setUseWideViewPort(true);
			
			LinearLayout lp = (LinearLayout)this.findViewById(R.id.help_panel);
			lp.addView(helpWebView);
			
			}
		
	
		
		freeHelpImages();
		this.findViewById(R.id.help_panel).setVisibility(View.VISIBLE);
		this.findViewById(R.id.help_help_panel).setVisibility(View.GONE);
		helpWebView.loadUrl(dataManager.getWebConfigValue("Datenschutz"));
		
		
		ViewFlipper vf = (ViewFlipper)findViewById(R.id.main_viewflipper);
		vf.setOutAnimation(instance, R.anim.push_left_out);
		vf.setInAnimation(instance, R.anim.push_left_in);
		vf.setDisplayedChild(12);
		
		screenHistory.add(10);
	
	}

	
	

	
	
	
	/**
	 * Drops the bitmaps of the four help images so their memory can be freed.
	 */
	private void freeHelpImages()
	{ImageView iv = (ImageView)findViewById(R.id.nap1);
	 iv.setImageBitmap(null);
	 iv = (ImageView)findViewById(R.id.nap2);
	 iv.setImageBitmap(null);
	 iv = (ImageView)findViewById(R.id.nap3);
	 iv.setImageBitmap(null);
	 iv = (ImageView)findViewById(R.id.nap4);
	 iv.setImageBitmap(null);
	 
	
	}
	
}
