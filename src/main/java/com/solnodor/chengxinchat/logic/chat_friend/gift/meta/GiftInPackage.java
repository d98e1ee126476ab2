/*
 * Extends a Gift with how many of it the user holds. cloneFromGift copies the catalogue fields
 * into a new entry with quantity 0 and leaves res_dialogue unset.
 */
package com.solnodor.chengxinchat.logic.chat_friend.gift.meta;

public class GiftInPackage extends Gift
{
	private int quantity = 0;

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
	
	public static GiftInPackage cloneFromGift(Gift g)
	{
		GiftInPackage gip = new GiftInPackage();
		gip.setGift_ident(g.getGift_ident());
		gip.setGift_name(g.getGift_name());
		gip.setIs_valid(g.getIs_valid());
		gip.setPrice(String.valueOf(g.getPrice()));
		gip.setQuantity(0);
		gip.setRes_drawable_id(g.getRes_drawable_id());
		
		return gip;
	}
}
