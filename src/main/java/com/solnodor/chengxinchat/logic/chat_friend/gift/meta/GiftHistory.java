/*
 * Carries one gift history entry as plain strings: the receiving user, the sender, two time
 * values, the src_consume_id, and the gift's ident and drawable name. Nothing is parsed or checked
 * here. Each field is read and written through its own getter and setter, and friendNickName and
 * price start null until a caller sets them.
 */
package com.solnodor.chengxinchat.logic.chat_friend.gift.meta;

public class GiftHistory
{
	private String my_gift_rec_id;
	private String user_uid;
	private String from_user_uid;
	private String get_time;
	private String get_time2;
	private String src_consume_id;
	private String gift_ident;
	private String res_drawable_id;
	private String friendNickName = null;
	//交易历史中要显示的礼物价格
	private String price = null;
	
	public String getMy_gift_rec_id() {
		return my_gift_rec_id;
	}
	public void setMy_gift_rec_id(String my_gift_rec_id) {
		this.my_gift_rec_id = my_gift_rec_id;
	}
	public String getUser_uid() {
		return user_uid;
	}
	public void setUser_uid(String user_uid) {
		this.user_uid = user_uid;
	}
	public String getFrom_user_uid() {
		return from_user_uid;
	}
	public void setFrom_user_uid(String from_user_uid) {
		this.from_user_uid = from_user_uid;
	}
	public String getGet_time() {
		return get_time;
	}
	public void setGet_time(String get_time) {
		this.get_time = get_time;
	}
	public String getGet_time2() {
		return get_time2;
	}
	public void setGet_time2(String get_time2) {
		this.get_time2 = get_time2;
	}
	public String getSrc_consume_id() {
		return src_consume_id;
	}
	public void setSrc_consume_id(String src_consume_id) {
		this.src_consume_id = src_consume_id;
	}
	public String getGift_ident() {
		return gift_ident;
	}
	public void setGift_ident(String gift_ident) {
		this.gift_ident = gift_ident;
	}
	public String getFriendNickName() {
		return friendNickName;
	}
	public void setFriendNickName(String friendNickName) {
		this.friendNickName = friendNickName;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getRes_drawable_id() {
		return res_drawable_id;
	}
	public void setRes_drawable_id(String res_drawable_id) {
		this.res_drawable_id = res_drawable_id;
	}
}
