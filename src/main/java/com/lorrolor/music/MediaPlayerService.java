/*
 * Plays one audio stream at a time through a single MediaPlayer and reports its progress to a
 * registered delegate. loadTrackURL resets the player, installs listeners and starts an
 * asynchronous prepare; onPrepared then calls play, which asks for audio focus through the set
 * Activity's AudioManager before starting. Focus changes from the system duck, pause, stop or
 * resume that same player. preparedReady and trackIndex are shared state that the
 * isCurrentSelection checks compare against FeedAccount's selection index. Clients reach an
 * instance either through getInstance or by binding with mConnection, which stores the bound
 * instance in the static mService.
 */
package com.lorrolor.music;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Basic service class that will extend service as to abstract the
 * entire media playing functions away from any Activity. This will
 * also provide some APIs to register delegates to patch those
 * callbacks back to a Fragment or Activity ui.
 */
public class MediaPlayerService extends Service {
    /**
     * Handed out by onBind; its getService returns this exact instance to clients in the same
     * process.
     */
    private final IBinder mBinder = new LocalBinder();
    private final static int minBuffPercent = 10;
    private MediaPlayer mediaPlayer;
    private AudioManager am;
    private AudioManager.OnAudioFocusChangeListener afChangeListener;
    /**
     * True only from onPrepared until the next load, the stop of a playing track, reset, release
     * or a player error; start is only valid on a prepared player.
     */
    private boolean preparedReady;
    private MediaPlayerServiceDelegate delegate;
    /**
     * Created on the first getInstance call and dropped again by clearInstance.
     */
    private static MediaPlayerService sharedInstance;
    /**
     * Selection index of the loaded track, taken from FeedAccount; stays -1 until loadTrackURL
     * first runs.
     */
    private int trackIndex = -1;
    /**
     * Set once a 100 percent buffering update has passed a duration on; cleared by each
     * loadTrackURL.
     */
    private boolean bFinalDuration = false;
    private String currentURL = null;
    /**
     * Source of the AudioManager for focus requests; while it is null, play starts without asking
     * for focus.
     */
    public Activity activity;
    public static MediaPlayerService mService;
    /**
     * Both are written only by mConnection, so they reflect the latest bind made through it.
     */
    public static boolean mBound = false;
    public static ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast holds because onBind returns a LocalBinder and the binding is within one
            // process.
            LocalBinder binder = (LocalBinder)service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; mService keeps its last reference.
            mBound = false;
        }
    };
    public MediaPlayerService(){
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        preparedReady = false;

        //Handle AudioFocus changes
        afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                Log.i(this.getClass().getSimpleName(),"onAudioFocusChange = "+focusChange);
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        // Ducking applies only while sound is coming out; AUDIOFOCUS_GAIN restores
                        // full volume.
                        if(mediaPlayer.isPlaying()){
                            mediaPlayer.setVolume(0.1f, 0.1f); //Lower Volume
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        pause(); // Pause playback
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                        // stop also gives focus up, so no further focus callbacks arrive after
                        // this loss; reset leaves the player idle until the next loadTrackURL.
                        stop();
                        reset();
                        // Stop and Cleanup the MediaPlayer
                        break;
                    // play() re-requests focus and resumes the track that was ducked or paused.
                    case AudioManager.AUDIOFOCUS_GAIN:
                        play(); // Resume playback
                        // Volume is restored only if play actually started, since play starts
                        // nothing when focus is denied.
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.setVolume(1.0f, 1.0f); //Resume Volume to 1.0
                        }
                        break;
                }
            }
        };
    }

    /**
     * Not synchronized, so the first call must not race another thread. An instance made here is
     * not created by the system, so onBind and the other lifecycle callbacks never run on it.
     */
    public static MediaPlayerService getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new MediaPlayerService();
        }
        return sharedInstance;
    }

    /**
     * Only the static reference is dropped; the player stays allocated until release is called.
     */
    public void clearInstance() {
        sharedInstance = null;
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, MediaPlayerService.class);
    }

    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class LocalBinder extends Binder {
        MediaPlayerService getService() {
            // Return this instance so clients can call public methods
            return MediaPlayerService.this;
        }
    }

    /**
     * Returns as soon as preparation has started; playback begins later from onPrepared. If
     * setDataSource throws IOException, the player is left idle with preparedReady false.
     */
    public void loadTrackURL(String url) throws IOException{

        // setDataSource is only legal on an idle player, so any earlier track, prepared or
        // playing, is dropped first.
        mediaPlayer.reset();
        preparedReady = false;
        bFinalDuration = false;
        // Records which list entry is loaded so isCurrentSelectionPlaying can compare against the
        // current selection.
        trackIndex = FeedAccount.getInstance().getSelectionIndex();

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                preparedReady = true;

                // play requests focus; if it is denied the track stays prepared but silent until a
                // later play call.
                if (!mp.isPlaying()) {
                    play();
                }

            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Cleared before reset so the isCurrentSelection checks read false; reset then
                // returns the player to idle so loadTrackURL can be called again.
                preparedReady = false;
                if(delegate != null) {
                    delegate.trackError(what, extra);
                }
                mp.reset();
                return false;
            }
        });

        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if(delegate != null) {
                    delegate.trackUpdated(percent);
                    //If the player is playing, has not saved the final duration, and the duration is known
                    //save the duration
                    if(mp != null && mp.isPlaying() && !bFinalDuration && mp.getDuration() > 0){
                        delegate.updateDuration(mp.getDuration());
                        //If this is the final percent update, set final duration saved to true.
                        if(percent == 100){
                            // Example: updates at 40, 75 and 100 percent each pass the duration on
                            // while playing; after the 100 update no more duration updates are
                            // sent for this track.
                            bFinalDuration = true;
                        }

                    }
                }
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if(delegate != null) {
                    delegate.trackEndedPlaying();
                }
            }
        });

        // Holds the URL actually given to the player, which can differ from url after the rewrite
        // below.
        currentURL = url;

        //On API 11 and below, replace https with http
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
                currentURL = url.replace("https", "http");
            }

        mediaPlayer.setDataSource(currentURL);

        // The stream type has to be set before preparing.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Returns at once; the outcome arrives through onPrepared or onError.
        mediaPlayer.prepareAsync();

        if (delegate != null) {
            delegate.trackStartedLoading();
        }
    }

    public void togglePlayPause(){
        if(mediaPlayer.isPlaying()){
            pause();
            // after the user's own pause, regaining focus must not resume playback
            abandonAudioFocus();
        }else{
            play();
        }
    }

    /**
     * A granted request made through an Activity also stores am, so stop, release and
     * togglePlayPause can give focus back. A denied request starts nothing and sends no delegate
     * callback.
     */
    public void play(){
            if(!mediaPlayer.isPlaying()){

                int result = AudioManager.AUDIOFOCUS_REQUEST_GRANTED;

                //Request audio focus
                if(activity != null){
                    am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                    result = am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                }

                if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
                    mediaPlayer.start();

                    if(delegate != null){
                        delegate.trackStartedPlaying();
                    }
                }
            }
    }

    /**
     * Keeps audio focus, so a transient focus loss followed by AUDIOFOCUS_GAIN resumes the track
     * through play.
     */
    public void pause(){
        if(mediaPlayer.isPlaying()){
            mediaPlayer.pause();
            if(delegate != null)
                delegate.trackPaused();
        }
    }

    /**
     * Focus is given back even when nothing was playing. A stopped player must be prepared again
     * before start, hence preparedReady is cleared.
     */
    public void stop(){
        if(mediaPlayer.isPlaying()){
            preparedReady = false;
            mediaPlayer.stop();
            if(delegate != null)
                delegate.trackStopped();
        }
        abandonAudioFocus();
    }

    /**
     * am stays null until play has requested focus with an Activity set, and then there is no
     * focus to give back.
     */
    private void abandonAudioFocus(){
        if(am != null)
            am.abandonAudioFocus(afChangeListener);
    }

    public void reset(){
        mediaPlayer.reset();
        preparedReady = false;
    }

    /**
     * A released MediaPlayer can't be reset or prepared again and this class creates none in its
     * place, so no further track can load on this instance.
     */
    public void release(){
        mediaPlayer.release();
        preparedReady = false;
        abandonAudioFocus();
    }

    /**
     * Example: track 3 loaded and prepared, selection 3, playing gives true; once the user selects
     * 4 it reads false even though sound continues.
     */
    public boolean isCurrentSelectionPlaying(){
        return (trackIndex == FeedAccount.getInstance().getSelectionIndex()) && mediaPlayer.isPlaying() && preparedReady;
    }

    public boolean isCurrentSelectionPaused(){
        // trackIndex >= 0 excludes the initial -1, meaning nothing has been loaded yet.
        return (trackIndex >= 0) && trackIndex == FeedAccount.getInstance().getSelectionIndex() && !mediaPlayer.isPlaying() && preparedReady;
    }

    public String getCurrentURL() {
        return currentURL;
    }

    /**
     * Calls made directly on this player skip the preparedReady bookkeeping and the delegate
     * callbacks.
     */
    public MediaPlayer getMediaPlayer(){
        return mediaPlayer;
    }

    public int getTrackIndex(){
        return trackIndex;
    }


    public boolean isPrepared() {
        return preparedReady;
    }

    public void setDelegate(MediaPlayerServiceDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Overwritten again by the next loadTrackURL.
     */
    public void setTrackIndex(int index){
        this.trackIndex = index;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
    /**
     * Callbacks come from the player's listeners and from play, pause and stop; each one fires
     * only while a delegate is set.
     */
    public interface MediaPlayerServiceDelegate {
        public void trackError(int what, int extra);
        public void trackUpdated(int percentLoaded);
        public void trackStopped();
        public void trackPaused();
        public void trackStartedLoading();
        public void trackStartedPlaying();
        public void trackEndedPlaying();
        public void updateDuration(int duration);
    }
}
