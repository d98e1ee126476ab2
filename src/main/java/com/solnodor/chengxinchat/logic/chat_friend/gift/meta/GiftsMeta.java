/*
 * Keeps the gift catalogue as an in-memory map from gift ident to Gift, plus static helpers that
 * turn a gift's drawable name into an image. loadDatas clears the map and the flag, fetches the
 * catalogue through queryGiftsData and refills the map from JSON rows; getGift and getGiftsData
 * read it. getGiftDrawableId resolves a drawable name to a resource id. showGiftDrawable puts that
 * drawable into an ImageView and falls back when loading fails.
 */
package com.solnodor.chengxinchat.logic.chat_friend.gift.meta;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import com.eva.android.HelloR;
import com.eva.epc.common.util.MapNoHash;
import com.eva.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.chat_friend.gift.GiftsPagerForSend;
import com.solnodor.chengxinchat.network.http.HttpRestHelper;

import java.util.Vector;

/**
 * 礼物元数据（实际上是一个map：礼物gift_ident==>礼物详细信息）.
 */
public class GiftsMeta
{
	private static final String TAG = GiftsMeta.class.getSimpleName();
	
	/**
	 * Key是礼物唯一id：即Gift.gift_ident，Value是Gift
	 */
	@SuppressWarnings("serial")
	private MapNoHash<String, Gift> giftsData = new MapNoHash<String, Gift>();
	
	/** 标识本元数据是否已经申请加载过有效的数据，true表示已加载过，否则表示没有 */
	private boolean hasLoaded = false;
	
	/**
	 * 从服务端加载本元数据.
	 * 
	 * @return
	 */
	public GiftsMeta loadDatas()
	{
		// 先清除之前的有效数据
		clearAll();
		
		DataFromServer dfs = queryGiftsData();
		if(dfs.isSuccess())
		{
			Gson gson = new Gson();
			Vector v =gson.fromJson((String)dfs.getReturnValue()
					, new TypeToken<Vector<Vector>>(){}.getType());
			if(v != null)
			{
				// Each row must hold at least five strings in this order: ident, name, price,
				// drawable name, res_dialogue. The price stays text and is only parsed when
				// getPrice is called.
				for(Vector r : (Vector<Vector>)v)
				{
					int j = 0;
					String gift_ident = (String)r.get(j++);
					String gift_name = (String)r.get(j++);
					String price = (String)r.get(j++);
					String res_drawable_id = (String)r.get(j++);
					String res_dialogue = (String)r.get(j++);
					
					Gift g = new Gift();
					g.setGift_ident(gift_ident);
					g.setGift_name(gift_name);
					g.setPrice(price);
					g.setRes_drawable_id(res_drawable_id);
					g.setRes_dialogue(res_dialogue);
					
					// Rows without an ident are dropped.
					if(gift_ident != null)
						giftsData.put(gift_ident, g);
				}
				
				// ok，加载成功！
				hasLoaded = true;
			}
		}
		else
			Log.w(TAG, "礼品数据从服务端载入失败："+dfs.getReturnValue());
		
		return this;
	}
	
	/**
	 * 向服务端申请加载本元数据.
	 * 
	 * @return
	 */
	private static DataFromServer queryGiftsData()
	{
		return HttpRestHelper.queryGiftsFromServer();
	}
	
	/**
	 * 清空本元数据.
	 */
	public void clearAll()
	{
		giftsData.clear();
		hasLoaded = false;
	}
	
	/**
	 * 本元数据是否已经向服务端加载过有效数据.
	 * @return true表示加载过，否则还未加载过
	 */
	public boolean isHasLoaded() {
		return hasLoaded;
	}
	
	/**
	 * 根据礼物唯一id获取礼物详细信息.
	 * 
	 * @param giftIdent 礼物唯一标识符
	 * @return 不存在返回null
	 */
	public Gift getGift(String giftIdent)
	{
		if(giftIdent != null)
			return giftsData.get(giftIdent);
		return null;
	}
	
	/**
	 * 获取当前礼物数据的数据引用.
	 * <p>
	 * Key是礼物唯一id：即Gift.gift_ident，Value是Gift
	 * @return 不可能为null，数据从服务器加载的该类对象，数据有可能为空
	 */
	public MapNoHash<String, Gift> getGiftsData() {
		return giftsData;
	}
	
	/**
	 * 根据给方法传递的特殊字符串获得对应的礼物UI图片资源ID（没有找到则返回-1）.
	 * 
	 * @param res_drawable_id_str
	 * @return
	 */
	public static int getGiftDrawableId(String res_drawable_id_str)
	{
		// Any exception from the name lookup yields -1 instead of reaching the caller.
		try
		{
			// 根据资源名字符串动态映射为实际的drawable资源id
			HelloR hr = new HelloR();
			hr.setDefaultRClassPath(R.class.getPackage().getName());
			return hr.drawable(res_drawable_id_str);
		}
		catch (Exception e)
		{
			return -1;
		}
	}
	
	/**
	 * 根据给方法传递的特殊字符串获得对应的礼物UI图片资源并显示之.
	 * 
	 * @param viewImage 显示礼物的ImageView控件
	 * @param res_drawable_id_str 根据此特殊字符串可查找到对应的UI图片资源ID
	 */
	@SuppressWarnings("deprecation")
	public static void showGiftDrawable(Context context, ImageView viewImage
			, String res_drawable_id_str)
	{
		try
		{
			// If the name did not resolve, the id -1 reaches getDrawable, which throws. The
			// generic catch then handles it, and the view keeps its old image.
			viewImage.setImageDrawable(context.getResources().getDrawable(getGiftDrawableId(res_drawable_id_str)));
		}
		catch (OutOfMemoryError e)
		{
			// If memory runs out while loading the drawable, the bundled default gift image is
			// shown instead.
			viewImage.setImageDrawable(
					context.getResources().getDrawable(R.drawable.gifts_1_default));
		}
		catch (Exception e)
		{
			// 设置失败，那最坏的结果是显示一个找不到图片的图标而已，程序并不因此而被中断。
			Log.w(GiftsPagerForSend.class.getSimpleName(), e);
		}
	}
}
