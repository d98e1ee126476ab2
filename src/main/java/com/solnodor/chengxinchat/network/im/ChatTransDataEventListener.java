/*
 * Receives every data packet that the IM channel delivers and picks a handler by its integer
 * typeu. Each handler turns the packet into roster updates, stored chat messages, system
 * notifications, status-bar alarms or calls on UI observers. It also receives the real-time
 * audio/video SDK's events, wraps each in a Message and replays it on vvEventHandler, where the
 * "accepted" events reach the same accept helpers the IM path uses. UI code registers Observer
 * instances through the setters, and each dispatch reads the field at that moment. When an
 * observer is null, the code falls back to a system notification or only writes a log line.
 * addMessagesObserver is static, so it is shared by every instance and by the static
 * addChatMessageData.
 */
package com.solnodor.chengxinchat.network.im;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.im.dto.MsgBody4Guest;
import com.renvovan.rainbowchat.im.dto.MsgBodyRoot;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.chat_friend.gift.GiftsProvider;
import com.solnodor.chengxinchat.logic.chat_friend.gift.meta.Gift;
import com.solnodor.chengxinchat.logic.chat_friend.gift.meta.GiftInPackageMeta;
import com.solnodor.chengxinchat.logic.chat_friend.gift.meta.GiftsMeta;
import com.solnodor.chengxinchat.logic.chat_friend.utils.ChatDataHelper;
import com.solnodor.chengxinchat.logic.chat_friend.utils.MessageHelper;
import com.solnodor.chengxinchat.logic.chat_friend.utils.RealTimeVoiceMessageHelper;
import com.solnodor.chengxinchat.logic.chat_friend.vv.IVideoActivity;
import com.solnodor.chengxinchat.logic.chat_guest.utils.TChatDataHelper;
import com.solnodor.chengxinchat.logic.chat_guest.utils.TMessageHelper;
import com.solnodor.chengxinchat.logic.chat_root.utils.NotificationPromptHelper;
import com.solnodor.chengxinchat.logic.chat_root.utils.PromtHelper;
import com.solnodor.chengxinchat.network.http.async.QueryOfflineChatMsgAsync;

import java.util.Observable;
import java.util.Observer;

import net.openmob.mobileimsdk.android.event.ChatTransDataEvent;
import net.x52im.rainbowav.sdk.iface.IReceiveEventListener;

/**
 * IM通道收到数据时的统一处理类：按typeu分发好友上下线、陌生人聊天、群聊、加好友、
 * 音视频聊天、实时语音聊天及一对一聊天（含礼物）等消息；
 * 同时接收实时音视频SDK的事件回调，并转到主线程的Handler中处理。
 */
public class ChatTransDataEventListener implements ChatTransDataEvent, IReceiveEventListener {
    /**
     * Log tag for every Log call in this class, taken from the simple class name.
     */
    private static final String TAG = ChatTransDataEventListener.class.getSimpleName();
    /**
     * 调用者的上下文
     */
    private Context context = null;
    /**
     * 收到即时聊天消息时，需通知此观察者以便界面增加新的聊天数据
     */
    private static Observer addMessagesObserver = null;

    /**
     * 本地用户收到好友请求视频聊天时通知界面更新的observer
     */
    private Observer videoChatRequestObserver = null;

    /**
     * 本地用户收到好友请求语音聊天通知界面更新observer，请通过本类的getter、setter方法来获得或设置
     */
    private Observer realTimeVoiceChatRequestObserver = null;

    /**
     * 本地用户收到好友请求语音聊天通知（不在聊天界面时用）更新observer，请通过本类的getter、setter方法来获得或设置
     */
    private Observer realTimeVoiceChatRequestForNotInChatUIObserver = null;

    /**
     * 好友发来“同意”或“拒绝”视频聊天指令的提示通知observer，请通过本类的getter、setter方法来获得或设置
     */
    private Observer videoCallOutObserver = null;

    /**
     * 好友发来“取消”视频“请求”提示通知observer
     */
    private Observer videoCallComeObserver = null;

    /**
     * 实时语音聊天：好友发来“同意”或“拒绝”指令的提示通知observer，请通过本类的getter、setter方法来获得或设置
     */
    private Observer realTimeVoiceCallOutObserver = null;

    /**
     * 实时语音聊天：好友发来“取消”语音“请求”提示通知observer
     */
    private Observer realTimeVoiceCallComeObserver = null;

    /**
     * 实时赠送礼物通知更新Observer（“互动工具”UI用）
     * Observer 参数Object[]格式为【ident礼物标识(String), 礼物包GiftInPackageMeta】
     */
    private Observer receivedGiftObserverForGiftToolsUI = null;

    /**
     * 实时赠送礼物通知更新Observer（“互动工具”UI之外的UI用）
     * Observer 参数Object[]格式为【ident礼物标识(String), 礼物包GiftInPackageMeta】
     */
    private Observer receivedGiftObserverForCommonUI = null;

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that constructs this
     * listener, so handleMessage runs on that thread rather than on the SDK's callback thread;
     * constructing the listener on a thread without a Looper makes this initializer throw.
     */
    private Handler vvEventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // fromAccount comes from the Bundle built in onReceiveEvent; a missing key yields 0,
            // which both cases treat as invalid and only log.
            long fromAccount = msg.getData().getLong("fromAccount", 0);
            // msg.what holds the raw SDK eventId copied in onReceiveEvent; only 1 (video accepted)
            // and 2 (voice accepted) are acted on, and every other id falls through to default and
            // is dropped.
            switch (msg.what) {
                /* 【实时音视频聊天】 */
                //------------------------------------------------------------------------------------ begin
                // 对方同意了视频聊天
                case 1: {
                    System.out.println("NTMD:2\u540c\u610f\u4e86\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");

                    Log.d(TAG, "《VV》《VEDEO》收到来自" + fromAccount + "的实时视频聊天\"同意\"指令。。。");
                    if (fromAccount != 0) {
                        // The long account becomes a String uid so the SDK path joins the IM path:
                        // event 1 from account 10086 calls
                        // processVideoChatRequest_forAccept("10086"), which sends 1 to
                        // videoCallOutObserver, exactly as an IM packet of typeu 19 does.
                        processVideoChatRequest_forAccept(String.valueOf(fromAccount));
                    }
                    else {
                        Log.e(TAG, "《VV》《VEDEO》收到来自" + fromAccount + "的实时视频聊天\"同意\"指令，可是fromAccount=0！");
                    }
                    break;
                }
                // 对方同意了实时语音聊天
                case 2: {
                    Log.d(TAG, "《VV》《VOICE》收到来自" + fromAccount + "的实时语音聊天\"同意\"指令。。。");
                    if (fromAccount != 0) {
                        // The same conversion for voice: the uid reaches
                        // realTimeVoiceCallOutObserver with the value 1, matching the 0 that typeu
                        // 34 sends for a rejection.
                        processRealTimeVoiceInteractProtocal_forAccept(String.valueOf(fromAccount));
                    }
                    else {
                        Log.e(TAG, "《VV》《VOICE》收到来自" + fromAccount + "的实时语音聊天\"同意\"指令，可是fromAccount=0！");
                    }
                    break;
                }
                //------------------------------------------------------------------------------------ end
                /* 【实时音视频聊天】 */

                default:
                    break;
            }
        }
    };

    /**
     * The context is kept for resource strings, MyApplication lookups, async tasks and
     * notifications; nothing is registered here, so every observer stays null until its setter is
     * called.
     */
    public ChatTransDataEventListener(Context context) {
        super();
        this.context = context;
    }

    /**
     * 当接收到服务器转发过来的消息时的回调方法.
     *
     * @param fingerPrintOfProtocal 本条消息的指纹
     * @param userid                本消息的发送人
     * @param msg                   消息内容
     * @param typeu                 消息类型
     */
    @Override
    public void onTransBuffer(String fingerPrintOfProtocal, String userid, String msg, int typeu) {
        // Any exception thrown by a parser or a handler is caught at the end and logged as a
        // warning, so a malformed packet for one typeu does not propagate out of the IM SDK's
        // callback.
        try {
            Log.d(TAG, "[typeu=" + typeu + "] IM通道收到来自对象" + userid + "的数据dataContent=" + msg);

            // 好友上线通知
            if (typeu == 1) {
                // For the online notice the uid is parsed from the body, not taken from userid.
                // The roster entry is marked online only if it exists, but the offline chat
                // message query for that uid starts either way.
                String uid = MessageHelper.pareseRecieveOnlineNotivication(msg);
                RosterElementEntity friendRee = MyApplication.getInstance(context).getIMClientManager().getFriendsListProvider().getFriendInfoByUid(uid);
                if (friendRee != null) {
                    friendRee.online();// 用户上线时，将对象的状态设置为“已在线”状态
                }

                //取离线聊天记录
                new QueryOfflineChatMsgAsync(context).execute(uid);
                return;
            }
            // 好友下线通知
            else if (typeu == 2) {
                // This mirrors typeu 1 without any fetch; a uid that is not in the roster is
                // ignored.
                String uid = MessageHelper.pareseRecieveOfflineNotivication(msg);
                RosterElementEntity friendRee = MyApplication.getInstance(context).getIMClientManager().getFriendsListProvider().getFriendInfoByUid(uid);
                if (friendRee != null) {
                    friendRee.offline();// 用户下线时，将对象的状态设置为“离线”状态
                }
                return;
            }

            // 陌生人聊天的情况
            else if (typeu == 43) {
                // The body is parsed again on the next line; this first parse only feeds the log.
                Log.d(TAG, TMessageHelper.parseTempChatMsg_SERVER$TO$B_Message(msg).toString());

                MsgBody4Guest tcmd = TMessageHelper.parseTempChatMsg_SERVER$TO$B_Message(msg);
                // When the guest body's ty is 90, the raw msg string is passed as the last
                // argument of addChatMessageData, where other guest messages pass the packet
                // fingerprint; both calls pass time 0 and true for both flags.
                if (tcmd.getTy() == 90) {
                    TChatDataHelper.addChatMessageData(context, tcmd, 0, true, true, msg, addMessagesObserver);
                } else {
                    TChatDataHelper.addChatMessageData(context, tcmd, 0, true, true, fingerPrintOfProtocal, addMessagesObserver);
                }
            }

            // 群聊消息
            else if (typeu == 45) {
                // Group types 45 to 51 are handed unchanged to ChatTransDataEventProcessor: 45
                // also takes the fingerprint, 47 to 50 take the sender userid, and 46 and 51 take
                // only the body.
                ChatTransDataEventProcessor.processMT45_OF_GROUP$CHAT$MSG_SERVER$TO$B(context, msg, fingerPrintOfProtocal);
            }

            // 被拉入群聊时的邀请通知
            else if (typeu == 46) {
                ChatTransDataEventProcessor.processMT46_OF_GROUP$SYSCMD_MYSELF$BE$INVITE_FROM$SERVER(context, msg);
            }

            // 此通知定义为：群通用信息通知
            else if (typeu == 47) {
                ChatTransDataEventProcessor.processMT47_OF_GROUP$SYSCMD_COMMON$INFO_FROM$SERVER(context, userid, msg);
            }
            // 此通知定义为：群被解散
            else if (typeu == 48) {
                ChatTransDataEventProcessor.processMT48_OF_GROUP$SYSCMD_DISMISSED_FROM$SERVER(context, userid, msg);
            }
            // 此通知定义为：你被踢出群
            else if (typeu == 49) {
                ChatTransDataEventProcessor.processMT49_OF_GROUP$SYSCMD_YOU$BE$KICKOUT_FROM$SERVER(context, userid, msg);
            }
            // 此通知定义为：某人被踢出群
            else if (typeu == 50) {
                ChatTransDataEventProcessor.processMT50_OF_GROUP$SYSCMD_SOMEONE$BE$REMOVED_FROM$SERVER(context, userid, msg);
            }
            // 此通知定义为：群名称被修改了
            else if (typeu == 51) {
                ChatTransDataEventProcessor.processMT51_OF_GROUP$SYSCMD_GROUP$NAME$CHANGED_FROM$SERVER(context, msg);
            }

            // 好友添加(请求)结果及对方的回应(同意，拒绝)通知类指令
            //------------------------------------------------------------------------------------ begin
            // 好友添加请求出错时服务端返回给A的信息
            else if (typeu == 6) {
                // The error text is parsed twice: once for this error log and once for the
                // notification below.
                Log.e(TAG, MessageHelper.parseAddFriendRequestResponse_for$error_server$to$a(msg));

                NotificationPromptHelper.showAddFriendRequest_RESPONSE$FOR$ERROR_SERVER$TO$ANotivication(context,
                        MessageHelper.parseAddFriendRequestResponse_for$error_server$to$a(msg));
            }
            // 对方收到了好友添加的请求信息处理
            else if (typeu == 7) {
                //两条处理逻辑，1是弹出加好友通知，2是生成状态栏闹钟通知
                RosterElementEntity srcUserInfo = MessageHelper.parseAddFriendRequestInfo_server$to$b(msg);
                // For an incoming add-friend request, the one parsed entity drives both the in-app
                // notification and a merged status-bar alarm; the constant 1 and the two true
                // flags go to addAddFriendReqMergeAlarm.
                Log.d(TAG, "收到了来自" + srcUserInfo.getNickname() + "(" + srcUserInfo.getUser_uid() + ")" + "的加好友请求！！！");

                NotificationPromptHelper.showAddFriendRequestNotivication(context, srcUserInfo);

                //生成合并式状态栏闹钟通知
                MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().addAddFriendReqMergeAlarm(srcUserInfo, 1, true, true);
            }
            // 服务器通知：我(B)的好友请求被A同意后，将A的信息发给我(B)
            else if (typeu == 10) {
                // When my request is accepted, the new friend is stored with putFriend first,
                // ahead of the sound prompt, the notification and the status-bar alarm.
                RosterElementEntity userInfoFromServer = MessageHelper.parseProcessAdd$Friend$Req_friend$Info$Server$To$ClientMessage(msg);
                Log.d(TAG, "新好友" + userInfoFromServer.getNickname() + "(" + userInfoFromServer.getUser_uid() + ")已成功添加在好友列表中，可以聊天了！");

                //A已经是我（B）的好友了，将A的信息加入好友列表，以便后期聊天
                MyApplication.getInstance(context).getIMClientManager().getFriendsListProvider().putFriend(userInfoFromServer);

                PromtHelper.newFriendAddSucessPromt(context);

                //【提示】新好友添加成功
                NotificationPromptHelper.showNewFriendAddSucessNotivication(context, userInfoFromServer.getNickname(), userInfoFromServer.getUser_uid());

                //状态栏闹钟提醒：新好友添加成功
                MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().addChatMsgAlarmForAddSuccess(context, userInfoFromServer);
            }
            // 服务器通知：我(A)的好友请求被B拒绝后，将B的信息发给我(A)
            else if (typeu == 12) {
                // A rejection only prompts, notifies and adds an alarm; the roster is left
                // unchanged.
                RosterElementEntity userInfoFromServer = MessageHelper.parseProcessAdd$Friend$Req_SERVER$TO$A_REJECT_RESULTMessage(msg);
                Log.d(TAG, userInfoFromServer.getNickname() + "(" + userInfoFromServer.getUser_uid() + ")拒绝了你的加好友请求哦！");

                PromtHelper.tixintPromt(context);

                NotificationPromptHelper.showAddFriendBeRejectNotivication(context, userInfoFromServer);

                //生成状态栏闹钟通知
                MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().addAddFriendBeRejectAlarm(userInfoFromServer);
            }
            //------------------------------------------------------------------------------------ end

            // 此通知定义为：远程发出音视频结束指令(通知本地Activity退出)
            else if (typeu == 14) {
                // For the end-of-call command the current video chatting activity is looked up,
                // the same slot that the voice end command (typeu 35) uses. If one is open it
                // shows the partner-left hint and finishes; otherwise the command is only logged.
                String friendUserUid = MessageHelper.pareseVideoAndVoice$EndChatting_from$a(msg);

                IVideoActivity currentVideoChattingActivity = MyApplication.getInstance(context).getIMClientManager().getCurrentVideoChattingActivity();
                if (currentVideoChattingActivity != null) {
                    currentVideoChattingActivity.showHint(context.getString(R.string.partnet_exit_talk), true);
                    currentVideoChattingActivity.finish();
                } else {
                    Log.d(TAG, "收到了来自" + friendUserUid + "的视频聊天：结束本次音视频聊天指令.");
                }
            }
            // 此通知定义为：远程发出切换成纯音频聊天模式指令(通知本地Activity转为纯语音界面)
            else if (typeu == 15) {
                // The mode switches (15 to voice only, 16 back to audio and video) act only on an
                // open activity, passing true; with no activity they are only logged.
                String friendUserUid = MessageHelper.pareseVideoAndVoice$SwitchToVoiceOnly_from$a(msg);

                IVideoActivity currentVideoChattingActivity = MyApplication.getInstance(context).getIMClientManager().getCurrentVideoChattingActivity();
                if (currentVideoChattingActivity != null)
                    currentVideoChattingActivity.switchToVoiceOnly(true);
                else
                    Log.d(TAG, "收到了来自" + friendUserUid + "的视频聊天：切换到纯音频聊天模式.");
            }
            // 此通知定义为：远程发出切换回音视频聊天模式指令(通知本地Activity转为音视频模式)
            else if (typeu == 16) {
                String friendUserUid = MessageHelper.pareseVideoAndVoice$SwitchToVoiceAndVideo_from$a(msg);

                IVideoActivity currentVideoChattingActivity = MyApplication.getInstance(context).getIMClientManager().getCurrentVideoChattingActivity();
                if (currentVideoChattingActivity != null)
                    currentVideoChattingActivity.switchToVoiceAndVideo(true);
                else
                    Log.d(TAG, "收到了来自" + friendUserUid + "的视频聊天：切换回音视频聊天模式.");
            }

            // 此通知定义为：好友同意了自己的视频聊天请求
            else if (typeu == 19) {
                // This shares processVideoChatRequest_forAccept with SDK event 1, so
                // videoCallOutObserver receives 1 from either path.
                String uid = MessageHelper.pareseVideoAndVoiceRequest$Accept_to$a(msg);

                processVideoChatRequest_forAccept(uid);
            }
            // 此通知定义为：好友拒绝了自己的视频聊天请求
            else if (typeu == 20) {
                System.out.println("NTMD:\u6536\u5230\u62d2\u7edd\u4e86\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");

                // A rejection sends 0 to videoCallOutObserver, so that observer tells the outcomes
                // apart by the Integer data: 1 means accepted and 0 means rejected.
                String uid = MessageHelper.pareseVideoAndVoiceRequest$Reject_to$a(msg);

                if (videoCallOutObserver != null) {
                    videoCallOutObserver.update(null, 0);
                } else {
                    Log.d(TAG, "收到了来自" + uid + "的同意视频聊天请求，但videoCallOutObserver==null，无法进入视频聊天!");
                }
            }
            // 此通知定义为：收到了好友发的请求视频聊天的（并带上了好友的uid）
            else if (typeu == 17) {
                // For an incoming video request, a null uid only logs a warning. When
                // videoChatRequestObserver is set, it gets the caller uid; otherwise a system
                // notification is shown with the roster nickname, or "null(uid)" when the caller
                // is not in the roster.
                String friendUserUid = MessageHelper.pareseVideoAndVoiceRequest$Requestting_from$a(msg);
                if (friendUserUid != null) {
                    if (videoChatRequestObserver != null)
                        videoChatRequestObserver.update(null, friendUserUid);
                    else {
                        RosterElementEntity friendRee = MyApplication.getInstance(context).getIMClientManager().getFriendsListProvider().getFriendInfoByUid(friendUserUid);
                        //【发出通知】
                        NotificationPromptHelper.showVoiceAndVideoRequestNotivication(context, friendUserUid, friendRee != null ? friendRee.getNickname() : "null(" + friendUserUid + ")");
                    }
                } else
                    Log.w(TAG, "收到了好友的视频聊天请求，但传过来的UID=" + friendUserUid + ",这中间肯定出错了！");
            }
            // 此通知定义为：收到了好友发送的终止视频聊天请求的（并带上了好友的uid）
            else if (typeu == 18) {
                // The caller withdrew a video request: videoCallComeObserver gets the caller uid,
                // and when it is null only a log line is written.
                String friendUserUid = MessageHelper.pareseVideoAndVoiceRequest$Abort_from$a(msg);

                if (videoCallComeObserver != null) {
                    videoCallComeObserver.update(null, friendUserUid);
                } else {
                    Log.d(TAG, "收到了来自" + friendUserUid + "的取消视频聊天请求，但videoCallOutObserver==null，无法通知上层界面!");
                }
            }

            // 此通知定义为：远程发出实时语音聊天结束指令(通知本地Activity退出)
            else if (typeu == 35) {
                // The voice end command is handled exactly like typeu 14, through the same current
                // video chatting activity slot.
                String friendUserUid = RealTimeVoiceMessageHelper.pareseRealTimeVoice$EndChatting_from$a(msg);

                IVideoActivity currentVideoChattingActivity = MyApplication.getInstance(context).getIMClientManager().getCurrentVideoChattingActivity();
                if (currentVideoChattingActivity != null) {
                    currentVideoChattingActivity.showHint(context.getString(R.string.partnet_exit_talk), true);
                    currentVideoChattingActivity.finish();
                } else {
                    Log.d(TAG, "收到了来自" + friendUserUid + "的实时语音聊天：结束本次实时语音聊天指令.");
                }
            }

            // 此通知定义为：好友拒绝了自己的实时语音聊天请求
            else if (typeu == 34) {
                // A voice rejection sends 0 to realTimeVoiceCallOutObserver, while an acceptance
                // through SDK event 2 sends 1.
                String uid = RealTimeVoiceMessageHelper.pareseRealTimeVoiceRequest$Reject_to$a(msg);

                if (realTimeVoiceCallOutObserver != null) {
                    realTimeVoiceCallOutObserver.update(null, 0);
                } else {
                    Log.d(TAG, "收到了来自" + uid + "的同意实时语音聊天请求，但realTimeVoiceCallOutObserver==null，无法进入实时语音聊天!");
                }
            }

            // 此通知定义为：收到了好友发的请求实时语音聊天的（并带上了好友的uid）
            else if (typeu == 31) {
                // An incoming voice request has a three-step fallback: the in-chat observer first,
                // then the not-in-chat observer, and only when both are null a system notification
                // with the nickname or "null(uid)". Exactly one target is told, and a null uid
                // only logs a warning.
                String friendUserUid = RealTimeVoiceMessageHelper.pareseRealTimeVoiceRequest$Requestting_from$a(msg);
                if (friendUserUid != null) {
                    if (realTimeVoiceChatRequestObserver != null)
                        realTimeVoiceChatRequestObserver.update(null, friendUserUid);
                    else {
                        if (realTimeVoiceChatRequestForNotInChatUIObserver != null) {
                            realTimeVoiceChatRequestForNotInChatUIObserver.update(null, friendUserUid);
                        } else {
                            RosterElementEntity friendRee = MyApplication.getInstance(context).getIMClientManager().getFriendsListProvider().getFriendInfoByUid(friendUserUid);
                            //【发出通知】
                            NotificationPromptHelper.showRealTimeVoiceRequestNotivication(context, friendUserUid, friendRee != null ? friendRee.getNickname() : "null(" + friendUserUid + ")");
                        }
                    }
                } else
                    Log.w(TAG, "收到了好友的实时语音聊天请求，但传过来的UID=" + friendUserUid + ",这中间肯定出错了！");
            }

            // 此通知定义为：收到了好友发送的终止实时语音聊天请求的（并带上了好友的uid）
            else if (typeu == 32) {
                // The caller withdrew a voice request; only realTimeVoiceCallComeObserver is told,
                // otherwise the event is logged.
                String friendUserUid = RealTimeVoiceMessageHelper.pareseRealTimeVoiceRequest$Abort_from$a(msg);

                if (realTimeVoiceCallComeObserver != null) {
                    realTimeVoiceCallComeObserver.update(null, friendUserUid);
                } else {
                    Log.d(TAG, "收到了来自" + friendUserUid + "的取消实时语音聊天请求，但realTimeVoiceCallComeObserver==null，无法通知上层界面!");
                }
            }

            // 此通知定义为：好友发来的一对一聊天消息（含实时赠送的礼物）
            else if (typeu == 3) {
                // One-to-one messages are looked up by the channel's userid, not by a uid inside
                // the body; messages from senders who are not in the roster are dropped with a
                // warning.
                RosterElementEntity ree = MyApplication.getInstance(context).getIMClientManager().getFriendsListProvider().getFriendInfoByUserId(userid);
                if (ree != null) {
                    // 解析消息体，以便判断是否为礼物消息
                    MsgBodyRoot tm = MsgBodyRoot.parseFromSender(msg);
                    if (tm != null && tm.getTy() == 3) {
                        // For a gift, the m field carries the gift ident. The chat message is
                        // stored first, so it does not wait on the asynchronous gift loading that
                        // follows.
                        final String giftIdent = tm.getM();// 获得礼物的唯一标识ident
                        ChatDataHelper.addChatMessageData(context, ree, msg, 0, true, true, addMessagesObserver, fingerPrintOfProtocal);// 显示接收到礼物的聊天消息

                        // 获得礼物包数据并通知显示出来
                        final GiftInPackageMeta gim = GiftsProvider.getInstance().getGiftInPackageMeta(false, context);
                        // 礼物包尚未加载时，先加载礼物包
                        if (!gim.isHasLoaded()) {
                            // When the package is not loaded yet, it is loaded as a whole without
                            // a progress display, and both observers then get {giftIdent, gim}.
                            new GiftsProvider.LoadGiftInPackageMetaAsyncTask(context)
                                    .setShowProgress(false)
                                    .execute(gim, new Observer() {
                                        @Override
                                        public void update(Observable observable, Object data) {
                                            // The observer fields are read when the task finishes,
                                            // not when the packet arrived, so a UI that
                                            // unregistered in between is not told; the two
                                            // observers are independent and either may be null.
                                            if (receivedGiftObserverForGiftToolsUI != null)
                                                receivedGiftObserverForGiftToolsUI.update(observable, new Object[]{giftIdent, gim});

                                            if (receivedGiftObserverForCommonUI != null)
                                                receivedGiftObserverForCommonUI.update(observable, new Object[]{giftIdent, gim});
                                        }
                                    });
                        }
                        // 礼物包已加载时，从礼物列表中取出本次礼物加入礼物包
                        else {
                            // When the package is already loaded, the full gift list is loaded
                            // without a progress display. The gift with this ident is then added
                            // to the package with receivedNewGift, and both observers get the same
                            // {giftIdent, gim} pair.
                            new GiftsProvider.LoadGiftsMetaAsyncTask(context)
                                    .setShowProgress(false)
                                    .execute(GiftsProvider.getInstance().getGiftsMeta(false), new Observer() {
                                        @Override
                                        public void update(Observable observable, Object data) {
                                            // 从所有礼物列表中找出本次送出的礼物
                                            GiftsMeta gm = (GiftsMeta) data;
                                            // The task's result arrives in data, cast to
                                            // GiftsMeta, and the gift is found by the ident
                                            // captured from the packet.
                                            Gift g = gm.getGift(giftIdent);
                                            // 将本次获得的礼物加入到礼物包中
                                            gim.receivedNewGift(g);

                                            if (receivedGiftObserverForGiftToolsUI != null)
                                                receivedGiftObserverForGiftToolsUI.update(observable, new Object[]{giftIdent, gim});

                                            if (receivedGiftObserverForCommonUI != null)
                                                receivedGiftObserverForCommonUI.update(observable, new Object[]{giftIdent, gim});
                                        }
                                    });
                        }
                    } else {
                        // Other one-to-one messages are stored the same way as a gift message,
                        // with the fingerprint and addMessagesObserver.
                        ChatDataHelper.addChatMessageData(context, ree, msg, 0, true, true, addMessagesObserver, fingerPrintOfProtocal);
                    }
                } else
                    Log.w(TAG, "来自userid=" + userid + "的一对一聊天消息虽收到，但此此人不在好友列表中，本条消息处将被忽略！");
            } else {
                // Any typeu not matched above lands here and is only logged as an error.
                Log.e(TAG, "【非法】来自" + userid + "的未定义typeu=" + typeu + "数据包，无法继续处理，请核实协议定义！！！");
            }

        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * A static entry point for callers without a listener instance: it uses the static
     * addMessagesObserver, passes an explicit msgType, and passes an empty string where
     * onTransBuffer passes the packet fingerprint.
     */
    public static void addChatMessageData(Context context, RosterElementEntity ree, String messageContent, long time, boolean playPromtAudio, boolean showNotification, int msgType) {
        ChatDataHelper.addChatMessageData(context, ree, messageContent, time, playPromtAudio, showNotification, msgType, addMessagesObserver, "");
    }

    @Override
    public void onErrorResponse(int errorCode, String errorMsg) {
        // Server errors are only logged; no observer or notification is told.
        Log.e(TAG, "收到了服务端返回的错误信息：errorCode=" + errorCode + ", errorMsg=" + errorMsg);
    }

    // 对方已接受了我的请求
    private void processRealTimeVoiceInteractProtocal_forAccept(String uid) {
        // A null uid returns silently without a log line; otherwise realTimeVoiceCallOutObserver
        // gets 1, the accept value that pairs with 0 from typeu 34.
        if (uid == null)
            return;

        if (realTimeVoiceCallOutObserver != null) {
            realTimeVoiceCallOutObserver.update(null, 1);
        } else {
            Log.d(TAG, "收到了来自" + uid + "的同意实时语音聊天请求，但realTimeVoiceCallOutObserver==null，无法进入实时语音聊天!");
        }
    }

    // 对方已接受了我的请求
    private void processVideoChatRequest_forAccept(String uid) {
        // It has the same shape for video: a null uid returns, otherwise videoCallOutObserver gets
        // 1. Both typeu 19 and SDK event 1 reach this method.
        if (uid == null)
            return;

        if (videoCallOutObserver != null) {
            videoCallOutObserver.update(null, 1);
        } else {
            Log.d(TAG, "收到了来自" + uid + "的同意视频聊天请求，但videoCallOutObserver==null，无法进入视频聊天!");
        }
    }

    /* 【实时音视频聊天】 */
    //----------------------------------------------------------------------------------------------------- begin

    // ---------------------------------------------------------------------- begin 给“视频聊天窗口”客户端进行操作

    public Observer getVideoChatRequestObserver() {
        return videoChatRequestObserver;
    }

    public void setVideoChatRequestObserver(Observer videoChatRequestObserver) {
        // Each slot holds one observer, so setting replaces the previous one; setting null routes
        // incoming video requests (typeu 17) to system notifications.
        this.videoChatRequestObserver = videoChatRequestObserver;
    }

    // ---------------------------------------------------------------------- end

    // ---------------------------------------------------------------------- begin 给“实时语音聊天窗口”客户端进行操作

    /**
     * 本地用户收到好友请求语音聊天通知（不在聊天界面时用）更新observer.
     *
     * @return observer
     */
    public Observer getRealTimeVoiceChatRequestForNotInChatUIObserver() {
        return realTimeVoiceChatRequestForNotInChatUIObserver;
    }

    /**
     * 设置本地用户收到好友请求语音聊天通知（不在聊天界面时用）更新observer.
     *
     * @param realTimeVoiceChatRequestForNotInChatUIObserver
     */
    public void setRealTimeVoiceChatRequestForNotInChatUIObserver(Observer realTimeVoiceChatRequestForNotInChatUIObserver) {
        // This observer is consulted for typeu 31 only when realTimeVoiceChatRequestObserver is
        // null.
        this.realTimeVoiceChatRequestForNotInChatUIObserver = realTimeVoiceChatRequestForNotInChatUIObserver;
    }

    public Observer getRealTimeVoiceChatRequestObserver() {
        return realTimeVoiceChatRequestObserver;
    }

    public void setRealTimeVoiceChatRequestObserver(Observer realTimeVoiceChatRequestObserver) {
        // This observer takes priority over the not-in-chat observer when a voice request (typeu
        // 31) arrives.
        this.realTimeVoiceChatRequestObserver = realTimeVoiceChatRequestObserver;
    }

    // ---------------------------------------------------------------------- end

    public Observer getAddMessagesObserver() {
        return addMessagesObserver;
    }

    public void setAddMessagesObserver(Observer addMessagesObserver) {
        // This writes the static field, so the latest call from any instance wins, and the static
        // addChatMessageData uses the same observer.
        ChatTransDataEventListener.addMessagesObserver = addMessagesObserver;
    }

    /**
     * 本地用户收到好友“同意”或“拒绝”视频聊天时的通知更新observer.
     *
     * @return observer
     */
    public Observer getVideoCallOutObserver() {
        return videoCallOutObserver;
    }

    public void setVideoCallOutObserver(Observer videoCallOutObserver) {
        // The observer receives Integer 1 on acceptance (typeu 19 or SDK event 1) and 0 on
        // rejection (typeu 20).
        this.videoCallOutObserver = videoCallOutObserver;
    }

    /**
     * 本地用户收到“取消视频请求”提示
     *
     * @return observer
     */
    public Observer getVideoCallComeObserver() {
        return videoCallComeObserver;
    }

    public void setVideoCallComeObserver(Observer videoCallComeObserver) {
        // The observer receives the caller's uid String when a video request is withdrawn (typeu
        // 18).
        this.videoCallComeObserver = videoCallComeObserver;
    }

    /**
     * 本地用户收到好友“同意”或“拒绝”实时语音聊天时的通知更新observer.
     *
     * @return observer
     */
    public Observer getRealTimeVoiceCallOutObserver() {
        return realTimeVoiceCallOutObserver;
    }

    public void setRealTimeVoiceCallOutObserver(Observer realTimeVoiceCallOutObserver) {
        // The observer receives 1 through SDK event 2 and 0 through typeu 34.
        this.realTimeVoiceCallOutObserver = realTimeVoiceCallOutObserver;
    }

    /**
     * 本地用户收到“取消实时语音请求”提示
     *
     * @return observer
     */
    public Observer getRealTimeVoiceCallComeObserver() {
        return realTimeVoiceCallComeObserver;
    }

    public void setRealTimeVoiceCallComeObserver(Observer realTimeVoiceCallComeObserver) {
        // The observer receives the caller's uid String when a voice request is withdrawn (typeu
        // 32).
        this.realTimeVoiceCallComeObserver = realTimeVoiceCallComeObserver;
    }

    /**
     * 当前APP在收到新的礼物赠送信息时的通知observer
     *
     * @return 当前APP在收到新的礼物赠送信息时的通知observer
     */
    public Observer getReceivedGiftObserverForGiftToolsUI() {
        return receivedGiftObserverForGiftToolsUI;
    }

    /**
     * 设置当前APP在收到新的礼物赠送信息时的通知observer
     *
     * @param receivedGiftObserver
     */
    public void setReceivedGiftObserverForGiftToolsUI(Observer receivedGiftObserver) {
        // The observer receives Object[]{giftIdent, gim} once the asynchronous gift loading for a
        // gift message finishes, and it is called before the common-UI observer.
        this.receivedGiftObserverForGiftToolsUI = receivedGiftObserver;
    }

    /**
     * 当前APP在收到新的礼物赠送信息时的通知observer（通用的方式）
     *
     * @return 当前APP在收到新的礼物赠送信息时的通知observer
     */
    public Observer getReceivedGiftObserverForCommonUI() {
        return receivedGiftObserverForCommonUI;
    }

    /**
     * 设置当前APP在收到新的礼物赠送信息时的（通用的方式）通知observer
     *
     * @param receivedGiftObserverForCommonUI
     */
    public void setReceivedGiftObserverForCommonUI(Observer receivedGiftObserverForCommonUI) {
        // The observer gets the same {giftIdent, gim} payload right after the gift-tools observer,
        // if that one is set.
        this.receivedGiftObserverForCommonUI = receivedGiftObserverForCommonUI;
    }

    /**
     * 实时音视频SDK的事件通知回调方法.
     *
     * @param eventId     事件ID值
     * @param fromAccount 事件来源的用户
     * @param detail      跟事件有关的详细数据
     */
    @Override
    public void onReceiveEvent(int eventId, long fromAccount, byte[] detail) {
        // 通过Handler把事件交给主线程处理
        Message msg = new Message();
        // The raw SDK event id becomes what, so the handler switch sees 1 or 2 unchanged.
        msg.what = eventId;
        Bundle bundle = new Bundle();
        // The key must match the one read with getLong in vvEventHandler, or the handler sees the
        // default 0 and only logs.
        bundle.putLong("fromAccount", fromAccount);
        bundle.putByteArray("detail", detail);

        msg.setData(bundle);

        // sendMessage queues the event and returns at once; the event is handled later on the
        // handler's Looper thread, in order of arrival.
        vvEventHandler.sendMessage(msg);
    }

    //------------------------------------------------------------------------------------------------------------------------- end
    /* 【实时音视频聊天】 */

}
