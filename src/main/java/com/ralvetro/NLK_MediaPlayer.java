/*
 * Plays a video from a local file or a stream on a surface view that is laid over the activity at
 * full resolution and drawn on top. init adds the view and builds a MediaPlayer. Playback waits
 * for surfaceCreated, which attaches the display and replays any file requested earlier.
 * onPrepared starts playback and shows the view, and completion calls stop, which hides the view
 * and hands the player to the handler for release. The flags bCreated, bPlaying and bPaused,
 * together with play_file, track where the player is in this sequence.
 */
package com.ralvetro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;

@SuppressLint("ViewConstructor")
public class NLK_MediaPlayer extends SurfaceView implements OnBufferingUpdateListener, OnCompletionListener,
OnPreparedListener, OnVideoSizeChangedListener, SurfaceHolder.Callback {

	RalveTroActivity main;
	private String play_file;
	private int play_x;
	private int play_y;
	private int play_w;
	private int play_h;
	/**
	 * When true, the path goes straight to the player and is prepared asynchronously; otherwise it
	 * is opened as a local file and prepared synchronously.
	 */
	private boolean play_streaming;
	private MediaPlayer mediaPlayer;
	private SurfaceHolder surfaceHolder;
	private SurfaceView surfaceView;
	private boolean bPaused;
	/**
	 * Set once the surface exists. Until then playVideo only stores its arguments and returns
	 * true, and surfaceCreated later starts the stored file.
	 */
	private boolean bCreated;
	private boolean bPlaying;
    
	public NLK_MediaPlayer(Context context) {
    	super(context);
    }
	
	public void  init(RalveTroActivity _main){
		bPaused = false;
		bCreated = false;
		bPlaying = false;
		
		// Save the main value.
		main = _main;
		
		// Create a SurfaceView to show video output.
		surfaceView = this;
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		// Add the SurfaceView to content
		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(main.resX, main.resY);
		layoutParam.topMargin = 0;
		layoutParam.leftMargin = 0;	
		main.addContentView(surfaceView, layoutParam);
		surfaceView.setZOrderOnTop(true);
		
		// Create the media player.
		createMediaPlayer();		
	}
	
	// Create Media Player and set the listener.
	public void createMediaPlayer(){
		// A player is built only when none exists, so once hide or stop drops the reference, the
		// next playVideo gets a new one.
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnVideoSizeChangedListener(this);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setVolume(1, 1);
		}	
	}

	public void hide(){
		// The player is taken now and released later on the handler, so the release reaches only
		// this player and the next playVideo builds its own.
		final MediaPlayer player = mediaPlayer;
		mediaPlayer = null;
		main.mHandler.post(new Runnable(){
			public void run(){
				surfaceView.setZOrderOnTop(false);
				surfaceView.setVisibility(View.INVISIBLE);
				if(player!=null) {
					player.release();
				}
			}
		});			
	}
	
	public void show(){
		if(bPlaying){
			main.mHandler.post(new Runnable(){
				public void run(){
					surfaceView.setVisibility(View.VISIBLE);
					surfaceView.setZOrderOnTop(true);
				}
			});
		}
	}
	
	public void destroy(){
		MediaPlayer player = mediaPlayer;
		stop();
		// The view is removed from the parent of the activity's main view, which must be non-null.
		ViewGroup vg = (ViewGroup) main.mainView.getParent();
		vg.removeView(surfaceView);
		if(player!=null){
			player.release();
		}
	}
	
	public void pause(){
		if( mediaPlayer != null & bPlaying ){
			mediaPlayer.pause();
			bPaused = true;
		}
	}
	
	public void resume(){
		// Resumes only a player that this class paused while a video was playing.
		if( mediaPlayer!=null & bPaused & bPlaying ){			
			mediaPlayer.start();
			bPaused = false;
		}
	}
	
	public void stop(){
		if( mediaPlayer != null ){
			mediaPlayer.stop();
			hide();
			play_file = null;
			bPlaying = false;
			bPaused = false;
		}
	}
	
	/**
	 * True while a file is set and a player exists, including the time before the surface or
	 * preparation is ready.
	 */
	boolean isPlaying(){
		if( mediaPlayer == null ){
			return false;
		}
	    
		if( play_file != null ){
			return true;
		}
	    
		return false;
	}
	
	boolean playVideo( String file, int x, int y, int w, int h, boolean streaming ){
		play_x = x;
		play_y = y;
		play_w = w;
		play_h = h;
		play_file = file;
		play_streaming = streaming;
		
		try {
			if( bCreated )
			{		
		        createMediaPlayer();
		        // reset returns the player to idle so a new data source can be set, whether or not
		        // the player was used before.
		        mediaPlayer.reset();
		        
		        
		        RalveTroActivity.DebugLog("PLAY_VIDEO:" + play_file);
		        
		        if( play_streaming ){
		        	mediaPlayer.setDataSource(play_file);
		        }
		        else {
		        	File FH = new File(play_file);
		            FileInputStream fileInputStream = new FileInputStream(FH);
		            
		            // Set the data source, and close the file whether or not it is accepted.
			        try { mediaPlayer.setDataSource(fileInputStream.getFD()); }
			        finally { fileInputStream.close(); }
		        }
		        
		        // Prepare the Player.
		        if( play_streaming ){
		        	mediaPlayer.prepareAsync();
		        }
		        else {
		        	mediaPlayer.prepare();	
		        }
		        
		        mediaPlayer.seekTo(0);
		        
			}
		}
	    catch (Exception e) {
	    	RalveTroActivity.DebugLog("NLK_MediaPlayer :: playVideo ->" + e.getMessage());
	    	play_file=null;
	    	return false;
	    }
		
		return true;
	}
	
	public void onBufferingUpdate(MediaPlayer arg0, int percent) {
	}

	/**
	 * stop clears play_file and hides the view, so a finished video leaves nothing to replay.
	 */
	public void onCompletion(MediaPlayer arg0) {
		stop();
	}

	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
	}

	/**
	 * Playback and its flags start only here, after preparation. The view is shown only when the
	 * video has a non-zero size, so audio-only media stays hidden.
	 */
	public void onPrepared(MediaPlayer mp) {
          
        int mVideoWidth = mediaPlayer.getVideoWidth();
        int mVideoHeight = mediaPlayer.getVideoHeight();
        mediaPlayer.start();
        bPlaying = true;
        bPaused = false;
        
        if (mVideoWidth != 0 && mVideoHeight != 0) {
           show();
        }
	}

	public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// mediaPlayer must not be null here, or setDisplay throws; init creates it before the
		// surface can exist.
		// A surface recreated while a video plays only gets the display; the playback goes on.
		mediaPlayer.setDisplay(surfaceHolder);
		bCreated = true;
		// A file stored while no surface existed is started now. With no file the view is hidden,
		// and a file that is already playing is left as it is.
		if(play_file != null && !bPlaying){
			playVideo(play_file,play_x,play_y,play_w,play_h,play_streaming);
		}
		else if(play_file == null) {
			hide();
		}
	}

	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
	}
}
