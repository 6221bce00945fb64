/*
 * Returns its own Handler, bound to the constructing thread, so posts work before the view is
 * attached.
 */
package com.obtanor.Yesterday;

import android.content.Context;
import android.os.Handler;
import android.widget.FrameLayout;

class HandledFrameLayout extends FrameLayout{
	public HandledFrameLayout(Context context){
		super (context);
		handler = new Handler();
	}
	
	private Handler handler = null;
	 
	@Override
	public Handler getHandler(){
		return handler;
	}
}
