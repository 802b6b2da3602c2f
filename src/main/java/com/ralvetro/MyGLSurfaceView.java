package com.ralvetro;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * The engine's GL view. It is also the text editor the soft keyboard types into: text that the
 * IME commits reaches the engine as input CHAR events, as RalveTroActivity.myOnKeyDown sends them.
 */
public class MyGLSurfaceView extends GLSurfaceView implements View.OnKeyListener {
	// Set by System_OpenVirtualKeyboard before restartInput/showSoftInput
	public int inputType = 0;
	private RalveTroActivity main;

	public MyGLSurfaceView(Context context){
		super(context);
		main = (RalveTroActivity) context;
		// Without this, the view cannot take focus in touch mode, and focus is needed for the soft
		// keyboard to target it.
		setFocusableInTouchMode(true);
	}

	@Override
	public boolean onCheckIsTextEditor(){
		// Marks the view as accepting text, so the IME framework will open a connection to it.
		return true;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs){
		// The IME reads inputType only when it binds, so a new value takes effect only after
		// restartInput.
		outAttrs.inputType = inputType;
		outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		return new BaseInputConnection(this, false){
			@Override
			public boolean commitText(CharSequence text, int newCursorPosition){
				// Sends one CHAR event for each UTF-16 unit of the committed text. For example,
				// "hi" gives @I104 then @I105. A character outside the BMP arrives as two
				// surrogate values.
				for (int i = 0; i < text.length(); i++){
					main.DoEvent("input", "CHAR", "@I" + String.valueOf((int) text.charAt(i)));
				}
				return true;
			}
		};
	}

	/**
	 * Hardware keys already reach the engine through the activity's onKeyDown/onKeyUp, so nothing
	 * is sent here.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event){
		return false;
	}
}
