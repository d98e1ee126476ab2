/*
 * Shows pages of gift cells, each with the gift's name, picture and price, and runs the send flow
 * when a gift is picked. On a pick, fireAction reads the local user's info and sets up a GET for
 * the friend's user record. Once that record arrives it shows a confirm prompt with the price. On
 * yes it checks the local coin balance, posts a coin transfer, and on code "200" lowers the local
 * balance and sends the gift message. The message callback shows the sent hint and then calls
 * closeUIAfterSendIt, which each subclass supplies to close its hosting UI. The fields userInfo
 * and rosterElementEntityT carry data between these nested callbacks.
 */
package com.solnodor.chengxinchat.logic.chat_friend.gift;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.eva.android.widget.SimpleGridView;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialog;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.apputils.DataTransfer;
import com.solnodor.chengxinchat.apputils.TheAsyncTask;
import com.solnodor.chengxinchat.entity.RosterElementEntityT;
import com.solnodor.chengxinchat.logic.chat_friend.gift.meta.Gift;
import com.solnodor.chengxinchat.logic.chat_friend.gift.meta.GiftsMeta;
import com.solnodor.chengxinchat.logic.chat_friend.utils.MessageHelper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public abstract class GiftsPagerForSend extends GiftsPagerForRoot
{
	private GiftsToolsUIWraper giftsToolsUIWraper = null;
	/**
	 * Friend's record built from the getUserInfo reply; its id becomes uid2 of the transfer, so it
	 * must be filled before the yes button can work.
	 */
	RosterElementEntityT rosterElementEntityT = null;
	/**
	 * Local user's info, re-read on each pick; its chengxinbi is compared with the price and
	 * lowered after a successful transfer.
	 */
	RosterElementEntityT userInfo=null;
	public GiftsPagerForSend(Activity context, String _parentFriendUID, GiftsToolsUIWraper _giftsToolsUIWraper)
    {
        // Hands the shared view-pager layout and the ids of its bottom area and pager to the root
        // class, which builds the pages.
        super(context, _parentFriendUID, R.layout.widget_simple_viewpager, R.id.widget_simple_viewpager_layoutBottom, R.id.widget_simple_viewpager_viewPager);
        this.giftsToolsUIWraper = _giftsToolsUIWraper;
    }

    @Override
    protected SimpleGridView createGridViewObj(Activity context, ArrayList<SimpleGridView.DefaultElementDTO> childListDatas)
    {
        // Each page is a grid built from the for-send layouts, with its adapter swapped for
        // ListAdapterImpl so cells also show the price.
        return new SimpleGridView(context, R.layout.chatting_gift_forsend_gridview, R.id.chatting_gift_forsend_gridview_id, R.layout.chatting_gift_forsend_gridview_item, R.id.chatting_gift_forsend_gridview_item_nameView, R.id.chatting_gift_forsend_gridview_item_imageView, childListDatas)
        {
            @Override
            protected DefaultListAdapter createListAdapter(Activity context, int maingridviewitem_layout_res_id, int maingridviewitem_text_view_id, int maingridviewitem_image_view_id, ArrayList<DefaultElementDTO> listDatas)
            {
                // The adapter gets the item layout and view ids first, then the page's elements,
                // whose ident values are the Gift objects that getView reads.
                DefaultListAdapter adapter = new ListAdapterImpl(context, maingridviewitem_layout_res_id, maingridviewitem_text_view_id, maingridviewitem_image_view_id);
                adapter.setListData(listDatas);

                return adapter;
            }
        };
    }

    @Override
    protected void fireAction(final Gift gift)
    {
                    // Read on each pick, so the balance check uses the current local copy.
                    userInfo = MyApplication.getInstance(parentActivity).getIMClientManager().getLocalUserInfoT();

					// 先查询对方的用户信息，再确认是否赠送
					TheAsyncTask task = new TheAsyncTask<>("GET",MyApplication.HTTP_ROOT + "/chengxinService/user/getUserInfo?id="+parentFriendUID);
					task.setGetResponseListener(new TheAsyncTask.GetResponse() {
						@Override
						public void Success(String response) {
							// A reply of "{}" means no record was found; then nothing further
							// happens and no prompt is shown.
							if(!response.equals("{}")){
								Map<String, Object> res = DataTransfer.getMapForJson(response);
								if (res != null){
									// The user record is JSON nested under the msg key of the
									// outer JSON, so it is parsed a second time and copied into a
									// new RosterElementEntityT.
									Map<String, Object> map = DataTransfer.getMapForJson(String.valueOf(res.get("msg")));
									rosterElementEntityT = new RosterElementEntityT();
									DataTransfer.getEntityForMap(rosterElementEntityT,map);

								// The send only starts from the yes button; no and a dismissed
								// prompt do nothing.
								new AlertDialog.Builder(parentActivity)
										.setTitle(R.string.general_prompt)
										.setMessage(MessageFormat.format(parentActivity.getString(R.string.chatting_gift_before_send_hint), gift.getPrice()))
										.setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												// If there is no local login record, the send-failed
												// warning is shown and no request is made.
												RosterElementEntity localRee = MyApplication.getInstance(parentActivity).getIMClientManager().getLocalUserInfo();
												if(localRee != null){
													// 本地用户的乘信币余额不足时不能赠送
													if(userInfo.getChengxinbi()<gift.getPrice()){
														Toast.makeText(parentActivity,"乘信币不足！",Toast.LENGTH_SHORT).show();
													}else {
														Map<String, String> map = new HashMap<String, String>();
														// Coins move from the app's current ID (uid1) to the
														// fetched friend's id (uid2), and the amount is the
														// gift price as text.
														map.put("uid1", MyApplication.ID);
														map.put("uid2", rosterElementEntityT.getId());
														map.put("amount", String.valueOf(gift.getPrice()));
														TheAsyncTask task = new TheAsyncTask<>("POST", MyApplication.HTTP_ROOT + "/chengxinService/user/presentChengToken", map);
														task.setGetResponseListener(new TheAsyncTask.GetResponse() {
															@Override
															public void Success(String response) {
																// An empty body ends the flow with no toast;
																// otherwise the code field must equal the string
																// 200, and any other code shows the failure toast.
																if (!response.equals(""))
																	if (DataTransfer.getMapForJson(response).get("code").equals("200")){
																	    // The local balance drops only after the server
																	    // accepts, e.g. 30 - 10 leaves 20, so the next check
																	    // uses the new amount without refetching.
																	    userInfo.setChengxinbi(userInfo.getChengxinbi()-gift.getPrice());
																		// The gift message goes out only after the coins
																		// moved; the panel closes only when this message
																		// callback fires.
																		MessageHelper.sendGift$For$SendMessageAsync(parentActivity, parentFriendUID, gift.getGift_ident(), new Observer() {
																			@Override
																			public void update(Observable observable, Object data) {
																				showGiftSentHint(gift);
																				closeUIAfterSendIt();
																			}
																		});

																	}
																	else
																		Toast.makeText(parentActivity,"发送失败！",Toast.LENGTH_SHORT).show();

															}
														});
													}
												}
												else
												{
													WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.chatting_gift_send_for_faild2), WidgetUtils.ToastType.WARN);
												}
											}
										}).setNegativeButton(parentActivity.getString(R.string.general_no), null).show();
								}
							}
						}
					});
    }

    // 由子类实现：发送全部完成后要关闭UI
    protected abstract void closeUIAfterSendIt();

	/**
	 * Fills each grid cell with the gift's name, picture and price, reusing the recycled cell when
	 * one is given.
	 */
	private class ListAdapterImpl extends SimpleGridView.DefaultListAdapter
    {
        public ListAdapterImpl(Activity context, int maingridviewitem_layout_res_id, int maingridviewitem_text_view_id, int maingridviewitem_image_view_id)
        {
            super(context, maingridviewitem_layout_res_id, maingridviewitem_text_view_id, maingridviewitem_image_view_id);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Inflate only when nothing is recycled; a recycled cell keeps its layout and just has
            // its three views filled again below.
            boolean needCreateItem = convertView == null;
            SimpleGridView.DefaultElementDTO rowData = listData.get(position);

            // The element's ident must be a Gift; any other type throws ClassCastException here.
            Gift extraData = (Gift)rowData.get__ident__();

            // 因为这个方法的回调会在listview/gridview滚动时的相当高的频率中出发，所以这的代码要尽量优化，不要做耗时的循环或运算等
            if(needCreateItem)
                convertView= layoutInflater.inflate(itemResId,null);

            TextView _text = (TextView)convertView.findViewById(maingridviewitem_text_view_id);
            ImageView _image = (ImageView)convertView.findViewById(maingridviewitem_image_view_id);
            // The price view id is fixed, not passed in, so every item layout used with this
            // adapter must contain it.
            TextView _price = (TextView)convertView.findViewById(R.id.chatting_gift_forsend_gridview_item_priceView);

            // ===================================================================================
            // 设置显示内容等
            _text.setText(extraData.getGift_name());

            GiftsMeta.showGiftDrawable(context, _image, extraData.getRes_drawable_id());
            // The price is shown as a plain integer.
            _price.setText(String.valueOf(extraData.getPrice()));

            return convertView;
        }
    }
}
