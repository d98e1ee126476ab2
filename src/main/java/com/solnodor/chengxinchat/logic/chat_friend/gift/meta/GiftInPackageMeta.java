/*
 * Keeps the current user's gift bag as an in-memory map from gift ident to GiftInPackage.
 * loadDatas wipes the map, asks the server for the user's gifts through queryGiftsInPackageData
 * and refills the map from JSON rows. After that, receivedNewGift keeps the counts current as
 * gifts arrive, and getGiftInPackage or getGiftsInPackageData read the map. The map object is
 * created once and only cleared or refilled, so a reference taken from getGiftsInPackageData sees
 * every later change.
 */
package com.solnodor.chengxinchat.logic.chat_friend.gift.meta;

import android.content.Context;
import android.util.Log;

import com.eva.epc.common.util.CommonUtils;
import com.eva.epc.common.util.MapNoHash;
import com.eva.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.network.http.HttpRestHelper;

import java.util.Vector;

/**
 * 礼包中所拥有的礼物（实际上是一个map：礼物gift_ident==>GiftInPackage）.
 */
public class GiftInPackageMeta
{
	private static final String TAG = GiftInPackageMeta.class.getSimpleName();
	
	/**
	 * Key是礼物唯一id：即Gift.gift_ident，Value是GiftInPackage
	 */
	@SuppressWarnings("serial")
	private MapNoHash<String, GiftInPackage> giftsInPackageData = new MapNoHash<String, GiftInPackage>();
	
	/** 标识本元数据是否已经申请加载过有效的数据，true表示已加载过，否则表示没有 */
	private boolean hasLoaded = false;
	
	/**
	 * 从服务端加载本元数据.
	 * 
	 * @return
	 */
	public GiftInPackageMeta loadDatas(Context context)
	{
		// 先清除之前的有效数据
		this.clearAll();
		
		// If the response failed or no local user exists, the map stays empty and hasLoaded stays
		// false, because clearAll already ran.
		DataFromServer dfs = queryGiftsInPackageData(context);
		if(dfs.isSuccess())
		{
			Gson gson = new Gson();
			Vector v =gson.fromJson((String)dfs.getReturnValue()
					, new TypeToken<Vector<Vector>>(){}.getType());
			if(v != null)
			{
				// Each row must hold at least five strings in this order: ident, name, price,
				// drawable name, quantity.
				for(Vector r : (Vector<Vector>)v)
				{
					int j = 0;
					String gift_ident = (String)r.get(j++);
					String gift_name = (String)r.get(j++);
					String price = (String)r.get(j++);
					String res_drawable_id = (String)r.get(j++);
					String quantity = (String)r.get(j++);
					
					GiftInPackage g = new GiftInPackage();
					g.setGift_ident(gift_ident);
					g.setGift_name(gift_name);
					g.setPrice(price);
					g.setRes_drawable_id(res_drawable_id);
					g.setQuantity(CommonUtils.getIntValue(quantity));
					
					// Rows without an ident are dropped.
					if(gift_ident != null)
						this.giftsInPackageData.put(gift_ident, g);
				}
				
				// ok，加载成功！
				this.hasLoaded = true;
			}
		}
		else
			Log.w(TAG, "礼品数据从服务端载入失败："+dfs.getReturnValue());
		
		return this;
	}
	
	/**
	 * 向服务端申请加载本元数据.
	 * 
	 * @param context
	 * @return
	 */
	private static DataFromServer queryGiftsInPackageData(Context context)
	{
		// 请示之前，当前用户的uid是需要的
		RosterElementEntity localRee = MyApplication.getInstance(context).getIMClientManager()
				.getLocalUserInfo();
		// Without a local user no request is sent, and the failed result makes loadDatas leave the
		// map empty.
		if(localRee == null)
			return new DataFromServer().setSuccess(false);
		
		return HttpRestHelper.queryUserGiftsFromServer(localRee.getUser_uid());
	}
	
	/**
	 * 清空本元数据.
	 * 
	 * @return
	 */
	public GiftInPackageMeta clearAll()
	{
		this.giftsInPackageData.clear();
		this.hasLoaded = false;
		
		return this;
	}
	
	/**
	 * 本元数据是否已经向服务端加载过有效数据.
	 * @return true表示加载过，否则还未加载过
	 */
	public boolean isHasLoaded()
	{
		return hasLoaded;
	}
	
	/**
	 * 收到一份新的礼物时，使用本方法供外部调用（礼包中该礼物的数量加1，没有则新增）.
	 * 
	 * @param g 新收到的礼物（只需要有礼物唯一id号即可，即Gift.gift_ident）
	 */
	public void receivedNewGift(Gift g)
	{
		if(g != null && g.getGift_ident() != null)
		{
			// Example: if the bag holds 2 of this ident, the count becomes 3. If it holds none, a
			// copy of g is added with count 1.
			GiftInPackage gip = this.getGiftInPackage(g.getGift_ident());
			if(gip == null)
			{
				gip = GiftInPackage.cloneFromGift(g);
				gip.setQuantity(1);
				this.giftsInPackageData.put(g.getGift_ident(), gip);
			}
			else
			{
				gip.setQuantity(gip.getQuantity()+1);
			}
		}
	}
	
	/**
	 * 根据礼物唯一id获取用户礼袋中所持的此礼物.
	 * 
	 * @param giftIdent 礼物唯一标识符
	 * @return 不存在返回null
	 */
	public GiftInPackage getGiftInPackage(String giftIdent)
	{
		if(giftIdent != null)
			return this.giftsInPackageData.get(giftIdent);
		return null;
	}
	
	/**
	 * 获取当前用户礼包中持有的礼物数据引用.
	 * <p>
	 * Key是礼物唯一id：即Gift.gift_ident，Value是GiftInPackage
	 * @return 不可能为null，数据从服务器加载的该类对象，数据有可能为空
	 */
	public MapNoHash<String, GiftInPackage> getGiftsInPackageData() {
		return giftsInPackageData;
	}
}
