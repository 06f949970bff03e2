/*
 * Keeps one static main-looper Handler, made in onCreate, through which other threads report
 * results; a what-16 message has its faceid and code logged.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class AppActivity extends Activity
{
	private static final String TAG = "AppActivity";
	private static Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		handler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				// 16: UploadWXFace's avatar upload result, for the game's Lua side.
				if (msg.what == 16)
				{
					Bundle data = msg.getData();
					Log.i(TAG, "faceid=" + data.getString("faceid") + " code=" + data.getInt("code"));
				}
			}
		};
	}

	/**
	 * Null until some AppActivity's onCreate has run; a later onCreate replaces it.
	 */
	public static Handler getHandler()
	{
		return handler;
	}
}
