package com.gartefen.Sharma;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
	/**
	 * Return this class specific id for notifications
	 */
	@Override
	final int getNotificationId() {
		return 1;
	}
	
	@Override
	final int getServiceType() {
		return 2;
	}
	
    /**
     * Get the PLAY action
     * 
     * @return String representing PLAY action.
     */
    @Override
    public final String getPlayAction() {
    	// These action strings must match the literals compared in onStartCommand.
    	return "com.gartefen.Sharma.soundboard.action.PLAY";
    }
    
    /**
     * Get the PAUSE action
     * 
     * @return String representing PAUSE action.
     */
    @Override
    public final String getPauseAction() {
    	return "com.gartefen.Sharma.soundboard.action.PAUSE";
    }
    
    /**
     * Get the STOP action
     * 
     * @return String representing STOP action.
     */    
    @Override
    public final String getStopAction() {
    	return "com.gartefen.Sharma.soundboard.action.STOP";
    }
    
    /**
     * Get the SKIP action
     * 
     * @return String representing SKIP action.
     */
    @Override
    public final String getSkipAction() {
    	return "com.gartefen.Sharma.soundboard.action.SKIP";
    }
    
    /**
     * Get the REWIND action
     * 
     * @return String representing REWIND action.
     */
    @Override
    public final String getRewindAction() {
    	return "com.gartefen.Sharma.soundboard.action.REWIND";
    }
    
    /**
     * Source changed, do stuff if necessary
     */
    @Override
    protected final void onSourceChanged(String source) {
    }
    
    /**
     * Source changed at the specified position, do stuff if necessary
     */
    @Override
    protected final void onSourceChangedAtPosition(String source, long position) {
    }
    
    /**
     * Playback paused, do stuff if necessary
     */
    @Override
    protected final void onPlaybackPaused() {
    }
    
    /**
     * Playback resumed (after a pause), do stuff if necessary
     */
    @Override
    protected final void onPlaybackResumed() {
    }
    
	/**
	 * Start sound associated with a specific button. Used by
	 * {@link #onStartCommand}.
	 * 
	 * @param intent
	 *            Intent with extra data specifying sound to play.
	 */
	@Override
    final void playFromIntent(Intent intent) {
		// A PLAY while already playing restarts the current track from 0 before the intent is
		// handled.
		if (_playbackState == PlaybackState.Playing && 
		    _audioPlayer != null &&
		    _audioPlayer.canPerform(PlayerCommand.SEEK_TO)) {
			// Replays from beginning of track
			_audioPlayer.seekTo(0);
		}
		super.playFromIntent(intent);
    }    
	
    /**
     * Playback stopped.  Do stuff if necessary.
     */
    @Override
    protected final void onPlaybackStopped() {
    }
    
    /**
     * Playback completed.  Do stuff if necessary.
     */
    @Override
    protected final void onPlaybackCompleted() {
    }	
    
    /**
     * Acquire audio focus if not already focused.
     */
    @Override
    final void requestFocus() {    
		// Requests focus only when not already focused. If the request fails, _focusState is left
		// unchanged.
		if (_focusState != FocusState.Focused &&
        	_audioFocus != null &&
        	_audioFocus.requestAudioFocus(AudioManager.STREAM_MUSIC)) {
        	_focusState = FocusState.Focused;
        }
	}
	
	/**
	 * Return binder to this service when a bind request is received.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// A new binder is created for each bind request.
		return new ServiceBinder(this);
	}
	
	/**
     * Playback has started, adjust playback state and update notification.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        // The state is set before the notification and listeners, so they see Playing.
        setPlaybackState(PlaybackState.Playing);
        
        updateNotification(getCurrentTitle() + " (" +
			getString(R.string.audio_notification_playing) + ")");
        notifyPlaybackStarted();
    }        

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();
		
			if ("com.gartefen.Sharma.soundboard.action.PLAY".equals(action)) {
				playFromIntent(intent);
			}
			else if ("com.gartefen.Sharma.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			}
			else if ("com.gartefen.Sharma.soundboard.action.SKIP".equals(action)) {
				skip();
			}
			else if ("com.gartefen.Sharma.soundboard.action.STOP".equals(action)) {
				stop();
			}
			else if ("com.gartefen.Sharma.soundboard.action.REWIND".equals(action)) {
				rewind();
			}
			else if ("com.gartefen.Sharma.soundboard.action.URL".equals(action)) {
				playUrl(intent);
			}
			else if ("com.gartefen.Sharma.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			}
			else if ("com.gartefen.Sharma.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}
		
		// AudioService's onStartCommand is not called, so every action is dispatched here.
		// START_NOT_STICKY means the service is not restarted after being killed.
		return START_NOT_STICKY;
	}	    
	
}
