/*
 * Builds the "More" tab: a list of extra rows whose titles and icon names are assembled once per
 * process from owner preferences and string resources, and a click handler that matches the tapped
 * title back against those same sources to launch an activity, open a URL, dial, text or compose
 * an email, logging most actions to the analytics tracker. onCreateView must run before anything
 * else here, because it creates the tracker that both the click handler and onPageSelected use. On
 * its first call per fragment instance, onPageSelected starts LoadBannerTask. That task reads the
 * AdPublisherID preference and either places a Millennial Media or AdMob banner in the admob
 * layout or, when the preference is empty or "0", clears it.
 */
package com.lorrolor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrolor.photo.PhotoGalleryActivity;
import com.lorrolor.twitter.TwitterActivity;
import com.lorrolor.video.YoutubeListActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoreFragment extends Fragment
{

	/**
	 * Phone number read from OWNER_PHONE when the row list is built; the click handler recognises
	 * the call row by comparing against "Call " plus this value, so both must use the same string.
	 */
	private static String sOwnerPhone = null;
	/**
	 * Number read from OWNER_TEXT when the row list is built; the click handler recognises the
	 * messaging row as "Text " plus this value.
	 */
	private static String sOwnerText = null;
	/**
	 * Per fragment instance, so onPageSelected starts the banner task only on its first call and
	 * later tab selections do not reload the ad.
	 */
	private boolean bAdLoaded = false;
	/**
	 * Shared with the adapter's getView; the adapter sets it from its activity only while it is
	 * still null.
	 */
	private LayoutInflater inflater = null;
	/**
	 * Row titles, index-aligned with moreIcons: a row's position indexes both lists, and the click
	 * handler identifies a row only by its title text, never by position.
	 */
	private static List<String> moreTitles = null;
	/**
	 * Drawable resource names, one per title, resolved by name in getView when each row is drawn.
	 */
	private static List<String> moreIcons = null;
	/**
	 * Label the click handler compares against for the Periscope row; it is set even when no
	 * Periscope row is added.
	 */
	private static String strPeriscopeText = "";	
	/**
	 * Label of the links row, read from OWNER_LINKS_LABEL; empty means the adapter adds no links
	 * row.
	 */
	private static String sOwnerLinksLabel = "";
	/**
	 * showBanner does nothing new while the preference equals this value ignoring case, and it
	 * stores the preference value each time it loads or clears a banner.
	 */
	private String sCurrentPubID = "";  // Track what ID is currently showing

    /**
     * Assigned at the end of onCreateView; the click handler and onPageSelected both send events
     * through it.
     */
    private Tracker myTracker;	
	
	/**
	 * Holds a RefreshHandler wrapping the Millennial view while that banner is shown; showBanner
	 * sets it to null when it switches to AdMob or removes the banner.
	 */
	private RefreshHandler mmHandler;
	private MMAdView adViewMM;
	private AdView adView;	

	/**
	 * Inflates the more layout, attaches the adapter and click listener, then takes the tracker
	 * from the application, which must be an AnalyticsApplication or the cast throws.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
		View rootView = inflater.inflate(R.layout.more, container, false);	

        ListView moreListView = (ListView) rootView.findViewById(R.id.moreListView);
        moreListView.setAdapter(new MoreRowAdapter(getActivity()));
        moreListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,int position, long id) 
            {
        		// Preferences are read again on every tap and the labels are derived the same way
        		// the adapter derived them, so each tapped title can be compared with the value it
        		// came from.
        		SharedPreferences preferences =  PreferenceManager.getDefaultSharedPreferences(getActivity());
        		String sOwnerTwitter = preferences.getString("OWNER_TWITTER", "");
        		
        		String sOwnerPeriscope = preferences.getString("OWNER_PERISCOPE", "");
 
        		String sHomeMenu = preferences.getString("OWNER_HOME_MENU_URL", "");
        		String sHomeMenuText = preferences.getString("OWNER_HOME_MENU_TEXT", "");
        		String sOwnerVideoStreamName = preferences.getString("OWNER_VIDEO_STREAM_NAME", "");

        		String sOwnerContactLabel = preferences.getString("OWNER_CONTACT_LABEL", "");
        		
        		Log.i(getClass().getSimpleName(), "sOwnerTwitter=" + sOwnerTwitter);
        		
        		// Same transform the adapter used for the title: an empty handle gives the default
        		// resource label, otherwise a handle such as "abc" becomes "@abc".
        		if (sOwnerTwitter.equals(""))
        			sOwnerTwitter = getActivity().getString(R.string.more_row_twitter);
        		else        		
        			sOwnerTwitter = "@" + sOwnerTwitter;
        		
        		// Matches the adapter's default so the contact row is still found when
        		// OWNER_CONTACT_LABEL is unset.
        		if (sOwnerContactLabel == null || sOwnerContactLabel.equals(""))
        			sOwnerContactLabel = getActivity().getString(R.string.more_row_email);

        		
                // The branches compare the tapped title ignoring case and in this order, so the
                // first match wins: if two sources give the same label, the earlier branch handles
                // it, and a title that matches nothing does nothing.
                if 	(moreTitles.get(position).equalsIgnoreCase(getActivity().getString(R.string.more_row_about)))
                {
                    startActivity(new Intent(getActivity(), AboutActivity.class));

                }
                else if (moreTitles.get(position).equalsIgnoreCase(getActivity().getString(R.string.more_row_facebook)))
                {
                    // The Facebook row has no action
                }
                else if (moreTitles.get(position).equalsIgnoreCase(getActivity().getString(R.string.more_row_buy)))
                {
                	// Opens the buymusic resource URL in whichever app handles ACTION_VIEW, then
                	// logs a "Launch Site" event with the URL as label.
                	String url = getResources().getString(R.string.buymusic);
	            	Intent i = new Intent(Intent.ACTION_VIEW);
	            	i.setData(Uri.parse(url));
	            	startActivity(i);                      
                    
                    myTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(getResources().getString(R.string.app_name))
	                .setAction("Launch Site")
	                .setLabel(url)
                    .build());
                    
                }
                else if (moreTitles.get(position).equalsIgnoreCase(getActivity().getString(R.string.more_site_2_text)))
                {
                	// Second site row: opens the more_site_2 resource URL and logs it the same way
                	// as the buy row.
                	String url = getResources().getString(R.string.more_site_2);
	            	Intent i = new Intent(Intent.ACTION_VIEW);
	            	i.setData(Uri.parse(url));
	            	startActivity(i);                      
                    
                    myTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(getResources().getString(R.string.app_name))
	                .setAction("Launch Site")
	                .setLabel(url)
                    .build());
                    
                }                
                else if (moreTitles.get(position).equalsIgnoreCase(sHomeMenuText))
                {
	            	// Opens the OWNER_HOME_MENU_URL link; the event uses the menu text as its
	            	// action and the URL as its label.
	            	Intent i = new Intent(Intent.ACTION_VIEW);
	            	i.setData(Uri.parse(sHomeMenu));            	
	            	startActivity(i);                      
                    
                    myTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(getResources().getString(R.string.app_name))
	                .setAction(sHomeMenuText)
	                .setLabel(sHomeMenu)
                    .build());
                }                
                else if (moreTitles.get(position).equalsIgnoreCase(sOwnerContactLabel))
                {
                	// Stays empty if the package lookup fails; that exception is ignored so the
                	// email is still composed without a version.
                	String sVersName = "";
                    try 
                    {
                        PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                        sVersName = pInfo.versionName;                            
                    } 
                    catch (PackageManager.NameNotFoundException e) 
                    {
                    }

                    String strOwnerEmail = preferences.getString("OWNER_EMAIL", "");		
            		if (strOwnerEmail == null)
            			strOwnerEmail = "support@company.example";	
            		
                    // The body carries device details above a divider, for example "Model:
                    // <manufacturer> <model>", "OS: <release>", "Version: <versionName>", then
                    // "-----" and two blank lines for the user's own text.
                    String strBody = "Model: " + Build.MANUFACTURER + " " + Build.MODEL + "\n" +
                            "OS: " + Build.VERSION.RELEASE + "\n" +
                            "Version: " + sVersName + "\n-----\n\n";

                	// The subject is ">>> " followed by the app name.
                	sendEmail (strOwnerEmail, ">>> " + getResources().getString(R.string.app_name), strBody); 
                	
                    myTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(getResources().getString(R.string.app_name))
	                .setAction("Email")
	                .setLabel(strOwnerEmail)
                    .build());
                }
                else if (moreTitles.get(position).equalsIgnoreCase(getActivity().getString(R.string.more_row_site)))
                {
            		// Falls back to the site string resource when OWNER_SITE is empty.
            		String sOwnerSite = preferences.getString("OWNER_SITE", "");
             		if (sOwnerSite.equalsIgnoreCase(""))
             			sOwnerSite = getResources().getString(R.string.site);
             		
             		Log.i(getClass().getSimpleName(), "sOwnerSite=" + sOwnerSite);
             		
	            	Intent i = new Intent(Intent.ACTION_VIEW);
	            	i.setData(Uri.parse(sOwnerSite));
	            	startActivity(i);                      
                    
                    myTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(getResources().getString(R.string.app_name))
	                .setAction("Launch Site")
	                .setLabel(sOwnerSite)
                    .build());
                    
                }
                else if (moreTitles.get(position).equalsIgnoreCase(getActivity().getString(R.string.more_row_settings)))
                {
                    startActivity(new Intent(getActivity(), SettingsPage.class));
                }
                else if (moreTitles.get(position).equalsIgnoreCase(getActivity().getString(R.string.more_row_videos)))
                {
                    startActivity(new Intent(getActivity(), YoutubeListActivity.class));
                }
                else if (moreTitles.get(position).equalsIgnoreCase(getActivity().getString(R.string.more_row_photos)))
                {
                    startActivity(new Intent(getActivity(), PhotoGalleryActivity.class));
                }
                else if (moreTitles.get(position).equalsIgnoreCase(sOwnerTwitter))
                {
                    // Matches either the "@" handle or the default Twitter label computed above,
                    // whichever the adapter used as the title.
                    startActivity(new Intent(getActivity(), TwitterActivity.class));
                }
                else if (moreTitles.get(position).equalsIgnoreCase(strPeriscopeText))
                {
	            	// The profile address is the Periscope site path plus the raw OWNER_PERISCOPE
	            	// handle, while the row title came from strPeriscopeText.
	            	String url = "http://www.periscope.tv/" + sOwnerPeriscope;
	            	
	            	Intent i = new Intent(Intent.ACTION_VIEW);
	            	i.setData(Uri.parse(url));
	            	startActivity(i);                      
                    
                    myTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(getResources().getString(R.string.app_name))
	                .setAction("Launch Periscope")
	                .setLabel(sOwnerPeriscope)
                    .build());                    
                    
                }
                else if (sOwnerPhone != null && moreTitles.get(position).equalsIgnoreCase("Call " + sOwnerPhone))
                {
                	// If starting the dialer throws, for example when no activity handles
                	// ACTION_DIAL, the dialog below is shown instead of the exception leaving the
                	// listener.
                	try
                	{
                	// ACTION_DIAL with a tel: URI opens the dialer with the number filled in; the
                	// user still places the call.
                	Intent PhoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+sOwnerPhone));
                	startActivity(PhoneIntent);
                	
                    myTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(getResources().getString(R.string.app_name))
	                .setAction("Call")
	                .setLabel(sOwnerPhone)
                    .build());
                	}
                	
                	catch (Exception e)
                	{
                		String title = "Not supported on this Device";
                		String msg = "Unable to call this number from this device.";
                		new AlertDialog.Builder(getActivity())
                		.setTitle(title)
                		.setMessage(msg)
                		.setPositiveButton("OK",null)
                		.show();	                        		
                	}                	
                }
                else if (sOwnerText != null && moreTitles.get(position).equalsIgnoreCase("Text " + sOwnerText))
                {
                	// As with the call row, a failure to start the messaging app falls through to
                	// an explanatory dialog.
                	try
                	{
                		// ACTION_SENDTO with an sms: URI opens a messaging app addressed to the
                		// stored number.
                		Intent SMSIntent= new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"+sOwnerText)) ;
                	startActivity(SMSIntent);
                	
                    myTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(getResources().getString(R.string.app_name))
	                .setAction("Text")
	                .setLabel(sOwnerText)
                    .build());                	
                	}
                	
                	catch (Exception e)
                	{
                		String title = "Not supported on this Device";
                		String msg = "Unable to send text messages from this device.";
                		new AlertDialog.Builder(getActivity())
                		.setTitle(title)
                		.setMessage(msg)
                		.setPositiveButton("OK",null)
                		.show();
                	}
                	
                }
                else if (moreTitles.get(position).equalsIgnoreCase(sOwnerVideoStreamName))
                {
	            	// The stream link is read at tap time from OWNER_VIDEO_STREAM_LINK; the
	            	// adapter only added this row when both name and link were set.
	            	String sOwnerVideoStreamLink = preferences.getString("OWNER_VIDEO_STREAM_LINK", "");             	
	            	Intent i = new Intent(Intent.ACTION_VIEW);
	            	i.setData(Uri.parse(sOwnerVideoStreamLink));
	            	startActivity(i);
	            	
                    myTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(getResources().getString(R.string.app_name))
	                .setAction(sHomeMenuText)
	                .setLabel(sOwnerVideoStreamLink)
                    .build());                    	            	
                }
                else if (moreTitles.get(position).equalsIgnoreCase(sOwnerLinksLabel))
                {
                    startActivity(new Intent(getActivity(), LinksActivity.class));                	
                }
            }
        });        

        // Done after the listener is attached, but before any tap can arrive, since taps only
        // occur once the view is shown.
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        myTracker = application.getDefaultTracker();	        

        return rootView;	
    }	
    
	/**
	 * Requires onCreateView to have run, because it uses myTracker, and an AppCompatActivity host
	 * with a support action bar, because it casts the activity to set the title.
	 */
	public void onPageSelected()
    {
        Log.i(getClass().getSimpleName(), "onPageSelected: " + getClass().getCanonicalName());
        
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.tabMore));
        
        // The flag is set right after execute, so a second call never queues another task even
        // before the first one has shown anything.
        if (!bAdLoaded)
        {
	        new LoadBannerTask().execute();
	        bAdLoaded = true;
        }        
        
        // Each call records a screen view under the app name and then a separate "More" event with
        // no label.
        myTracker.setScreenName(getResources().getString(R.string.app_name));
        myTracker.send(new HitBuilders.ScreenViewBuilder().build());	        
        
        // Send an event on the Analytics tracker
        myTracker.send(new HitBuilders.EventBuilder()
        .setCategory(getResources().getString(R.string.app_name))
        .setAction("More")
        .setLabel(null)
        .build());
    }
    
    /**
     * Needs the fragment's view to exist, since getView() returns null before onCreateView or
     * after the view is destroyed.
     */
    public void scrollToTop() 
    {
        ListView listView = (ListView) getView().findViewById(R.id.moreListView);
        listView.smoothScrollToPosition(0);
    }
    
	/**
	 * Builds an ACTION_SEND intent of type message/rfc822 and shows it through a chooser titled
	 * "Send email...", so the user picks the mail app each time.
	 */
	private void sendEmail (String sTo, String sSubject, String sBody)
	{        	
	   final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

	   // A non-empty address goes in as a one-element array, the form EXTRA_EMAIL takes; an empty
	   // one is put as an empty string.
	   if (!sTo.equals(""))
	   {
		   String[] strRecip = { sTo };
		   emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, strRecip);
	   }
	   else
		   emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
	   
	   emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, sSubject);
	   emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sBody);		       
	   emailIntent.setType("message/rfc822");

	   startActivity(Intent.createChooser(emailIntent, "Send email..."));	   		
	}	
	
	/**
	 * Serves rows from the shared static lists, where a row's position is its index in both
	 * moreTitles and moreIcons.
	 */
	public class MoreRowAdapter extends BaseAdapter
	{
	    private Activity activity;	    

	    /**
	     * Builds the lists only when moreTitles is still null, so every later adapter in the same
	     * process shows the list built first.
	     */
	    public MoreRowAdapter(Activity a) 
	    {
	    	activity = a;	
	    	
    		if (inflater == null)
			     inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
    		
    		// Titles and icons are static, so this list is built once per process
    		// from the preferences read here; later changes to the owner settings are not picked
    		// up until the process restarts, and any new adapter reuses the first list.
    		if (moreTitles == null)
    		{
        		SharedPreferences preferences =  PreferenceManager.getDefaultSharedPreferences(activity);  
        		String sOwnerTwitter = preferences.getString("OWNER_TWITTER", "");
        		
        		String sOwnerPeriscope = preferences.getString("OWNER_PERISCOPE", "");
  
        		String sHomeMenu = preferences.getString("OWNER_HOME_MENU_URL", "");
        		String sHomeMenuText = preferences.getString("OWNER_HOME_MENU_TEXT", "");
        		String sOwnerVideoStreamName = preferences.getString("OWNER_VIDEO_STREAM_NAME", "");
        		String sOwnerVideoStreamLink = preferences.getString("OWNER_VIDEO_STREAM_LINK", "");    
        		
        		String sOwnerContactLabel = preferences.getString("OWNER_CONTACT_LABEL", "");
        		sOwnerLinksLabel = preferences.getString("OWNER_LINKS_LABEL", "");
        		
        		Log.i(getClass().getSimpleName(), "sOwnerTwitter=" + sOwnerTwitter);
        		
        		// An empty handle gives the default label, otherwise "@" plus the handle, exactly
        		// as the click handler recomputes it.
        		if (sOwnerTwitter == null || sOwnerTwitter.equals(""))
        			sOwnerTwitter = activity.getString(R.string.more_row_twitter);
        		else        		
        			sOwnerTwitter = "@" + sOwnerTwitter;
        		
        		if (sOwnerContactLabel == null || sOwnerContactLabel.equals(""))
        			sOwnerContactLabel = activity.getString(R.string.more_row_email);
        		
    			// The two lists are appended in lockstep: every title add is followed by its icon
    			// add, keeping index i of both describing the same row.
    			moreTitles = new ArrayList<String>();
    			moreIcons = new ArrayList<String>();
        		
            	// About is always the first row; the other rows follow in the order of the checks
            	// below.
            	moreTitles.add(activity.getString(R.string.more_row_about));
            	moreIcons.add("icon_info");

            	// The number is stored in the static field even when empty, but a call row is
            	// added only for a non-empty number.
            	sOwnerPhone = preferences.getString("OWNER_PHONE", "");
        		if (sOwnerPhone != null && !sOwnerPhone.equals(""))
        		{
        			moreTitles.add("Call " + sOwnerPhone);
        			moreIcons.add("icon_phone");
        		}
        		
        		// Twitter, photos and videos rows are left out when that feature already has one
        		// of the four main tabs.
        		if (!isMainTab("twitter"))
        		{
        			moreTitles.add(sOwnerTwitter);
        			moreIcons.add("icon_twitter");
        		}
        		
        		// The buy row appears only when the buymusic resource is non-empty; its icon name
        		// also comes from a resource.
        		if (!activity.getString(R.string.buymusic).equalsIgnoreCase(""))
        		{
                	moreTitles.add(activity.getString(R.string.more_row_buy));
                	moreIcons.add(activity.getString(R.string.more_row_buy_icon));        			
        		}

        		// The home menu row needs both a URL and a label; either one missing drops it.
        		if (sHomeMenu != null && !sHomeMenu.equals("") && sHomeMenuText != null && !sHomeMenuText.equals(""))
        		{
	            	moreTitles.add(sHomeMenuText);
	            	moreIcons.add("icon_site");
        		}
            	        		
        		// The stream row likewise needs both a name and a link.
        		if (sOwnerVideoStreamName != null && !sOwnerVideoStreamName.equals("") && sOwnerVideoStreamLink != null && !sOwnerVideoStreamLink.equals(""))
        		{
	            	moreTitles.add(sOwnerVideoStreamName);
	            	moreIcons.add("icon_tv");
        		}
        		
            	// Contact and site rows are always added, so with every optional source empty and
            	// the three features on main tabs, the list is About, contact, site.
            	moreTitles.add(sOwnerContactLabel);
            	moreIcons.add("icon_email");
        		
            	moreTitles.add(activity.getString(R.string.more_row_site));
            	moreIcons.add("icon_site");
        		
        		// A handle such as "abc" gives a title of the Periscope label followed by "
        		// (@abc)"; with no handle strPeriscopeText holds the plain label but no row is
        		// added.
        		if (sOwnerPeriscope != null && !sOwnerPeriscope.equals(""))
        		{
                	strPeriscopeText = activity.getString(R.string.more_row_periscope) + " (@" + sOwnerPeriscope + ")";
	            	moreTitles.add(strPeriscopeText);
	            	moreIcons.add("icon_periscope");
        		}
        		else
        			strPeriscopeText = activity.getString(R.string.more_row_periscope);
 
        		// The second site row depends on the more_site_2 resource being non-empty, and
        		// takes its title and icon name from resources.
        		if (!activity.getString(R.string.more_site_2).equalsIgnoreCase(""))
        		{
	            	moreTitles.add(activity.getString(R.string.more_site_2_text));
	            	moreIcons.add(activity.getString(R.string.more_site_2_icon));        			
        		}            	

        		if (!isMainTab("photos"))
        		{
	            	moreTitles.add(activity.getString(R.string.more_row_photos));        		
		        	moreIcons.add("icon_photos");   
        		}

		        // The links row uses the label stored in the static field, which the click handler
		        // compares against to open LinksActivity.
		        if (sOwnerLinksLabel != null && !sOwnerLinksLabel.equals(""))
        		{
	            	moreTitles.add(sOwnerLinksLabel);        		
		        	moreIcons.add("icon_links");    			
        		}
            	
        		// Like the phone number, the value is stored even when empty, and the message row
        		// is added only for a non-empty number.
        		sOwnerText = preferences.getString("OWNER_TEXT", "");
        		if (sOwnerText != null && !sOwnerText.equals(""))
        		{
	            	moreTitles.add("Text " + sOwnerText);        		
		        	moreIcons.add("icon_message");        			
        		}
        		
        		if (!isMainTab("videos"))
        		{
	        		moreTitles.add(activity.getString(R.string.more_row_videos));
	        		moreIcons.add("icon_video");        			
        		}
    		}
	    }

	    @Override
	    public int getCount() 
	    {
	        // Reads the static list, so the count reflects the list built by the first adapter.
	        return moreTitles.size();
	    }

	    @Override
	    public Object getItem(int position) 
	    {
	        // Returns the position itself, not the title; callers needing the title read
	        // moreTitles directly.
	        return position;
	    }

	    @Override
	    public long getItemId(int position) 
	    {
	        return position;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	    	View v=null;
	        if(parent!=null)
	        {
	            v = inflater.inflate(R.layout.more_row, null);
	            TextView rowTextView = (TextView)v.findViewById(R.id.rowTextView);	                        
	            rowTextView.setText(moreTitles.get(position));

	            ImageView rowImgView = (ImageView)v.findViewById(R.id.rowIconView);	                        

	            // Resolves the stored icon name, such as "icon_info", to a drawable id in the
	            // app's package at draw time; an unknown name gives 0.
	            int resId = getResources().getIdentifier(moreIcons.get(position), "drawable", getActivity().getPackageName()); 
	            rowImgView.setImageDrawable(ContextCompat.getDrawable(getActivity(), resId)); 		        	            
	        }

	        return v;
	    }
	}
	
    public RefreshHandler getMmHandler() 
    {
        return mmHandler;
    }
    
    /**
     * showBanner uses this to replace the handler for a new Millennial banner or to clear it when
     * switching to AdMob or removing the banner.
     */
    public void setMmHandler(RefreshHandler mmHandler) 
    {
        this.mmHandler = mmHandler;
    }	

	/**
	 * Its background step only posts showBanner to the main looper, so all view and ad work
	 * happens on the UI thread.
	 */
	public class LoadBannerTask extends AsyncTask<String,Void,String>
	{

        /**
         * Sizes in dp used only for the Millennial banner: 320x50 by default, 728x90 or 480x60
         * when the screen is wide enough.
         */
        private static final int BANNER_AD_WIDTH = 320;
        private static final int BANNER_AD_HEIGHT = 50;
        private static final int IAB_LEADERBOARD_WIDTH = 728;
        private static final int IAB_LEADERBOARD_HEIGHT = 90;	
        private static final int MED_BANNER_WIDTH = 480;
        private static final int MED_BANNER_HEIGHT = 60;	
		
        public LoadBannerTask()
        {
            Log.v (this.getClass().getSimpleName(), "Load Banner Task()");
        }


        @Override
        protected String doInBackground(String... params) 
        {
            // Views may only be changed on the main thread, so doInBackground posts showBanner
            // there instead of calling it; it returns null at once and nothing runs after it.
            Handler mainHandler = new Handler(Looper.getMainLooper());

            Runnable myRunnable = new Runnable() 
            {
                @Override
                public void run()
                {
                    showBanner();                                              
                }
            };

            mainHandler.post(myRunnable);            
            
            return null;
        }
        
        @SuppressLint("CutPasteId")
		private void showBanner()
        {
        	try
        	{    		
           		String sZoneID = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("AdPublisherID", "");
        	
           		// A new banner loads only when the bOverrideAd resource is not "Y" and the ID is
           		// non-empty, not "0" and differs from sCurrentPubID; for example "mm12345" after
           		// "" loads, and the same ID again does nothing.
           		if (!getResources().getString(R.string.bOverrideAd).equals("Y") && 
           			!sZoneID.equals("0") && !sZoneID.equals("") &&
           			!sZoneID.equalsIgnoreCase(sCurrentPubID))
           		{          			
	        		Log.i(getClass().getSimpleName(), "Load AdView for Publisher ID: (" + sZoneID + ")");	        	
		        	RelativeLayout layout = (RelativeLayout)getView().findViewById(R.id.admob);
		        	// Remove any existing advertising
		        	layout.removeAllViews();
		            
		            // An ID starting with "mm" selects Millennial Media; any other ID is treated
		            // as an AdMob ad unit.
		            if (sZoneID.startsWith("mm"))
		            {
	        			Log.i(getClass().getSimpleName(), "Load Millennial Media");
	            		
	        			// Stores the full ID with its prefix, so later comparisons match the
	        			// preference value.
	        			sCurrentPubID = sZoneID;
	        			
						adViewMM = new MMAdView(getActivity());
						// replace removes every "mm" in the ID, so "mm12345" gives the placement
						// id "12345".
						String sZoneIDalt = sZoneID.replace("mm", "");	  
						adViewMM.setApid(sZoneIDalt);
						adViewMM.setId(MMSDK.getDefaultAdId());							

						// Defaults to the 320x50 banner; the checks below upgrade it on wider
						// screens.
						int adWidth = BANNER_AD_WIDTH;
						int adHeight = BANNER_AD_HEIGHT;

						// If screen width is greater than or equal to 728 use a larger leaderboard-style banner
						if (canFit(IAB_LEADERBOARD_WIDTH)) 
						{
							adWidth = IAB_LEADERBOARD_WIDTH;
							adHeight = IAB_LEADERBOARD_HEIGHT;
						} 
						// If screen width is smaller than 728 but larger than or equal to 480 use a medium banner
						else if (canFit(MED_BANNER_WIDTH)) 
						{
							adWidth = MED_BANNER_WIDTH;
							adHeight = MED_BANNER_HEIGHT;
						}

						// The view gets the size in dp, while the layout params below get the same
						// size converted to pixels.
						adViewMM.setWidth(adWidth);
						adViewMM.setHeight(adHeight);

						Log.i(getClass().getSimpleName(), "Placement Width = " + adWidth + ", Height = " +  adHeight);						

						// The sizes in dp, converted to pixels. For example, 50 dp at density 1.5
						// becomes 75 pixels.
						int widthInPx = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, getResources().getDisplayMetrics()));
						int heightInPx = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adHeight, getResources().getDisplayMetrics()));							
						
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(widthInPx, heightInPx);						
						
						// The banner sits at the top of the admob layout, centred horizontally.
						lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				    	layout.addView(adViewMM,lp);
						
						// Sends the description resource as keywords with the ad request.
						Map<String,String> metaData = new HashMap<String,String>();
						metaData.put("keywords", getResources().getString(R.string.description));					
						
						MMRequest request = new MMRequest();
						request.setMetaValues(metaData);
						adViewMM.setMMRequest(request);
						
						// The listener receives the layout and the pixel height computed above.
						adViewMM.setListener(new AdListener(layout, heightInPx));
						adViewMM.getAd();

			            if (adViewMM != null)
			            	setMmHandler(new RefreshHandler(adViewMM));
			            
			            // Only one ad source stays referenced: this branch drops the AdMob view,
			            // the other drops the Millennial view and handler.
			            adView = null;
		            }
		            else
		            {
		            	Log.i(getClass().getSimpleName(), "Load AdMob");
		            	
		            	sCurrentPubID = sZoneID;
		            	
		            	adView = new AdView(getActivity());
		            	adView.setAdUnitId(sZoneID);
		            	// SMART_BANNER sizes the ad to the screen width; the layout params fill
		            	// the width and wrap the height.
		            	adView.setAdSize(AdSize.SMART_BANNER);					        			            	

			        	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				    	layout.addView(adView,layoutParams);
				    	
					    AdRequest adRequest = new AdRequest.Builder().build();
					    adView.loadAd(adRequest);
			            
			            adViewMM = null;
			            setMmHandler(null);
		           } 
           		}  
           		// An empty or "0" preference removes any banner, records that value and drops both
           		// ad views and the handler.
           		if (sZoneID.equals("0") || sZoneID.equals(""))
           		{ 
           			if (!sCurrentPubID.equalsIgnoreCase("0") || !sCurrentPubID.equalsIgnoreCase(""))
           			{
	           			Log.i(getClass().getSimpleName(), "Remove Banner");
	
		            	RelativeLayout layout = (RelativeLayout)getView().findViewById(R.id.admob);
			        	// Remove any existing advertising
		            	layout.removeAllViews();
		            	
		            	sCurrentPubID = sZoneID;
		            	
		            	adView = null;
			            adViewMM = null;
			            setMmHandler(null);
           			}
           		}
        	}
        	catch (Exception e)
        	{
        		e.printStackTrace();
        	}	            
        }
        
        /**
         * Converts a dp width to pixels for the current density and compares it with the screen
         * width; at density 2.0, 728 dp needs 1456 px, so a 1440-px-wide screen falls back to the
         * 480 dp (960 px) banner.
         */
        protected boolean canFit(int desiredWidth) 
        {
            int width = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, desiredWidth, getResources().getDisplayMetrics()));
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            return metrics.widthPixels >= width;
        }        
	}	
	
	/**
	 * True when any of the four tab resources equals the name ignoring case; for example a tab2 of
	 * "Photos" makes isMainTab("photos") true.
	 */
	private boolean isMainTab (String s)
	{
		return (getResources().getString(R.string.tab1).equalsIgnoreCase(s)  ||
				getResources().getString(R.string.tab2).equalsIgnoreCase(s)  ||
				getResources().getString(R.string.tab3).equalsIgnoreCase(s)  ||
				getResources().getString(R.string.tab4).equalsIgnoreCase(s));
	}
}
