/*
 * Builds chat entries for the friend chat screen and fills each row's views, for both received and
 * sent messages. A received raw message goes through the eight-argument addChatMessageData. It is
 * parsed by MsgBodyRoot and passed to the nine-argument overload. That overload builds the entity
 * with prepareRecievedMessage and stores it in the messages provider, then handles the sound
 * prompt, notification, alarm entry (text from parseMessageForShow) and observer refresh. Sent
 * messages go through the addMsgItemToChat_TO_* wrappers into the same provider. On the view side,
 * the list-item type codes used by inflateChattingListItemView and setChatMessageItemContentValue
 * differ from the message business types used by the parsing methods. Bitmap loading is passed to
 * the two loader helpers.
 */
package com.solnodor.chengxinchat.logic.chat_friend.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eva.android.widget.AsyncBitmapLoader;
import com.eva.epc.common.util.CommonUtils;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.im.dto.MsgBodyRoot;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.chat_friend.gift.GiftsProvider;
import com.solnodor.chengxinchat.logic.chat_friend.gift.meta.Gift;
import com.solnodor.chengxinchat.logic.chat_friend.gift.meta.GiftsMeta;
import com.solnodor.chengxinchat.logic.chat_root.meta.ChatMsgEntity;
import com.solnodor.chengxinchat.logic.chat_root.meta.FileMeta;
import com.solnodor.chengxinchat.logic.chat_root.sendfile.SendFileHelper;
import com.solnodor.chengxinchat.logic.chat_root.sendimg.SendImageHelper;
import com.solnodor.chengxinchat.logic.chat_root.sendshortvideo.ReceivedShortVideoHelper;
import com.solnodor.chengxinchat.logic.chat_root.sendvoice.SendVoiceHelper;
import com.solnodor.chengxinchat.logic.chat_root.utils.NotificationPromptHelper;
import com.solnodor.chengxinchat.logic.chat_root.utils.PromtHelper;

import java.util.Observable;
import java.util.Observer;

/**
 * Stateless helper: every member is static, and the only field is the log tag.
 */
public class ChatDataHelper {
    private static final String TAG = ChatDataHelper.class.getSimpleName();

    /**
     * 将IM消息内容转换为用于提示显示的文本
     *
     * @param messageContent 消息文本内容
     * @param msgType 消息的业务类型
     * @return 文本消息直接返回其内容，其它类型的消息返回预先制订的格式字符串；内容为null时返回空字符串
     */
    public static String parseMessageForShow(Context context, String messageContent, int msgType) {
        // The empty string is what null content yields, so callers always get a non-null preview;
        // every switch branch overwrites it.
        String txt = "";

        // This check runs before the switch, so even a media type whose label ignores the content
        // (for example type 1) gives "" when the content is null.
        if (messageContent == null) {
            return txt;
        }

        // Business types 1 to 6 become a bracketed localized label; for example, type 2 gives "["
        // + general_voice_desc + "]". Any other type, including 90 and any code not listed, falls
        // to the default and shows the raw content.
        switch (msgType) {
            case 1: {   // 图片
                txt = "[" + context.getString(R.string.general_image_desc) + "]";
                break;
            }
            case 2: {   // 语音
                txt = "[" + context.getString(R.string.general_voice_desc) + "]";
                break;
            }
            case 3: {   // gift4send
                txt = "[" + context.getString(R.string.general_gift_send_desc) + "]";
                break;
            }
            case 4: {   // gift4get
                txt = "[" + context.getString(R.string.general_gift_get_desc) + "]";
                break;
            }
            case 5: {   // 文件
                // For files the content is FileMeta JSON; if parsing yields null only the
                // bracketed label is shown, otherwise a space and the file name are appended, as
                // in "[label] report.pdf".
                FileMeta fm = FileMeta.fromJSON(messageContent);
                txt = "[" + context.getString(R.string.general_bigfile_desc) + "]" + (fm != null ? " " + fm.getFileName() : "");
                break;
            }
            case 6: {   // 短视频
                txt = "[" + context.getString(R.string.general_shortvideo_desc) + "]";
                break;
            }
            default:        // 其它类型的IM消息直接显示其文本内容
                txt = messageContent;
                break;
        }

        return txt;
    }

    /**
     * 解析输入的IM消息并将产生的消息显示到好友聊天界面和提示到Launcher Notication Icon或好友列表页等
     *
     * @param context
     * @param ree 发送此IM消息的用户信息
     * @param jsonStrOfTextMessage 本次IM消息内容
     * @param time
     * @param playPromtAudio 是否播放声音提示
     * @param showNotification 是否以Notification提示方式显示
     * @param recivedMessagesObserver 收到消息的观察者
     */
    public static void addChatMessageData(Context context, RosterElementEntity ree, String jsonStrOfTextMessage, long time
            , boolean playPromtAudio, boolean showNotification, Observer recivedMessagesObserver, String fingerPrintOfProtocal) {

        // 从IM消息内容中解析实际内容
        MsgBodyRoot tm = MsgBodyRoot.parseFromSender(jsonStrOfTextMessage);
        // 实际地将消息内容填写到UI界面上
        addChatMessageData(context, ree, tm.getM(), time, playPromtAudio, showNotification, tm.getTy(), recivedMessagesObserver, fingerPrintOfProtocal);
    }

    /**
     * 将输入的IM消息内容（实际内容）显示到好友聊天界面和提示到Launcher Notication Icon或好友列表页等
     *
     * @param messageContent 本次IM消息的实际内容
     * @param msgType 消息类型
     * @param time
     * @param playPromtAudio 是否播放声音提示
     * @param showNotification 是否以Notification提示方式显示
     * @param recivedMessagesObserver 收到消息的观察者
     * @see ChatDataHelper#addChatMessageData(Context, RosterElementEntity, String, long, boolean, boolean, Observer, String)
     */
    public static void addChatMessageData(Context context, RosterElementEntity ree, String messageContent, long time
            , boolean playPromtAudio, boolean showNotification, int msgType, Observer recivedMessagesObserver, String fingerPrintOfProtocal) {

        // 将收到的IM消息内容显示到ListView上
        if (ree != null) {
            // 撤回消息：先从聊天记录中删除被撤回的那条消息
            if (msgType == 90) {
                // 找到要撤回的消息实体
                int index = MyApplication.getInstance(context).getIMClientManager().getMessagesProvider().getIndexByfingerPrintOfProtocal(fingerPrintOfProtocal, ree.getUser_uid());
                // The lookup searches this sender's list for an entry with the same fingerprint as
                // the incoming message; -1 means none was found, and then nothing is removed. The
                // incoming entry is still built and stored below in either case.
                if(index != -1) {
                    // 删除要撤回的聊天记录列表中的那个消息实体
                    MyApplication.getInstance(context).getIMClientManager().getMessagesProvider().getMessages(context, ree.getUser_uid()).remove(index,true);
                }
            }

            // prepare a new chat message entity for ui
            ChatMsgEntity cme = ChatDataHelper.prepareRecievedMessage(messageContent, ree.getNickname(), context, time, msgType);
            // Storing the fingerprint on the entity is what lets a later fingerprint lookup, like
            // the one above, locate it.
            cme.setFingerPrintOfProtocal(fingerPrintOfProtocal);
            // 收到的语音消息设置初始播放状态
            if(msgType==2) {
                // Only received voice entries get status 1 before storing; other types keep
                // whatever their factory set.
                cme.setVoiceStatus(1);
            }

            // The entity is filed under the sender's uid; this store step is skipped when ree is
            // null, while the steps below still run.
            MyApplication.getInstance(context).getIMClientManager().getMessagesProvider().putMessage(context, ree.getUser_uid(), cme);
        }

        // 播放声音提示
        if (playPromtAudio) {
            // The sound prompt does not depend on whether this sender's chat is in front.
            PromtHelper.messagePromt(context);
        }


        // This is the unread increment handed to the alarm entry: 0 while the user is chatting
        // with this sender, otherwise 1.
        int messageFlagNumToAdd = 0;
        // The preview text is computed once and reused for both the notification and the alarm
        // entry.
        String messageContentForShow = parseMessageForShow(context, messageContent, msgType);

        // 当本次IM消息接收时，如果聊天界面不是对应发信人的，则在列表页Tab提示和Launcher上标红提示
        if (MyApplication.getInstance(context).getIMClientManager().getCurrentFrontChattingUserUID() == null
                || !MyApplication.getInstance(context).getIMClientManager().getCurrentFrontChattingUserUID().equals(ree.getUser_uid())) {
            // For example, with no chat in front (uid null) or a front chat with "u2" while the
            // sender is "u1", the increment becomes 1; if the front uid equals the sender's, it
            // stays 0 and no notification is raised.
            messageFlagNumToAdd = 1;
            // The notification is shown only when this sender's chat is not in front and the
            // caller asked for one.
            if (showNotification) {
                NotificationPromptHelper.showRecievedFriendMessageNotivication(context, ree.getUser_uid(),
                        ree.getNickname(), messageContentForShow);
            }
        }

        // 加入到消息中心
        MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().addChatMessageAlarm(context, ree
                , messageContentForShow
                ,messageFlagNumToAdd);

        // 通知观察者消息列表UI刷新
        if (recivedMessagesObserver != null) {
            // The observer gets null for both the Observable and the data, so it can only treat
            // the call as a refresh signal.
            recivedMessagesObserver.update(null, null);
        }
    }

    /**
     * 消息解析处理
     * @param msg :数据
     * @param nickName :用户名
     * @param context :上下文
     * @param time :时间
     * @param msgType :消息类型
     * @return
     */
    public static ChatMsgEntity prepareRecievedMessage(String msg, String nickName, Context context, long time, int msgType) {
        ChatMsgEntity cme = null;
        // Maps the business type to the matching COME_* factory; 90 gives a system text entity and
        // any unlisted type gives incoming text.
        switch (msgType) {
            case 1: {
                cme = ChatMsgEntity.createChatMsgEntity_COME_IMAGE(nickName, msg, time);
                break;
            }
            case 2: {
                cme = ChatMsgEntity.createChatMsgEntity_COME_VOICE(nickName, msg, time);
                break;
            }
            case 3: {
                cme = ChatMsgEntity.createChatMsgEntity_COME_GIFT$FOR$SEND(nickName, msg, time);
                break;
            }
            case 4: {
                cme = ChatMsgEntity.createChatMsgEntity_COME_GIFT$FOR$GET(nickName, msg, time);
                break;
            }
            case 5: {
                FileMeta fm = FileMeta.fromJSON(msg);
                // If the FileMeta JSON does not parse, an entity is still created, with an empty
                // name, an empty md5 and length 0.
                cme = ChatMsgEntity.createChatMsgEntity_COME_FILE(nickName, fm != null ? fm.getFileName() : "", fm != null ? fm.getFileMd5() : "", fm != null ? fm.getFileLength() : 0, time);
                break;
            }
            case 6: {
                FileMeta fm = FileMeta.fromJSON(msg);
                // Short videos carry the same FileMeta JSON as files and use the same fallbacks.
                cme = ChatMsgEntity.createChatMsgEntity_COME_SHORTVIDEO(nickName, fm != null ? fm.getFileName() : "", fm != null ? fm.getFileMd5() : "", fm != null ? fm.getFileLength() : 0, time);
                break;
            }
            case 90: {  // 撤回消息以系统提示显示
                // A type 90 message is built without the nickname, as a system entry carrying the
                // content as its text.
                cme = ChatMsgEntity.createSystemMsgEntity_TEXT(msg, time);

                break;
            }
            default:
                cme = ChatMsgEntity.createChatMsgEntity_COME_TEXT(nickName, msg, time);
                break;
        }

        // Never null, because every branch, the default included, assigns an entity.
        return cme;
    }

    /**
     * 文本消息
     * @param context :上下文
     * @param friendUid :当前好友UID（userUUID）
     * @param message :数据
     * @param fingerPring :指印
     */
    public static void addMsgItemToChat_TO_TEXT(Context context, String friendUid, String message, String fingerPring) {
        // The fingerprint goes into the outgoing entity so it can later be found by fingerprint,
        // just like received entries.
        addMsgItemToChat(context, friendUid
                , ChatMsgEntity.createChatMsgEntity_TO_TEXT(message, fingerPring));
    }

    /**
     * 图片消息
     * @param context :上下文
     * @param friendUid :当前好友UID（userUUID）
     * @param imageFileName :图片文件名
     * @param fingerPring :指印
     */
    public static void addMsgItemToChat_TO_IMAGE(Context context, String friendUid, String imageFileName, String fingerPring) {
        // The image file name becomes the entity content; the row later loads the thumbnail named
        // "th_" plus this name.
        addMsgItemToChat(context, friendUid
                , ChatMsgEntity.createChatMsgEntity_TO_IMAGE(imageFileName, fingerPring));
    }

    public static void addMsgItemToChat_TO_VOICE(Context context, String friendUid, String message, String fingerPring) {
        // Same pattern as text, using the voice factory.
        addMsgItemToChat(context, friendUid
                , ChatMsgEntity.createChatMsgEntity_TO_VOICE(message, fingerPring));
    }

    public static void addMsgItemToChat_TO_GIFT$FOR$SEND(Context context, String friendUid, String giftIdent, String fingerPring) {
        // For gifts, the content stored is the gift identifier, which the row later resolves
        // through GiftsMeta.
        addMsgItemToChat(context, friendUid
                , ChatMsgEntity.createChatMsgEntity_TO_GIFT$FOR$SEND(giftIdent, fingerPring));
    }

    public static void addMsgItemToChat_TO_GIFT$FOR$GET(Context context, String friendUid, String giftIdent, String fingerPring) {
        // Same as the gift4send wrapper, with the gift4get factory.
        addMsgItemToChat(context, friendUid
                , ChatMsgEntity.createChatMsgEntity_TO_GIFT$FOR$GET(giftIdent, fingerPring));
    }

    public static ChatMsgEntity addMsgItemToChat_TO_FILE(Context context, String friendUid, String fileName, String fileMd5, long fileLength, String filePath, String fingerPring) {
        // Unlike the text, image, voice and gift wrappers, the file and short-video wrappers
        // return the stored entity so the caller can keep using it.
        return addMsgItemToChat(context, friendUid
                , ChatMsgEntity.createChatMsgEntity_TO_FILE(fileName, fileMd5, fileLength, filePath, fingerPring));
    }

    public static ChatMsgEntity addMsgItemToChat_TO_SHORTVIDEO(Context context, String friendUid, String fileName, String fileMd5, long fileLength, String filePath, String fingerPring) {
        // Same as the file wrapper, with the short-video factory.
        return addMsgItemToChat(context, friendUid
                , ChatMsgEntity.createChatMsgEntity_TO_SHORTVIDEO(fileName, fileMd5, fileLength, filePath, fingerPring));
    }

    /**
     * 更新UI（好友交流页面）
     * @param context
     * @param friendUid
     * @param entity
     * @return entity
     */
    public static ChatMsgEntity addMsgItemToChat(Context context, String friendUid, ChatMsgEntity entity) {
        // Only stores the entity; unlike the received path, there is no sound prompt,
        // notification, alarm entry or observer call.
        MyApplication.getInstance(context).getIMClientManager().getMessagesProvider().putMessage(context, friendUid, entity);
        // Returns the same instance it was given.
        return entity;
    }

    /**
     * 创建消息显示view（聊天界面的ListItem）,每个子Item可能都是"我"或"他"，所以要动态加载
     * @param layoutInflater
     * @param msgType 列表项类型
     * @return 未知类型时返回null
     */
    public static View inflateChattingListItemView(LayoutInflater layoutInflater, int msgType) {
        View convertView = null;
        try {
            // These are list-item codes, not message business types. Most come in pairs where the
            // even code is the right-side (own) layout and the next odd code the left-side one; 0
            // and 2 are text, 14 is the system prompt, 15 is own and 16 is received short video.
            // Any code outside 0, 2 and 4 to 16 hits no case and yields null.
            switch (msgType) {
                case 2: {   //他发送的文本消息
                    // Inflating with a null root means no parent layout params are applied at
                    // inflation time.
                    convertView = layoutInflater.inflate(R.layout.chatting_list_item_left, null);
                    break;
                }
                case 0: {   //我发送的文本消息
                    convertView = layoutInflater.inflate(R.layout.chatting_list_item_right, null);
                    break;
                }
                case 5: {  //他发送的图片消息
                    convertView = layoutInflater.inflate(R.layout.chatting_list_item_left_image, null);
                    break;
                }
                case 4: {  //我发送的图片消息
                    convertView = layoutInflater.inflate(R.layout.chatting_list_item_right_image, null);
                    break;
                }
                case 7: {   //他发送的语音消息
                    convertView = layoutInflater.inflate(R.layout.chatting_list_item_left_voice, null);
                    break;
                }
                case 6: {   //我发送的语音消息
                    convertView = layoutInflater.inflate(R.layout.chatting_list_item_right_voice, null);
                    break;
                }
                case 9: {   //他发送的gift4send消息
                    convertView = layoutInflater.inflate(R.layout.chatting_list_item_left_gift4send, null);
                    break;
                }
                case 8: {   //我发送的gift4send消息
                    convertView = layoutInflater.inflate(R.layout.chatting_list_item_right_gift4send, null);
                    break;
                }
                case 11: {   //他发送的gift4get消息
                    convertView = layoutInflater.inflate(R.layout.chatting_list_item_left_gift4get, null);
                    break;
                }
                case 10: {   //我发送的gift4get消息
                    convertView = layoutInflater.inflate(R.layout.chatting_list_item_right_gift4get, null);
                    break;
                }
                case 13: {   //接收到的文件消息
                    convertView = layoutInflater.inflate(R.layout.chatting_list_item_left_file, null);
                    break;
                }
                case 12: {   //发送的文件消息
                    convertView = layoutInflater.inflate(R.layout.chatting_list_item_right_file, null);
                    break;
                }
                case 14: {   // 系统提示
                    convertView = layoutInflater.inflate(R.layout.chatting_list_item_systeminfo, null);
                    break;
                }

                case 15: {   //我发送的短视频消息
                    convertView = layoutInflater.inflate(R.layout.chatting_list_item_right_shortvideo, null);
                    break;
                }
                case 16: {   //接收到的短视频消息
                    convertView = layoutInflater.inflate(R.layout.chatting_list_item_left_shortvideo, null);
                    break;
                }
            }
        } catch (Exception e) {
            // Inflation exceptions are logged and swallowed, so the caller gets null, just as for
            // an unknown code.
            Log.w(TAG, e);
        }
        return convertView;
    }
    /**
     * Public mutable holder for one chat row's child views and listeners. It is filled by the
     * adapter and read by setChatMessageItemContentValue, which casts tvContent to ImageView for
     * image and gift codes and to TextView for the others, so the holder must match the inflated
     * layout.
     */
    public static class ViewHolder {
        public ViewGroup tvContentMainLayout;
        public int isComMsg = 0;
        public TextView tvSendTime;
        public View tvContent; //动态创建，要么是文本，要么是图片
        public TextView tvDialogueForGiftView;
        public TextView tvPriceForSendView;
        public ImageView tvGiftRotateEfectView;
        /**
         * Read by file codes 12 and 13, and must be set for those rows.
         */
        public TextView tv_chatcontent_filesize_forFile;
        /**
         * Target of the thumbnail load for short-video codes 15 and 16.
         */
        public ImageView tv_chatcontent_previewimg_forShorVideo;
        /**
         * Receives the icon chosen from the file name for codes 12 and 13.
         */
        public ImageView tv_chatcontent_fileicon_forFile;
        public ImageView tvChatSendFaild = null;
        public ImageView tvUserHead = null;
        public ImageView comVoiceStatus = null;
        public View.OnClickListener contentOnClickListener = null;
        public View.OnClickListener headIconOnClickListener = null;
        public View.OnClickListener sendFialedOnClickListener = null;
        public View tvSendstatusSencondaryLayout = null;
        public TextView tvSendstatusSencondaryHintView = null;
        public ImageView tvContent_playStatus = null;
        public ProgressBar tvProgressBar = null;
    }
    /**
     * 设置消息实体内容（ListItem）上的值（文字、图片、语音等，根据每条消息的type不同而使用不同的值）
     *
     * @param context
     * @param listAdapter
     * @param viewHolder
     * @param msgContent
     * @param msgType         列表项类型
     * @param asyncLoader     see AsyncBitmapLoader
     */
    public static void setChatMessageItemContentValue(final Context context, final BaseAdapter listAdapter, final ViewHolder viewHolder, final String msgContent, final int msgType, AsyncBitmapLoader asyncLoader) {
        // Switches on the list-item code (the same codes as inflateChattingListItemView), not on
        // the business type.
        switch (msgType) {
            case 4: {  //我发送的图片消息

                String imageFileName = msgContent;
                if (imageFileName != null) {
                    // Own images whose name contains "emoji" are bundled drawables: ".png" is
                    // stripped and the rest is looked up as a drawable name in this package. For
                    // example, "emoji_12.png" becomes "emoji_12"; Android returns 0 when no such
                    // resource exists.
                    if (imageFileName.contains("emoji")) {
                        int id = context.getResources().getIdentifier(imageFileName.replace(".png", ""), "drawable", context.getPackageName());
                        ((ImageView) (viewHolder.tvContent)).setImageResource(id);
                    } else {
                        // 在列表中动态加载图片缩略图
                        loadImageForMessage(context, listAdapter, ((ImageView) (viewHolder.tvContent)),
                                SendImageHelper.getImageDownloadURL(context, "th_" + imageFileName, false), "th_" + imageFileName, asyncLoader);
                    }
                }
                break;
            }
            case 5: {  //他发送的图片消息

                String imageFileName = msgContent;
                // Both own non-emoji images and received images load the thumbnail named "th_"
                // plus the file name. For example, "abc.jpg" becomes "th_abc.jpg", used both in
                // the download URL and as the local file name.
                if (imageFileName != null) {
                    // 在列表中动态加载图片缩略图
                    loadImageForMessage(context, listAdapter, ((ImageView) (viewHolder.tvContent)),
                            SendImageHelper.getImageDownloadURL(context, "th_" + imageFileName, false), "th_" + imageFileName, asyncLoader);
                }
                break;
            }
			case 6:			// 我发送的语音消息类型
			case 7: {	// 他发送的语音消息类型
                String voiceFileName = msgContent;
                if (voiceFileName != null) {
                    // The duration is read from the voice file name and shown with a trailing
                    // "''"; for example, 7 is shown as "7''".
                    int duration = SendVoiceHelper.getDurationFromVoiceFileName(voiceFileName);
                    ((TextView) (viewHolder.tvContent)).setText(duration + "''");
                }
                break;
            }

            // 我发送的gift4send消息
            case 8:
            // 他发送的gift4send消息
            case 9:
            // 我发送的gift4get消息
            case 10:
            // 他发送的gift4get消息
            case 11: {
                // For all four gift codes the content is the gift identifier.
                final String giftIdent = msgContent;

                // The false argument asks for the metadata object as it is now; whether it is
                // filled is checked next.
                final GiftsMeta gm = GiftsProvider.getInstance().getGiftsMeta(false);
                // When the metadata is already loaded, the row is drawn synchronously; an unknown
                // identifier leaves the views as they are.
                if (gm.isHasLoaded()) {
                    // 礼物元数据已加载时就直接显示
                    if (gm.getGift(giftIdent) != null) {
                        GiftsMeta.showGiftDrawable(context, (ImageView) (viewHolder.tvContent)
                                , gm.getGift(giftIdent).getRes_drawable_id());

                        // 加载礼物对白
                        if (viewHolder.tvDialogueForGiftView != null
                                && (msgType == 11
                                || msgType == 10)) {
                            // Dialogue text is set only for gift4get codes 10 and 11, and only
                            // when the layout has that view; the price is set only for gift4send
                            // codes 8 and 9.
                            viewHolder.tvDialogueForGiftView.setText(gm.getGift(giftIdent).getRes_dialogue());
                        }

                        // 加载价格标签
                        if (viewHolder.tvPriceForSendView != null
                                && (msgType == 9
                                || msgType == 8)) {
                            viewHolder.tvPriceForSendView.setText(String.valueOf(gm.getGift(giftIdent).getPrice()));
                        }
                    }
                } else {
                    // 礼物元数据未加载时就实时去加载后显示
                    new GiftsProvider.LoadGiftsMetaAsyncTask(context).setShowProgress(false)
                            .execute(gm, new Observer() {
                                @Override
                                public void update(Observable o, Object data) {
                                    // The task hands back the loaded metadata as the data
                                    // argument; this local gm shadows the outer one.
                                    GiftsMeta gm = (GiftsMeta) data;
                                    Gift g = gm.getGift(giftIdent);
                                    // Same rendering as the loaded path, but run later from the
                                    // callback; an unknown identifier is only logged.
                                    if (g != null) {
                                        GiftsMeta.showGiftDrawable(context, (ImageView) (viewHolder.tvContent)
                                                , g.getRes_drawable_id());

                                        // 加载礼物对白
                                        if (viewHolder.tvDialogueForGiftView != null
                                                && (msgType == 11
                                                || msgType == 10)) {
                                            viewHolder.tvDialogueForGiftView.setText(g.getRes_dialogue());
                                        }

                                        // 加载价格标签
                                        if (viewHolder.tvPriceForSendView != null
                                                && (msgType == 9
                                                || msgType == 8)) {
                                            viewHolder.tvPriceForSendView.setText(String.valueOf(g.getPrice()));
                                        }
                                    } else
                                        Log.w(TAG, "gm.getGift(giftIdent) is null!!!!");
                                }
                            });
                }
                break;
            }

            case 13:     //接收到的文件消息
            case 12: {  //发送的文件消息
                // File content is FileMeta JSON; if parsing yields null, the row's views are left
                // unchanged.
                FileMeta fm = FileMeta.fromJSON(msgContent);
                if (fm != null) {
                    String fileName = fm.getFileName();
                    long fileLength = fm.getFileLength();

                    ((TextView) (viewHolder.tvContent)).setText(fileName);
                    // The size text comes from CommonUtils.getConvenientFileSize using the file
                    // length from the metadata.
                    viewHolder.tv_chatcontent_filesize_forFile.setText(CommonUtils.getConvenientFileSize(fileLength, 2));
                    // The icon is picked from the file name, so it follows the file extension
                    // handling in SendFileHelper.
                    viewHolder.tv_chatcontent_fileicon_forFile.setImageDrawable(context.getResources().getDrawable(SendFileHelper.getFileIconDrawableId(fileName)));
                }
                break;
            }

            case 15: {  //我发送的短视频消息
                FileMeta fm = FileMeta.fromJSON(msgContent);
                if (fm != null) {
                    String fileName = fm.getFileName();

                    if(fileName != null) {
                        // The short-video duration is parsed from the file name with the same
                        // helper used for voice.
                        int duration = SendVoiceHelper.getDurationFromVoiceFileName(fileName);
                        ((TextView) (viewHolder.tvContent)).setText(duration + "''");
                    }

                    // 自己发送的短视频缩略图只从本地加载（不提供下载地址）
                    String imgLocalSavedName = ReceivedShortVideoHelper.constructShortVideoThumbName_localSaved(fileName);
                    // The local thumbnail name is derived from the video file name by the same
                    // helper that received videos use, so both directions share one naming scheme.
                    loadThumbImageForShortVideo(context, listAdapter, viewHolder.tv_chatcontent_previewimg_forShorVideo,
                            null, imgLocalSavedName, asyncLoader);
                }
                break;
            }

            case 16: {  //接收到的短视频消息
                FileMeta fm = FileMeta.fromJSON(msgContent);
                if (fm != null) {
                    String fileName = fm.getFileName();
                    // The md5 is needed only for the received-video thumbnail download URL.
                    String fileMd5 = fm.getFileMd5();

                    if(fileName != null) {
                        int duration = SendVoiceHelper.getDurationFromVoiceFileName(fileName);
                        ((TextView) (viewHolder.tvContent)).setText(duration + "''");
                    }

                    // 加载网络端的缩略图
                    String imgLocalSavedName = ReceivedShortVideoHelper.constructShortVideoThumbName_localSaved(fileName);

                    // The download URL is built from the thumbnail name and the file md5; the same
                    // thumbnail name is used for the local copy.
                    loadThumbImageForShortVideo(context, listAdapter, viewHolder.tv_chatcontent_previewimg_forShorVideo,
                            ReceivedShortVideoHelper.getShortVideoThumbDownloadURL(context, imgLocalSavedName, fileMd5),
                            imgLocalSavedName, asyncLoader);
                }
                break;
            }
            // Covers text codes 0 and 2, system code 14 and any other code: the content is set
            // directly as text.
            default:
                ((TextView) (viewHolder.tvContent)).setText(msgContent);
                break;
        }

    }

    /**
     * 加载图片消息显示
     *
     * @param context
     * @param listAdapter
     * @param viewImage
     * @param imageUrl
     * @param imageFileNameForLocal
     * @param asyncLoader
     */
    public static void loadImageForMessage(Context context, final BaseAdapter listAdapter, final ImageView viewImage
            , String imageUrl, String imageFileNameForLocal, AsyncBitmapLoader asyncLoader) {
        // A non-null return is treated as a bitmap available right away. A null return means not
        // yet loaded: the default picture is shown until the callback sets the real one. The size
        // is requested as 450 by 450.
        Bitmap bitmap = asyncLoader.loadBitmap(viewImage, imageUrl, imageFileNameForLocal, new AsyncBitmapLoader.ImageCallBack() {
            @Override
            public void imageLoad(ImageView imageView, Bitmap bitmap) {
                imageView.setImageBitmap(bitmap);
                // After a late bitmap arrives, the adapter is told to redraw; rebinding the row
                // runs this method again.
                listAdapter.notifyDataSetChanged();
            }

            @Override
            public void imageLoadFaild(ImageView imageView) {
                // On failure a dedicated fail picture is shown, and the adapter is not notified.
                imageView.setImageResource(R.drawable.chatting_send_pic_faild);
            }
        }, 450, 450);

        // set image bitmap
        if (bitmap == null)
            viewImage.setImageResource(R.drawable.chatting_send_pic_defalt);
        else
            viewImage.setImageBitmap(bitmap);
    }

    /**
     * 加载短视频消息的缩略图显示
     *
     * @param context
     * @param listAdapter
     * @param imageUrl
     * @param imageFileNameForLocal
     * @param asyncLoader
     */
    public static void loadThumbImageForShortVideo(Context context, final BaseAdapter listAdapter, final ImageView view
            , String imageUrl, String imageFileNameForLocal, AsyncBitmapLoader asyncLoader) {
        // 加载缩略图
        Bitmap bitmap = asyncLoader.loadBitmap(view, imageUrl, imageFileNameForLocal, new AsyncBitmapLoader.ImageCallBack() {
            // The callbacks match the image version, but no target size is passed to loadBitmap
            // here.
            @Override
            public void imageLoad(ImageView imageView, Bitmap bitmap) {
                imageView.setImageBitmap(bitmap);
                // Redraws the list once the late thumbnail is in place.
                listAdapter.notifyDataSetChanged();
            }

            @Override
            public void imageLoadFaild(ImageView imageView) {
                // This uses the same drawable that is shown while the thumbnail is still pending,
                // so failure and not-yet-loaded look the same.
                imageView.setImageResource(R.drawable.common_default_img_no_border_fail_120dp_3x);
            }
        });

        // set image bitmap
        if (bitmap == null) {
            // 尚未加载到时显示默认图
            view.setImageResource(R.drawable.common_default_img_no_border_fail_120dp_3x);
        } else {
            // A bitmap returned immediately is shown without waiting for the callback.
            view.setImageBitmap(bitmap);
        }
    }

}
