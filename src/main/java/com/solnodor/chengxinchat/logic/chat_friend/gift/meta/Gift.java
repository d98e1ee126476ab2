/*
 * Holds one gift's catalogue entry as plain strings filled by setters from server rows. The price
 * is stored as text but returned as an int, so getPrice and setPrice work on different types.
 */
package com.solnodor.chengxinchat.logic.chat_friend.gift.meta;

import com.eva.epc.common.util.CommonUtils;

public class Gift
{
	private String gift_ident;
	private String gift_name;
	/**
	 * Defaults to "1". Neither server loader calls setIs_valid, so loaded gifts keep this value
	 * unless a caller changes it.
	 */
	private String is_valid = "1";
	private String price;//int
	private String res_drawable_id;
	private String res_dialogue;
	
	public String getGift_ident() {
		return gift_ident;
	}
	public void setGift_ident(String gift_ident) {
		this.gift_ident = gift_ident;
	}
	public String getGift_name() {
		return gift_name;
	}
	public void setGift_name(String gift_name) {
		this.gift_name = gift_name;
	}
	public String getIs_valid() {
		return is_valid;
	}
	public void setIs_valid(String is_valid) {
		this.is_valid = is_valid;
	}
	public int getPrice() {
		return CommonUtils.getIntValue(price);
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
	public String getRes_dialogue() {
		return res_dialogue;
	}
	public void setRes_dialogue(String res_dialogue) 
	{
		this.res_dialogue = res_dialogue;
	}
}
