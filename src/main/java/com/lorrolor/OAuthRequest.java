package com.lorrolor;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Sends one OAuth 1.0 request signed with HMAC-SHA1 as a POST to the configured URL and returns
 * the response body.
 */
public class OAuthRequest {
	// instance variables
	private String mURL = null;
	private String mKey = null;
	private String mSecret = null;
	private String mToken = null;
	private final String oauth_version = "1.0";
	private final Random random = new Random(System.nanoTime());

	public OAuthRequest(String sslurl, String key, String secret, String token)
	{
		mURL = sslurl;
		mKey = key;
		mSecret = secret;
		mToken = token;
	}
	
	/**
	 * Returns an empty string when the URL, key or secret is null, or when any step throws.
	 * Response lines are joined without line breaks.
	 */
	public String sendRequest()
	{
		String feedStr = "";
		if (mURL == null || mKey == null || mSecret == null)
			return feedStr;
		
		InputStream inputStream = null;
    	try 
    	{
    		//Generate oAuth related keys and signature
	    	String nonce = generateNonce();
	    	String ts = generateTimestamp();
	    	// Each parameter is already percent-encoded ("%3D" for "=", "%26" for "&") because the
	    	// whole parameter list is one component of the base string. Parameters must stay in
	    	// alphabetical order, and their values must match the Authorization header.
	    	String sigBase = "POST&" + URLEncoder.encode(mURL, "utf-8") + 
	    						"&oauth_consumer_key%3D" + mKey + 
								"%26oauth_nonce%3D" + nonce + 
								"%26oauth_signature_method%3DHMAC-SHA1" + 
								"%26oauth_timestamp%3D" + ts + 
								"%26oauth_version%3D" + oauth_version;
	
	    	// The HMAC key is the consumer secret and the token secret joined by "&".
	    	String sig = mSecret + "&" + mToken;
	    	String strSig = generateSignature(sigBase, sig);
	    	// Base64.DEFAULT adds line breaks. A 20-byte HMAC-SHA1 value encodes to 28 characters,
	    	// for example ending in "=".
	    	strSig = strSig.replace("\n", "");
	    	// Base64 output can contain '+', '/' and '=', so it is percent-encoded before it goes
	    	// into the quoted header value.
	    	strSig = URLEncoder.encode(strSig, "utf-8");
	    	
	    	
	    	URL url = new URL(mURL);
	    	HttpsURLConnection urlConn = (HttpsURLConnection) url.openConnection();
	 
    	 	HttpURLConnection request = (HttpURLConnection) url.openConnection();
    	 	request.setRequestMethod("POST");
    	 	
    	 	//Prepare request header
	    	String strAuth = "OAuth oauth_consumer_key=\"" + mKey + "\", oauth_nonce=\"" + nonce + 
			        		"\", oauth_signature=\"" + strSig + 
			        		"\", oauth_signature_method=\"HMAC-SHA1\", oauth_timestamp=\"" + ts + 
			        		"\", oauth_version=\"" + oauth_version + "\"";
	    	
	    	request.setRequestProperty("Authorization", strAuth);
	    	// Every request header is logged for debugging, with the Authorization value masked.
	    	for (String sPropName : request.getRequestProperties().keySet())
	    	{
	    		if (sPropName != null)
	    		{
	    			for (String sVal : request.getRequestProperties().get(sPropName))
	    			{
	    				// Credentials in the Authorization header are not written to the log
	    				Log.i(this.getClass().getSimpleName(), sPropName + ":" + ("Authorization".equalsIgnoreCase(sPropName) ? "[hidden]" : sVal));
	    			}
	    		}
	    	}
	    	request.connect();
	    	
	    	// getResponseCode blocks until the status line has been read.
	    	Log.i(this.getClass().getSimpleName(), request.getResponseCode() + " " + request.getResponseMessage());

    	    //now that the request has been prepared and issued, read the response
            inputStream = request.getInputStream();
        
       	    //at this point, all the data has been sent and we can now read the incoming data.
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            while ((line = in.readLine()) != null) 
            {
            	feedStr += line;
            }            
            in.close();
        
    	} catch (Exception e)
  	    {
	  	    e.printStackTrace();
  	    } finally
  	    {
  		    //close the content stream 
  		    if (inputStream != null)
  			    try { inputStream.close(); } catch (IOException ingore) {}
  	    }  	
    	
  	    return feedStr;	
	}
	
	
	/**
     * Generate a Unix Timestamp.  Useful when dealing with OAuth
     * 
     * @return unix timestamp as text
     * 
     */
    protected String generateTimestamp() 
    {
        // Seconds since the epoch, truncated; for example 1234567890123 ms gives "1234567890".
        return Long.toString(System.currentTimeMillis() / 1000);
    }
    
    /**
     * Generate a random nonce
     * 
     * @return random long converted to text
     * 
     */
    protected String generateNonce() 
    {
        // Can be negative, giving a leading "-".
        return Long.toString(random.nextLong());
    }	
	
	/**
	 * Generate an OAuth Signature.  This generates an HMAC SHA1 signature, converts
	 * to Base64 and trims surrounding white space
	 * 
	 * @param data OAuth base string
	 * @param key consumer secret and access token secret
	 * @return Base64 encoded signature
	 * @throws GeneralSecurityException
	 */
    private static String generateSignature(String data, String key) throws GeneralSecurityException 
    {
        // UTF-8 is always available, so this exception is only rewrapped to keep a single checked
        // exception type.
        try 
        {
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(secretKey);
            byte[] rawBytes = mac.doFinal(data.getBytes("UTF-8"));
            String singature = Base64.encodeToString(rawBytes, Base64.DEFAULT);
            singature = singature.trim();
            return singature;
        } catch (UnsupportedEncodingException e) 
        {
            throw new GeneralSecurityException(e);
        }
    }	
}
