package com.ralvetro;

/**
 * Told by RalveTroActivity when it pauses and resumes; subclasses override what they need.
 */
public class OnPauseResumeListener {
	/**
	 * Both callbacks are no-ops here, so a subclass may override just one.
	 */
	public void onPause(){
	}

	public void onResume(){
	}
}
