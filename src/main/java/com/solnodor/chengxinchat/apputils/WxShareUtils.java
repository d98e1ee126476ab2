/*
 * Shares a web page to WeChat through WeChatShare, first turning the optional thumbnail into JPEG
 * bytes, and shows a toast when the share call reports failure.
 */
package com.solnodor.chengxinchat.apputils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

import wechat.WeChatShare;

/**
 * 分享网页到微信。
 */
public class WxShareUtils
{
	// 微信分享缩略图的边长（像素）
	private final static int THUMB_SIZE = 150;

	/**
	 * @param scene 0 分享给好友，1 分享到朋友圈
	 * @param thumb 缩略图，可为null
	 */
	public static void shareWeb(Context context, String appId, int scene, String url, String title, String description, Bitmap thumb)
	{
		byte[] thumbJpeg = null;
		if(thumb != null)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Scaled to a fixed 150x150 square, so a non-square image is stretched; JPEG quality
			// 80 keeps the byte array small.
			Bitmap.createScaledBitmap(thumb, THUMB_SIZE, THUMB_SIZE, true).compress(Bitmap.CompressFormat.JPEG, 80, out);
			thumbJpeg = out.toByteArray();
		}
		if(!WeChatShare.share(new WeChatShare.WebPage(appId, scene, url, title, description, thumbJpeg)))
			Toast.makeText(context, "分享失败，请稍后再试！", Toast.LENGTH_SHORT).show();
	}
}
