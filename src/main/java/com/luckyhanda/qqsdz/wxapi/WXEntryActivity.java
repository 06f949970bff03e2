package com.luckyhanda.qqsdz.wxapi;

import android.app.Activity;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;

public class WXEntryActivity extends Activity
{
	private static final String TAG = "WXEntryActivity";

	/**
	 * Asks WeChat's user-info API (the system property wx.api, by default WeChat's own) for the
	 * player's avatar URL. Returns "" when WeChat gives none or cannot be reached.
	 */
	public static String getUserFaceUrl(String at, String openid)
	{
		String api = System.getProperty("wx.api", "https://api.weixin.qq.com");
		try
		{
			URL url = new URL(api + "/sns/userinfo?access_token=" + URLEncoder.encode(at, "utf-8")
					+ "&openid=" + URLEncoder.encode(openid, "utf-8"));
			InputStream in = url.openStream();
			try
			{
				return new JSONObject(new Scanner(in, "utf-8").useDelimiter("\\A").next()).optString("headimgurl");
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "userinfo request failed", e);
			return "";
		}
	}
}
