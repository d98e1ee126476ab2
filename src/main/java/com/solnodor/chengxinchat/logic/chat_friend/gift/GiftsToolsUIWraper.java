package com.solnodor.chengxinchat.logic.chat_friend.gift;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eva.android.widget.SimpleGridView;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.chat_friend.gift.meta.GiftInPackage;
import com.solnodor.chengxinchat.logic.chat_friend.gift.meta.GiftInPackageMeta;
import com.solnodor.chengxinchat.logic.chat_friend.gift.meta.GiftsMeta;
import com.solnodor.chengxinchat.logic.more.CXBActivity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 礼物面板的业务逻辑：显示用户的乘信币，以及可赠送给好友的礼物（分页表格，见GiftsPagerForSend）
 * 或只显示用户收到的礼物（礼物包，packageOnly时）。"充值"打开乘信币界面（requestCode 998，
 * 父界面返回时应调loadScoreDataAsync）。界面元素由子类经findViewById提供。
 */
public abstract class GiftsToolsUIWraper
{
	private boolean packageOnly = false;
	protected Activity parentActivity = null;

	private TextView viewScore = null;
	private ViewGroup layoutPackage = null;
	private GiftsPagerForSend giftsPagerForSend = null;

	/** 收到新礼物时刷新礼物包（数据为Object[]{礼物ident, 礼物包GiftInPackageMeta}） */
	private Observer receivedGiftObserver = new Observer()
	{
		@Override
		public void update(Observable observable, Object data)
		{
			showPackage((GiftInPackageMeta) ((Object[]) data)[1]);
		}
	};

	public GiftsToolsUIWraper(boolean packageOnly, Activity activity, String parentFriendUID)
	{
		this.packageOnly = packageOnly;
		this.parentActivity = activity;

		viewScore = (TextView) findViewById(R.id.chatting_gift_main_popup_scoreView);
		layoutPackage = (ViewGroup) findViewById(R.id.chatting_gift_main_popup_packageFL);
		ViewGroup layoutSend = (ViewGroup) findViewById(R.id.chatting_gift_main_popup_sendFL);
		((TextView) findViewById(R.id.chatting_gift_main_popup_titleView)).setText(
				packageOnly ? R.string.chatting_gift_title_package : R.string.chatting_gift_title_send);
		layoutPackage.setVisibility(packageOnly ? View.VISIBLE : View.GONE);
		layoutSend.setVisibility(packageOnly ? View.GONE : View.VISIBLE);
		findViewById(R.id.chatting_gift_main_popup_rechargeBtn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				parentActivity.startActivityForResult(new Intent(parentActivity, CXBActivity.class), 998);
			}
		});

		if(!packageOnly)
		{
			giftsPagerForSend = new GiftsPagerForSend(activity, parentFriendUID, this)
			{
				@Override
				protected void closeUIAfterSendIt()
				{
					loadScoreDataAsync();
					closeUI();
				}
			};
			layoutSend.addView(giftsPagerForSend.getRootView());
		}
	}

	/** 取面板中的界面元素 */
	protected abstract View findViewById(int resId);

	/** 关闭面板 */
	protected abstract void closeUI();

	/** 加载乘信币和礼物（或礼物包）数据并显示 */
	public void loadAllDataAsync(GiftsMeta giftsMeta, GiftInPackageMeta giftInPackageMeta)
	{
		loadScoreDataAsync();
		if(packageOnly)
		{
			new GiftsProvider.LoadGiftInPackageMetaAsyncTask(parentActivity).setShowProgress(false).execute(giftInPackageMeta, new Observer()
			{
				@Override
				public void update(Observable observable, Object data)
				{
					showPackage((GiftInPackageMeta) data);
				}
			});
		}
		else
		{
			new GiftsProvider.LoadGiftsMetaAsyncTask(parentActivity).setShowProgress(false).execute(giftsMeta, new Observer()
			{
				@Override
				public void update(Observable observable, Object data)
				{
					giftsPagerForSend.setGifts(((GiftsMeta) data).getGiftsData().values());
				}
			});
		}
	}

	/** 从服务端查询用户的乘信币并显示 */
	public void loadScoreDataAsync()
	{
		new GiftsProvider.QueryScoreAsyncTask(parentActivity, new Observer()
		{
			@Override
			public void update(Observable observable, Object score)
			{
				GiftsProvider.getIntance().setCurrentScore((Integer) score);
				viewScore.setText(MessageFormat.format(parentActivity.getString(R.string.chatting_gift_score), score));
			}
		}).execute();
	}

	public void onParentResume()
	{
		MyApplication.getInstance(parentActivity).getIMClientManager().getTransDataListener().setReceivedGiftObserverForGiftToolsUI(receivedGiftObserver);
	}

	public void onParentPause()
	{
		MyApplication.getInstance(parentActivity).getIMClientManager().getTransDataListener().setReceivedGiftObserverForGiftToolsUI(null);
	}

	/** 显示礼物包中的礼物及其数量（点击礼物无动作） */
	private void showPackage(GiftInPackageMeta giftInPackageMeta)
	{
		ArrayList<SimpleGridView.DefaultElementDTO> datas = new ArrayList<SimpleGridView.DefaultElementDTO>();
		for(GiftInPackage g : giftInPackageMeta.getGiftsInPackageData().values())
			datas.add(new SimpleGridView.DefaultElementDTO(null, g.getGift_name() + "×" + g.getQuantity(), getGiftDrawable(g.getRes_drawable_id())));

		layoutPackage.removeAllViews();
		if(datas.isEmpty())
		{
			TextView viewEmpty = new TextView(parentActivity);
			viewEmpty.setText(R.string.chatting_gift_package_empty);
			layoutPackage.addView(viewEmpty);
		}
		else
			layoutPackage.addView(new SimpleGridView(parentActivity, R.layout.chatting_gift_forsend_gridview
					, R.id.chatting_gift_forsend_gridview_id, R.layout.chatting_gift_forsend_gridview_item
					, R.id.chatting_gift_forsend_gridview_item_nameView, R.id.chatting_gift_forsend_gridview_item_imageView, datas));
	}

	private Drawable getGiftDrawable(String resDrawableName)
	{
		int id = GiftsMeta.getGiftDrawableId(resDrawableName);
		return parentActivity.getResources().getDrawable(id != -1 ? id : R.drawable.gifts_1_default);
	}
}
