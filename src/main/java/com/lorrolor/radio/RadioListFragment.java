/*
 * Shows a list of radio stations read from an XML feed and opens the player for the one tapped.
 * onCreateView builds the feed URL from string resources and first shows any cached copy;
 * onPageSelected starts a download only on the app's first load, and pull-to-refresh starts more.
 * DownloadRSSTask fetches and parses the feed off the UI thread and rewrites the cache, then
 * setFeedItems copies each item into FeedAccount's four parallel arrays and installs a
 * ListingRowAdapter that reads them. A tap stores the row position as FeedAccount's selection
 * index, which the player side uses to tell what is loaded.
 */
package com.lorrolor.radio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.lorrolor.music.FeedAccount;
import com.lorrolor.music.MusicPlayerActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RadioListFragment extends Fragment implements AdapterView.OnItemClickListener,SwipeRefreshLayout.OnRefreshListener{
	/**
	 * Shared by every adapter of this fragment; set by the first ListingRowAdapter constructor and
	 * reused afterwards.
	 */
	private LayoutInflater inflater=null;
	/**
	 * The same name is read in onCreateView and written by DownloadRSSTask.
	 */
	private String cacheFilename = "radiolist.xml";
	private String mURL_XML;
    private ProgressBar loadingBar;
    private ListView itemsListView;
    /**
     * Applied separately to connecting and to reading, 20 s becoming 20000 ms for each.
     */
    private static final int timeoutSeconds = 20;
    private Tracker myTracker;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.radio_list, container, false);

		loadingBar = (ProgressBar) rootView.findViewById(R.id.listProgressBar);
		itemsListView = (ListView) rootView.findViewById(R.id.listView);


		SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(
				R.id.ptr_layout);
		mPullToRefreshLayout.setOnRefreshListener(this);

	     
	     // replace swaps every occurrence of the literal placeholders USERID and USERNAME for the
	     // configured values.
	     mURL_XML = getResources().getString(R.string.url_getRadioList);

	     mURL_XML = mURL_XML.replace("USERID", getResources().getString(R.string.userid));
	     mURL_XML = mURL_XML.replace("USERNAME", getResources().getString(R.string.username));
	     
	     Log.v(this.getClass().getSimpleName(),"Radio List RSS URL:"+mURL_XML);
		 
	     InputStreamReader inStream = null;
		 try {
			 File fCache = new File(FeedAccount.getInstance().getSaveFileDir(),cacheFilename);

			 //Load the cached list, if any
			 if(fCache.exists()){
				 // readLine strips line ends, so each line gets "\n" back and the cached text
				 // keeps its line breaks, unlike the downloaded text.
				 inStream = new InputStreamReader(getActivity().openFileInput(cacheFilename));
				 BufferedReader inputReader = new BufferedReader(inStream);
				 StringBuffer stringBuffer = new StringBuffer();
				 String inputString;
				 while ((inputString = inputReader.readLine()) != null){
					 stringBuffer.append(inputString + "\n");
				 }

				 //Parse XML
				 List<Map<String, String>> items = parseXML(stringBuffer.toString());
				 // Runs before onCreateView returns, so getView is still null and setFeedItems
				 // installs the adapter through itemsListView.
				 setFeedItems(items);
			 }
		 } catch (Exception e) {
			 // A missing or unparsable cache is only logged; the list stays empty until a download
			 // finishes.
			 e.printStackTrace();
		 }finally {
			 if (inStream != null) {
				 try {
					 inStream.close();
				 } catch (IOException e) {
					 e.printStackTrace();
				 }
			 }
		 }

        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        myTracker = application.getDefaultTracker();

		return rootView;
	}
		
	/**
	 * The download runs only while FeedAccount's first-load flag is set, and the flag is cleared
	 * right after the task starts, so later selections reuse the list already in FeedAccount until
	 * a refresh. Analytics hits are sent on every call.
	 */
	public void onPageSelected(){
        Log.i(this.getClass().getSimpleName(),"onPageSelected: "+getClass().getCanonicalName());
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.tabRadioList));

		if(FeedAccount.getInstance().getFirstLoad()){
			loadingBar.setVisibility(ProgressBar.VISIBLE);
			// Hidden again by setFeedItems on both success and failure.
			new DownloadRSSTask(this).execute(mURL_XML);
			FeedAccount.getInstance().setFirstLoad(false);
		}

        myTracker.setScreenName(getResources().getString(R.string.app_name));
        myTracker.send(new HitBuilders.ScreenViewBuilder().build());

        myTracker.send(new HitBuilders.EventBuilder()
                .setCategory(getResources().getString(R.string.app_name))
                .setAction("Radio")
                .setLabel(null)
                .build());
	}

    @Override
    public void onStart() {
        super.onStart();
        // Only the screen name is set here; no hit is sent.
        myTracker.setScreenName(getResources().getString(R.string.app_name));
    }

    /**
     * Returns one map per item element, filled from the text of its child elements keyed by
     * element name; malformed XML throws. Example: an item whose children are name with text Jazz
     * and streamurl with a URL gives the map {name=Jazz, streamurl=that URL}.
     */
    private List<Map<String,String>> parseXML(String feedStr) 
			throws XmlPullParserException, IOException{

     	int event;
     	String text=null;
     	String tag = "";
     	int i = 0;
     	// START_DOCUMENT is the first event after setInput, so this becomes an empty list before
     	// any item is seen.
     	List<Map<String, String>> items = null;
    	Map<String,String> currentItem = null;
     	 //set up new instance of an XmlPullParserFactory
        XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
        //get an XmlPullParser object from the factory
        XmlPullParser parser;
        parser = pullParserFactory.newPullParser();
        //set the input source for the parser
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // With namespace processing off, prefixed element names keep their prefix and are compared
        // as plain strings.
        parser.setInput(new StringReader(feedStr));
        event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT){
          // getName returns null for text and document events, so after a text node tag becomes
          // null.
          String name=parser.getName();
          switch (event){
          case XmlPullParser.START_DOCUMENT:
        	  items = new ArrayList<Map<String, String>>();
          	break;
          case XmlPullParser.START_TAG:
          	// Attributes are stored only inside an item, under "tag:attribute", where tag still
          	// holds the name from the previous event rather than this element's. Example: a pic
          	// element with a url attribute right after the item start tag gives the key
          	// "item:url"; with whitespace text between them the key is "null:url". Attributes of
          	// the item element itself are skipped, because currentItem is created after this loop.
          	if(currentItem != null) {
          		i=0;
	          	while(i < parser.getAttributeCount()){
					String attrib=parser.getAttributeName(i);
					String value=parser.getAttributeValue(null,attrib);
	          	    currentItem.put(tag+":"+attrib,value);
	          		i++;
	            }
          	}
            // An item start tag inside an open item is ignored, so its fields land in the outer
            // map.
            if(name.equalsIgnoreCase("item") && currentItem == null){
            	currentItem = new HashMap<String, String>();
            }
          	break;
          	 
          case XmlPullParser.TEXT:
            text = parser.getText();
            // tag is the start tag just before this text, so a name element containing Jazz stores
            // name=Jazz; whitespace-only text between tags is skipped, and a repeated child
            // overwrites the earlier value.
            if(tag != null && currentItem != null && !parser.isWhitespace()){
            	currentItem.put(tag,text);
            }
          	break;
          	
          case XmlPullParser.END_TAG:
            if(name.equalsIgnoreCase("item") && currentItem != null){
           		if(items != null)items.add(currentItem);
           		currentItem = null;
            }
            break;
          }
          // tag is updated after advancing, so during the next event it names the event just
          // handled.
          event = parser.next(); 
          //Set new tag
          tag = name;
        }
		// An empty feed gives an empty list, not null.
		return items;
	}
	
	/**
	 * Each call starts a new download task; results reach setFeedItems just as on first load.
	 */
	public void refresh(){
        new DownloadRSSTask(this).execute(mURL_XML);
    }

    @Override
    public void onRefresh() {
        new DownloadRSSTask(this).execute(mURL_XML);
    }

	/**
	 * doInBackground returns null on any failure, which setFeedItems turns into an error dialog.
	 */
	public class DownloadRSSTask extends AsyncTask<String, Void, List<Map<String,String>>> {
	    private RadioListFragment fragment;
	    public DownloadRSSTask(RadioListFragment fragment) {
	       this.fragment = fragment;
	    }
	    
	    @Override
	    protected List<Map<String,String>> doInBackground(String... urls) {
	        // Only the first URL is read.
	        String rssURL = urls[0];
	        String feedStr = "";
	        InputStream inStream = null;
	        FileOutputStream outputStream = null;
	        List<Map<String, String>> items = null;
            try{
		    	URL url = new URL(rssURL);
	            URLConnection con = url.openConnection();
				con.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
				con.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));

	            inStream = con.getInputStream();
	            BufferedReader in = new BufferedReader(new InputStreamReader(inStream));
		        String str;
		        while ((str = in.readLine()) != null) {
		            // Lines are joined without a separator, so text split across lines runs
		            // together: "Jazz" and "FM" on two lines become "JazzFM".
		            feedStr += str;
		        }
		        // Closing the reader also closes inStream; the second close in finally has no
		        // further effect.
		        in.close();

		    	//Parse XML, so that a broken answer leaves the cache as it was
				items = parseXML(feedStr);

                //Write Raw File
                outputStream = new FileOutputStream(new File(FeedAccount.getInstance().getSaveFileDir(), cacheFilename));
	            // getBytes encodes with the platform default charset.
	            outputStream.write(feedStr.getBytes());
                outputStream.close();
		      } catch (Exception e) {
		    	  // If parsing succeeded but writing the cache failed, items is already set and
		    	  // the list still updates.
		    	  e.printStackTrace();
		      }finally {
                  if (inStream != null) {
                      try {
                          inStream.close();
                      } catch (IOException e) {
                      }
                  }
                  if (outputStream != null) {
                      try {
                          outputStream.close();
                      } catch (IOException e) {
                      }
                  }
              }
		   // null when the download or the parse failed.
		   return items;
	    }
	
	    @Override
	    protected void onPostExecute(List<Map<String,String>> items) {
	        // Runs on the UI thread, possibly after the fragment has lost its Activity or view;
	        // setFeedItems checks both before use.
	        fragment.setFeedItems(items);
	    }
	}

    /**
     * Non-null items replace FeedAccount's arrays, so list positions, array indexes and the stored
     * selection index all line up. A key missing from an item leaves null in that slot.
     */
    public void setFeedItems(List<Map<String,String>> items){
        if(items != null){
			int numItems = items.size();

			//Initialize Arrays
			FeedAccount.getInstance().setItemIDArray(new String[numItems]);
			FeedAccount.getInstance().setTitleArray(new String[numItems]);
			FeedAccount.getInstance().setStreamArray(new String[numItems]);
			FeedAccount.getInstance().setPicArray(new String[numItems]);

			Map<String, String> item;
			//Populate arrays
			for(int i=0; i < numItems; i++){
				item =  items.get(i);
				// These keys are child element names as stored by parseXML's text case.
				FeedAccount.getInstance().getItemIDArray()[i] = item.get("id");
				FeedAccount.getInstance().getTitleArray()[i] = item.get("name");
				FeedAccount.getInstance().getStreamArray()[i] = item.get("streamurl");
                FeedAccount.getInstance().getPicArray()[i] = item.get("pic");
	    	}

			// No adapter once the app has closed
			ListingRowAdapter adapter = getActivity() != null ? new ListingRowAdapter(getActivity()) : null;
			// Once onCreateView has returned, getView finds the same ListView, which covers
			// downloads and refreshes.
			if(getView()!= null) {
				ListView musicListView = (ListView) getView().findViewById(R.id.listView);
				musicListView.setAdapter(adapter);
				musicListView.setOnItemClickListener(this);
			}

			// From onCreateView, before getView() is set, the cached list is shown here.
			if (itemsListView != null && adapter != null) {
				itemsListView.setAdapter(adapter);
				itemsListView.setOnItemClickListener(this);
				itemsListView.setEnabled(true);
			}

			if(loadingBar != null){
				loadingBar.setVisibility(ProgressBar.INVISIBLE);
			}
			if(getView() != null) {
				SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) getView().findViewById(
						R.id.ptr_layout);
				mPullToRefreshLayout.setRefreshing(false);
			}
		}else{

            // Reached when a download or parse failed. loadingBar and itemsListView are used
            // without null checks, so this path needs onCreateView to have run.
            String error = "Network Error";
            String message = "Failed to connect to network. Please try again later.";
            //Add a GUI alert if the download was not successful, unless the app has closed
            if(getActivity() != null) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(error)
                        .setMessage(message)
                        .setPositiveButton("OK", null)
                        .show();
            }

           //Hide Loading Bar
            loadingBar.setVisibility(ProgressBar.INVISIBLE);
            itemsListView.setEnabled(true);
            if(getView() != null) {
                SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) getView().findViewById(
                        R.id.ptr_layout);
                mPullToRefreshLayout.setRefreshing(false);

				//---------------------------------------------
				//Load a blank adapter
				ListingRowAdapter adapter = new ListingRowAdapter(getActivity());
				ListView itemListView = (ListView) getView().findViewById(R.id.listView);
				itemListView.setAdapter(adapter);
				itemListView.setOnItemClickListener(this);
            }
		}
    }
	/**
	 * Keeps the array references FeedAccount holds when it is built; a later setFeedItems puts in
	 * new arrays and so needs a new adapter.
	 */
	public class ListingRowAdapter extends BaseAdapter {
        private String[] titleArray;
        private String[] imageURLArray;
        private Activity activity;

        public ListingRowAdapter(Activity act) {
            activity = act;
            titleArray = FeedAccount.getInstance().getTitleArray();
            imageURLArray = FeedAccount.getInstance().getPicArray();
            if (inflater == null)
                inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            if (titleArray == null) {
                // One row stands in for the placeholder while no list has been loaded; an empty
                // list gives no rows at all.
                return 1;
            } else {
                return titleArray.length;
            }
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A new row is inflated on every call without reusing convertView, and each call starts
         * another image download.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            try {

                v = inflater.inflate(R.layout.radio_listing_row, null);
                TextView title = (TextView) v.findViewById(R.id.titleTextView);
                // Placeholder layout when there are no titles; with a null array getCount is 1, so
                // only position 0 is asked for.
                if (titleArray == null || titleArray.length == 0) {
                    v = inflater.inflate(R.layout.no_radio_listing_row, null);
                } else {
                    title.setText(titleArray[position]);
                    String strImage = imageURLArray[position];
                    // Example: ".../logo-s.jpg" becomes ".../logo.jpg". A null pic entry throws
                    // here; the catch logs it and the row keeps its title with no image.
                    strImage = strImage.replace("-s.jpg", ".jpg");

                    final ImageView thumbImageView = (ImageView) v.findViewById(R.id.thumbImageView);
                    // The image arrives asynchronously into this row's ImageView.
                    new DownloadImageTask(thumbImageView).execute(strImage);


                }

            } catch (Exception e) {
                // If inflating failed, null is returned.
                e.printStackTrace();
            }

            return v;
        }
    }

	/**
	 * Rows act only when stream URLs exist, so tapping the placeholder row does nothing; position
	 * indexes all four parallel arrays.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
                   
        // Perform action on click   
		if(FeedAccount.getInstance().getStreamArray() != null && FeedAccount.getInstance().getStreamArray().length != 0){
			Log.v(this.getClass().getSimpleName(),"ID: "+FeedAccount.getInstance().getItemIDArray()[position]);
			Log.v(this.getClass().getSimpleName(),"Stream Name: "+FeedAccount.getInstance().getTitleArray()[position]);
			Log.v(this.getClass().getSimpleName(),"Stream URL: "+FeedAccount.getInstance().getStreamArray()[position]);
			Log.v(this.getClass().getSimpleName(),"Pic: "+FeedAccount.getInstance().getPicArray()[position]);

            // Read by MediaPlayerService when it loads a track and when it checks whether the
            // current selection is playing or paused.
            FeedAccount.getInstance().setSelectionIndex(position);
            // CLEAR_TOP brings an existing player activity forward and removes the activities
            // above it instead of stacking another.
            startActivity(new Intent(getActivity(), MusicPlayerActivity.class)
                    .putExtra("accttype", "listenlive")
                    .putExtra("btnBack","Radio Stations")
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
	}

    public void scrollToTop() {
        // Scroll to the top of the list view
        if(itemsListView != null){
            // Does nothing until onCreateView has set itemsListView.
            itemsListView.smoothScrollToPosition(0);
        }
    }

}
