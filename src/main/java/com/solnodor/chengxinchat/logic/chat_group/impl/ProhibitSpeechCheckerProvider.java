/*
 * Hands out one prohibit-speech checker per group id from a single lazily created provider. Every
 * caller asking for the same gid gets the same checker object and the observer stored in it.
 * Checkers are created on the first request for a gid and then kept.
 */
package com.solnodor.chengxinchat.logic.chat_group.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

/**
 * 群聊禁言（发言限制）检测器的提供者：每个群一个检测器。检测器的观察者收到的数据为int[2]：
 * [0]为类型（0开始禁言，1禁言解除，2禁言中），[1]为禁言剩余秒数。
 */
public class ProhibitSpeechCheckerProvider
{
	private static ProhibitSpeechCheckerProvider instance = null;

	/** 群id ==> 该群的检测器 */
	private final Map<String, ProhibitSpeechChecker> checkers = new HashMap<String, ProhibitSpeechChecker>();

	public static ProhibitSpeechCheckerProvider getInstance()
	{
		// The provider is created on the first call, and later calls return that same instance.
		if(instance == null)
			instance = new ProhibitSpeechCheckerProvider();
		return instance;
	}

	/** 取得群gid的检测器（没有则新建） */
	public ProhibitSpeechChecker getChecker(String gid)
	{
		ProhibitSpeechChecker checker = checkers.get(gid);
		if(checker == null)
		{
			checker = new ProhibitSpeechChecker();
			checkers.put(gid, checker);
		}
		return checker;
	}

	public static class ProhibitSpeechChecker
	{
		private Observer prohibitObserver = null;

		public void setProhibitObserver(Observer prohibitObserver)
		{
			this.prohibitObserver = prohibitObserver;
		}
	}
}
