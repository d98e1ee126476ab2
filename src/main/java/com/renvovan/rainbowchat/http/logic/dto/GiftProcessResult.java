/*
 * Read-only result of a gift operation, with a status code and the points left afterwards as text.
 */
package com.renvovan.rainbowchat.http.logic.dto;

/**
 * 礼物处理（赠送礼物、礼物兑换积分）的服务端结果：resultCode 0 成功，1 服务端更新出错，
 * 2 积分不足，3 其它错误；resultValue 为处理后的当前积分。
 */
public class GiftProcessResult
{
	private int resultCode;
	private String resultValue;

	public int getResultCode()
	{
		return resultCode;
	}

	public String getResultValue()
	{
		return resultValue;
	}
}
