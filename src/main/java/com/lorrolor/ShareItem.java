/*
 * Shows a "Share via" dialog for a post's title, link and optional picture, and sends the chosen
 * option to email, SMS, Twitter, Facebook or Instagram through Android intents, recording each
 * share as a Google Analytics event. Share works out the final title and link from string
 * resources, then the dialog's click handler picks a branch by item index. Branches that carry a
 * picture pass its URL to DownloadImageTask; the delegate writes the returned Bitmap as a JPEG to
 * the external storage root so it can be attached by file Uri. initShareIntent looks for an
 * installed ACTION_SEND target whose package or activity name contains a keyword, and a false
 * result makes callers fall back to a web URL or an alert.
 */
package com.lorrolor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class ShareItem
{
	/**
	 * Used for resources, preferences, dialogs and launching every intent, so it must stay valid
	 * while the dialog and any picture download are pending.
	 */
	private Activity activity;
	private GoogleAnalytics mGaInstance;
	/**
	 * Built once in the constructor; each share branch sends its "Share" event through this
	 * tracker.
	 */
	private Tracker myTracker;
	/**
	 * The tracker ID comes from the GoogleAnalytics string resource, and advertising ID collection
	 * is switched on for every hit it sends.
	 */
	public ShareItem(Activity theActivity)
	{
		activity = theActivity;
		
		//Setup Google Analytics
		mGaInstance = GoogleAnalytics.getInstance(activity);
		myTracker = mGaInstance.newTracker(activity.getResources().getString(R.string.GoogleAnalytics));
		myTracker.enableAdvertisingIdCollection(true);
	}
	
	/**
	 * sPic is a picture URL that may be null or empty; it is final because the dialog's listener
	 * and the download delegates read it after this method returns.
	 */
	public void Share(String sText, String sLink, final String sPic)
	{
		// A non-empty shareLink resource replaces the caller's link for every option; if the
		// resource is "", sLink is used as given.
		String shareLink = activity.getResources().getString(R.string.shareLink);
		if (shareLink == null || shareLink.equalsIgnoreCase(""))
			shareLink = sLink;
		
		String tempTitle = sText;
		final String sPermalink = shareLink;
		
		// With a prefix resource of "New post:" and sText "Hello", the title becomes "New post:
		// Hello"; an empty prefix leaves sText unchanged.
		String sPrefix = activity.getResources().getString(R.string.shareLinkPrefix);
		if (sPrefix != null && sPrefix.equalsIgnoreCase("") == false)
			tempTitle = sPrefix + " " + sText;
		final String sTitle =  tempTitle;
				
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle("Share via");
		// The switch below relies on this order: the clicked index 0 to 4 selects the branch, so
		// reordering the array changes which branch runs.
		final String[] aOptions = new String[]{"Email", "Text Message", "Twitter", "Facebook", "Instagram"};
			
		alert.setItems(aOptions, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
		    {
				Log.v(this.getClass().getSimpleName(), "Share via: " + id);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
				String sTwitter = prefs.getString("OWNER_TWITTER", "");
				// A local copy lets the Twitter and Facebook branches blank the picture for their
				// own share without changing sPic, which the email and Instagram branches still
				// read.
				String sSharePic = sPic;
				switch(id)
				{
					case 0:
					// Without a picture the email goes out as text only; with one, the picture is
					// downloaded first and the chooser is opened from the delegate.
					if (sPic != null && sPic.equalsIgnoreCase("") == false) 
					{
						new DownloadImageTask(null, new DownloadImageTask.DownloadImageDelegate()
						{
						  public void imageDownloadFinished(ImageView imgView, Bitmap img)
						  {
							  //no image so let's continue to share
							  if (img == null)
							  {
								  Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
								  emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
								  emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, sTitle);
								  emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sPermalink);
								  emailIntent.setType("message/rfc822");
								  activity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
							  } else
							  {
								  // The saved file takes the picture URL's last path segment as
								  // its name, so two pictures with the same file name overwrite
								  // each other.
								  String strPicName = getPicName(sPic);
								  
								  //If file already exists then I need to remove it or an exception occurs
								  File file = new File(Environment.getExternalStorageDirectory(), strPicName);
								  if (file.exists() )
									  file.delete();
							    
								  //Attempt to save the file
								  FileOutputStream out = null;
								  try
								  {
									  out = new FileOutputStream(file);
									  // Quality 100 is the highest JPEG setting, and the stream is
									  // flushed before the Uri is handed to the mail app.
									  img.compress(Bitmap.CompressFormat.JPEG, 100, out);
									  out.flush();	
							    
									  // This builds the same path as file above, so the attached
									  // Uri points at the JPEG just written.
									  File media = new File(Environment.getExternalStorageDirectory() + "/" + strPicName);
									  Uri uri = Uri.fromFile(media);
							    
									  Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
									  emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
									  emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, sTitle);
									  emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sPermalink);
						    	 	  emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
									  emailIntent.setType("message/rfc822");
									  activity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
								  } catch(Exception e)
								  {
									  e.printStackTrace();
								  } finally
								  {
									  if (out != null)
										  try { out.close(); } catch (IOException e) { e.printStackTrace(); }
								  }
							  }
						  }
                        }).execute(sPic);
					}
					else
					{
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, sTitle);
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sPermalink);
						emailIntent.setType("message/rfc822");
						activity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
					}

		    		// The event is recorded after either branch, whether or not the download
		    		// succeeds.
		    		myTracker.send(new HitBuilders.EventBuilder().setCategory(activity.getResources().getString(R.string.app_name)).setAction("Share").setLabel("Email").build());
					break;
					
					case 1:  //Text Message
					try
				    {
						// When no link is available the picture URL is sent as the link instead,
						// so the message still carries a URL.
						String sLink = sPermalink;
						if (sLink.equalsIgnoreCase(""))
							sLink = sPic;
						
				    	String sMessage = sTitle + " \n" + sLink;
				    	// The "sms:" Uri with no number lets the user pick the recipient; if no
				    	// app handles it, the catch shows an alert.
				    	Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
				    	smsIntent.putExtra("sms_body", sMessage);
				    	activity.startActivity(smsIntent);
				    }  
				    catch (Exception e) 
				    {
				    	new AlertDialog.Builder(activity)
				            .setTitle ("Send Message...")
				            .setMessage ("Unable to send a Text Message from this device.")
				            .setPositiveButton("OK", new DialogInterface.OnClickListener()
				            {
				                public void onClick (DialogInterface dialog, int which)
				                {
									//Nothing to do or to continue to run the application.
				                }
		            	 	}).show();
				    }
					
					myTracker.send(new HitBuilders.EventBuilder().setCategory(activity.getResources().getString(R.string.app_name)).setAction("Share").setLabel("Text Message").build());
					break;
					
					case 2:
					Log.i(this.getClass().getSimpleName(), "Twitter: " + sTwitter);
					String sTweet = sTitle + " " + sPermalink;
					// A handle from preferences that is empty or "undefined" falls back to the
					// twitter string resource; only a usable handle adds " via @handle".
					if (sTwitter == null || sTwitter.equalsIgnoreCase("") || sTwitter.equalsIgnoreCase("undefined"))
						sTwitter = activity.getResources().getString(R.string.twitter);
					
					if (sTwitter != null && sTwitter.equalsIgnoreCase("") == false && sTwitter.equalsIgnoreCase("undefined") == false)
						sTweet += " via @" + sTwitter;
					
					//If the share is a video, don't try to include the image.
					if (sPermalink.contains("youtube.com"))
						sSharePic = "";
					
					// If no matching app is installed, the web share page is opened with url, text
					// and, when a handle exists, via parameters, each value URL-encoded.
					if (initShareIntent("twitter", "", sTweet, sSharePic) == false)
					{
						String sURLTwitter = "http://twitter.com/share?count=horizontal&original_referer=http%3A%2F%2Fwww.sharesite.example%2F" + 
											  activity.getResources().getString(R.string.username) + "%2F";
						
						try 
						{
							sURLTwitter += "&url=" + URLEncoder.encode(sPermalink, "utf-8");
							sURLTwitter += "&text=" + URLEncoder.encode(sTitle, "utf-8");
						} catch (UnsupportedEncodingException e1) 
						{
							e1.printStackTrace();
						}
						
						if (sTwitter != null && sTwitter.equalsIgnoreCase("") == false)
							sURLTwitter += "&via=" + sTwitter; 
					    
						Log.i(this.getClass().getSimpleName(), "No Twitter Intent.  Launch URL: " + sURLTwitter);

					    Intent browserIntentTwitter = new Intent(Intent.ACTION_VIEW, Uri.parse(sURLTwitter));
					    activity.startActivity(browserIntentTwitter);
					}
					
					myTracker.send(new HitBuilders.EventBuilder().setCategory(activity.getResources().getString(R.string.app_name)).setAction("Share").setLabel("Twitter").build());
					break;
					
					
					case 3:
					Log.i(this.getClass().getSimpleName(), "Share Article on Facebook: " + sTitle + " /  URL: " + sPermalink);
					//Only share the picture when there is no link to share
					if (sPermalink.equalsIgnoreCase("") == false) 
						sSharePic = "";
					
					// A false result means no installed Facebook target, so the browser sharer
					// page is opened with the encoded link and title.
					if (initShareIntent("facebook", "", sTitle + "\n" + sPermalink, sSharePic) == false)
					{
						try
						{
					    	Intent browserIntentFB = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/sharer.php?u=" + URLEncoder.encode(sPermalink, "utf-8") + "&t=" + URLEncoder.encode(sTitle, "utf-8")));
							activity.startActivity(browserIntentFB);
					    } catch (UnsupportedEncodingException e1) 
					    {
							e1.printStackTrace();
					    }
					}						
						
					myTracker.send(new HitBuilders.EventBuilder().setCategory(activity.getResources().getString(R.string.app_name)).setAction("Share").setLabel("Facbeook").build());
					break;
					
					case 4:
					// This option needs a picture, so an empty or null sPic shows an alert and
					// shares nothing.
					if (sPic == null || sPic.equalsIgnoreCase(""))
					{
				    	new AlertDialog.Builder(activity)
				            .setTitle ("No Image To Share")
				            .setMessage ("This post does not have an image associated with it.")
				            .setPositiveButton("OK", new DialogInterface.OnClickListener()
				            {
				                public void onClick (DialogInterface dialog, int which)
				                {
									//Nothing to do or to continue to run the application.
				                }
		            	 	}).show();
            	 	}
					else
					{
						Log.i(this.getClass().getSimpleName(), "Share Instagram: " + sPic);
						if (initShareIntent("instagram", "", sTitle, sPic) == false)
						{
					    	new AlertDialog.Builder(activity)
					            .setTitle ("Instagram Not Available")
					            .setMessage ("Unable to share to Instagram from this device.")
					            .setPositiveButton("OK", new DialogInterface.OnClickListener()
					            {
					                public void onClick (DialogInterface dialog, int which)
					                {
										//Nothing to do or to continue to run the application.
					                }
			            	 	}).show();
						}
						else
						{
							// Unlike the other options, the event is recorded only when a matching
							// app was found.
							myTracker.send(new HitBuilders.EventBuilder().setCategory(activity.getResources().getString(R.string.app_name)).setAction("Share").setLabel("Instagram").build());
						}
					}
					break;
				}
			}
		});
		alert.show();
	}
	
	private String getPicName(String sPic)
	{
		String sPicName = "shareimage.jpg";
		try
		{
			String[] aSpliter = sPic.split("/");
			if (aSpliter.length > 0)
			{
				sPicName = Uri.parse(aSpliter[aSpliter.length-1]).toString();
			}  
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		return sPicName;
	}
	
	/**
	 * Returns true once a matching app is found, even if the later download or share fails;
	 * callers use false only to pick a fallback.
	 */
	private boolean initShareIntent(String type, String sSubject, String sText, final String sPic) 
	{
	    boolean found = false;
	    Intent share = new Intent(android.content.Intent.ACTION_SEND);
	    // Only activities that accept ACTION_SEND of image/jpeg are listed, even when the share
	    // later sends plain text.
	    share.setType("image/jpeg");
	 
	    // gets the list of intents that can be loaded.
	    List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(share, 0);
	    if (!resInfo.isEmpty())
	    {
	    	for (ResolveInfo info : resInfo)
	    	{
	    		// Both names are lowercased but type is not, so callers must pass a lowercase
	    		// keyword for a match.
	    		if (info.activityInfo.packageName.toLowerCase().contains(type) || 
	    				info.activityInfo.name.toLowerCase().contains(type)) 
	    		{
	    			found = true;
	    			if (sPic != null && sPic.equalsIgnoreCase("") == false)
	    			{
	    				final String sPackageName = info.activityInfo.packageName;
	    				Log.v(this.getClass().getSimpleName(), "Share to Package: " + sPackageName);
	    				Log.v(this.getClass().getSimpleName(), "Include Picture: " + sPic);
						// When the download returns no Bitmap, the delegate falls back to a
						// plain-text share restricted to the same package.
						new DownloadImageTask(null, new DownloadImageTask.DownloadImageDelegate()
						{
							  public void imageDownloadFinished(ImageView imgView, Bitmap img)
							  {
								  //no image so let's continue to share
								  if (img == null)
								  {
									  Intent share = new Intent(android.content.Intent.ACTION_SEND);
									  share.setType("text/plain");
									  share.putExtra(android.content.Intent.EXTRA_SUBJECT, sSubject);
									  share.putExtra(android.content.Intent.EXTRA_TEXT, sText);
									  share.setPackage(sPackageName);
									  activity.startActivity(Intent.createChooser(share, "Share via"));
								  } else
								  {
									  String strPicName = getPicName(sPic);
									  
									  //If file already exists then I need to remove it or an exception occurs
									  File file = new File(Environment.getExternalStorageDirectory(), strPicName);
									  if (file.exists() )
										  file.delete();
								    
									  //Attempt to save the file
									  FileOutputStream out = null;
									  try
									  {
										  out = new FileOutputStream(file);
										  img.compress(Bitmap.CompressFormat.JPEG, 100, out);
										  out.flush();	
										  
										  Intent share = new Intent(android.content.Intent.ACTION_SEND);
										  share.setType("image/*");
										  File media = new File(Environment.getExternalStorageDirectory() + "/" + strPicName);
										  Uri uri = Uri.fromFile(media);
								    
										  share.putExtra(android.content.Intent.EXTRA_SUBJECT, sSubject);
										  share.putExtra(android.content.Intent.EXTRA_TEXT, sText);
										  share.putExtra(android.content.Intent.EXTRA_STREAM, uri);
										  share.setPackage(sPackageName);
										  activity.startActivity(Intent.createChooser(share, "Share to"));
									  } catch(Exception e)
									  {
										  e.printStackTrace();
									  } finally
									  {
										  if (out != null)
											  try { out.close(); } catch (IOException e) { e.printStackTrace(); }
									  }
								  }
							  }
                        }).execute(sPic);
	    			} else
	    			{
	    			    // The query intent is reused and its type switched to text/plain before
	    			    // the subject and text are added.
	    			    share.setType("text/plain");
	    			    share.putExtra(Intent.EXTRA_SUBJECT, sSubject);
	    			    share.putExtra(Intent.EXTRA_TEXT, sText);
	    			    // setPackage limits the chooser to the matched app rather than listing
	    			    // every share target.
	    			    share.setPackage(info.activityInfo.packageName);
	    			    activity.startActivity(Intent.createChooser(share, "Share to"));
	    			}
	    		    // Only the first matching activity is used; later matches are ignored.
	    		    break;
	    		}
	    	}	
	    }
	    return found;
	}	
}
