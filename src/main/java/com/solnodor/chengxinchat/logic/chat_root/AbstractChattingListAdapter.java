/*
 * Base Android ListView adapter for chat screens. It turns each ChatMsgEntity from the
 * subclass-supplied observable list into a row whose layout and view type are the entity's message
 * type, then binds send status, voice play and download state, avatar and content, and wires the
 * per-row click handlers. Rows are recycled through a ViewHolder stored as the view tag, and the
 * holder keeps one listener of each kind that is re-pointed at the current position on every bind.
 * Voice playback goes through one VoicePlayerWrapper whose current entity is stored in this
 * adapter. A scroll listener tracks whether the end of the list is on screen, which
 * selectionLastLine uses to decide whether to jump to the newest row; the owner must call
 * forParentDestroy to release the player.
 */
package com.solnodor.chengxinchat.logic.chat_root;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eva.android.ArrayListObservable;
import com.eva.android.IntentFactory;
import com.eva.android.widget.AListAdapter2;
import com.eva.android.widget.AsyncBitmapLoader;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.epc.common.util.CommonUtils;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.chat_friend.utils.ChatDataHelper;
import com.solnodor.chengxinchat.logic.chat_root.meta.ChatMsgEntity;
import com.solnodor.chengxinchat.logic.chat_root.meta.FileMeta;
import com.solnodor.chengxinchat.logic.chat_root.sendimg.SendImageHelper;
import com.solnodor.chengxinchat.logic.chat_root.sendshortvideo.ReceivedShortVideoHelper;
import com.solnodor.chengxinchat.logic.more.UserInfoActivity;
import com.solnodor.chengxinchat.network.http.async.QueryFriendInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 聊天列表Adapter的公共基类，各聊天界面的聊天列表布局相同。
 * 子类需实现：reSendImpl(ChatMsgEntity entity) 消息重发接口
 *           getChattingDatas 返回消息list
 *         sendImageOrVoiceMessageAsyncImpl(int msgType, String imageOrVoiceFileName,String fingerPring) 图片或语音上传完成后发送消息
 */
public abstract class AbstractChattingListAdapter extends AListAdapter2<ChatMsgEntity>{

    /**
     * Log tag used by the click listeners' warning and debug messages.
     */
    private static final String TAG = AbstractChattingListAdapter.class.getSimpleName();

    /**
     * List this adapter feeds; may be null, in which case no scroll tracking is installed and
     * showLastItem must not be called.
     */
    protected ListView theListView = null;

    // ListView最后一行是否可见
    private boolean lastItemVisible = true;
    /**
     * Conversation partner's UID from the constructor; the head-icon click falls back to it when a
     * message's getUidForBBSCome value is empty.
     */
    protected String friendUID = null;

    /**
     * Loads bitmaps from the sent-picture directory; passed to content binding for every row that
     * is not a short-video message.
     */
    protected AsyncBitmapLoader asyncLoader = null;
    /**
     * Loads bitmaps from the received short-video directory; chosen instead of asyncLoader when
     * entity.isShortVideoMsg() is true.
     */
    protected AsyncBitmapLoader asyncLoaderForShortVideo = null;

    /**
     * One voice player shared by all rows; created in the constructor and released in
     * forParentDestroy.
     */
    private AbstractChattingListAdapterExt.VoicePlayerWrapper voicePlayerWrapper = null;
    /**
     * Entity currently marked as playing; held by this adapter but read and written only through
     * the wrapper's two overridden hooks.
     */
    private ChatMsgEntity _currentVoicePlayingCME = null;

    /**
     * Forwarded to each ContentOnClickListener, which passes it on to image download URLs and to
     * voice playback.
     */
    private boolean needDump = true;

    /**
     * Builds both bitmap loaders and the voice wrapper before attaching the scroll listener, so
     * all of them exist before the first getView. friendUIDForInit may be null.
     */
    public AbstractChattingListAdapter(Activity context, ListView theListView, String friendUIDForInit, boolean needDump)
    {
        super(context, -1);
        this.theListView = theListView;
        this.friendUID = friendUIDForInit;
        this.needDump = needDump;

        asyncLoader = new AsyncBitmapLoader(SendImageHelper.getSendPicSavedDirHasSlash(context));
        asyncLoaderForShortVideo = new AsyncBitmapLoader(ReceivedShortVideoHelper.getReceivedShortVideoSavedDirHasSlash());

        // The anonymous subclass keeps the playing entity in this adapter's field, so
        // setupPlayStatusForVoiceView and the click handler see the same state the wrapper
        // changes.
        voicePlayerWrapper = new AbstractChattingListAdapterExt.VoicePlayerWrapper(context, this)
        {
            @Override
            protected ChatMsgEntity getCurrentVoicePlayingCME()
            {
                return _currentVoicePlayingCME;
            }

            @Override
            protected void setCurrentVoicePlayingCME(ChatMsgEntity currentVoicePlayingCME)
            {
                _currentVoicePlayingCME = currentVoicePlayingCME;
            }
        };

        // Without a list there is no scroll tracking and lastItemVisible keeps its initial true.
        if(theListView != null)
        {
            this.theListView.setOnScrollListener(new AbsListView.OnScrollListener()
            {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState)
                {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                {
                    // Example: 20 rows, first visible index 15 and 5 visible gives 20, so the end
                    // is on screen and onScrollToBottom runs; first index 10 with 5 visible gives
                    // 15 and clears the flag. An empty list (0 + 0 == 0) also counts as at the
                    // bottom. onScroll is called repeatedly, so onScrollToBottom can run many
                    // times.
                    if((visibleItemCount + firstVisibleItem) == totalItemCount)
                    {
                        setLastItemVisible(true);
                        onScrollToBottom();
                    }
                    else
                    {
                        setLastItemVisible(false);
                    }
                }
            });
        }
    }

    /**
     * 是否ListView最后一行全可见
     */
    public boolean isLastItemVisible()
    {
        // Holds the value last set by the scroll listener; starts true so a fresh list is treated
        // as scrolled to the end.
        return lastItemVisible;
    }

    private void setLastItemVisible(boolean lastItemVisible)
    {
        this.lastItemVisible = lastItemVisible;
    }

    /**
     * Hook run from the scroll listener each time the end of the list is on screen; empty here,
     * subclasses may override it.
     */
    protected void onScrollToBottom()
    {
        //什么都不做
    }

    /**
     * 取显示在ListView中的View的类型（即消息类型）
     */
    @Override
    public int getItemViewType(int position)
    {
        // The message type doubles as the view type, so ListView only hands back a convertView
        // inflated for the same type, which keeps the holder cast and the type-specific fields in
        // getView consistent.
        ChatMsgEntity entity = this.getChattingDatas().get(position);
        return entity.getMsgType();
    }

    /**
     * 取显示在ListView中的View的类型数
     */
    @Override
    public int getViewTypeCount()
    {
        // ListView requires getItemViewType to return values from 0 to this count minus one, so
        // every message type must lie in 0..16 for view recycling to work.
        return 17;
    }

    /***
     * 得到DataList
     */
    @Override
    protected ArrayList<ChatMsgEntity> createListData()
    {
        // Backs the superclass list with the data list of the subclass's observable collection,
        // the same source getItemViewType and getView read.
        return this.getChattingDatas().getDataList();
    }

    /**
     * Inflates a layout per message type on first use and caches its views in a ViewHolder tag;
     * later binds reuse that holder. Type 14 rows get only a time and text, while all other types
     * also get listeners, status views and type-specific content. When ChatDataHelper yields no
     * layout for the type, null is returned and nothing is cached.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ChatDataHelper.ViewHolder holder = null;
        ChatMsgEntity entity = this.getChattingDatas().get(position);
        int msgType = entity.getMsgType();

        // New rows only: look up the views once and create the click listeners, which are then
        // reused for every position this view is recycled into.
        if(convertView == null)
        {
            convertView = ChatDataHelper.inflateChattingListItemView(layoutInflater, msgType);
            if(convertView == null)
            {
                return null;
            }

            // 类型14的消息只有时间和文本内容
            if(msgType == 14)
            {
                holder = new ChatDataHelper.ViewHolder();
                holder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
                holder.tvContent = convertView.findViewById(R.id.tv_chatcontent);
            }
            else
            {
                holder = new ChatDataHelper.ViewHolder();
                holder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
                holder.tvContentMainLayout = (ViewGroup) convertView.findViewById(R.id.tv_chatcontent_main_layout);
                holder.tvContent = convertView.findViewById(R.id.tv_chatcontent);
                holder.tvChatSendFaild = (ImageView) convertView.findViewById(R.id.tv_chat_send_faild);
                holder.isComMsg = msgType;

                holder.tvUserHead = (ImageView) convertView.findViewById(R.id.iv_userhead);

                holder.tvSendstatusSencondaryLayout = convertView.findViewById(R.id.tv_sendstatus_sencondary_ll);
                holder.tvSendstatusSencondaryHintView = (TextView) convertView.findViewById(R.id.tv_sendstatus_sencondary_viewHint);

                holder.tvContent_playStatus = (ImageView) convertView.findViewById(R.id.tv_chatcontent_playStatus_for_voice);

                // 礼物消息
                holder.tvGiftRotateEfectView = (ImageView) convertView.findViewById(R.id.tv_chatcontent_gift_rotate_efectView);
                holder.tvDialogueForGiftView = (TextView) convertView.findViewById(R.id.tv_chatcontent_dialogue_4getgift);

                holder.tvPriceForSendView = (TextView) convertView.findViewById(R.id.tv_chatcontent_price_4sendgift);

                // 文件消息
                holder.tv_chatcontent_fileicon_forFile = (ImageView) convertView.findViewById(R.id.tv_chatcontent_fileicon_forFile);
                holder.tv_chatcontent_filesize_forFile = (TextView) convertView.findViewById(R.id.tv_chatcontent_filesize_forFile);

                holder.tv_chatcontent_previewimg_forShorVideo = (ImageView) convertView.findViewById(R.id.tv_chatcontent_previewimg_forShortVideo);

                holder.tvProgressBar = (ProgressBar) convertView.findViewById(R.id.tv_chatcontent_Progress);

                holder.comVoiceStatus = (ImageView) convertView.findViewById(R.id.comVoiceStatus);
                // Type 7 rows show the extra status icon only while the entity's voice status
                // equals 1.
                if(msgType == 7)
                {
                    if(entity.getVoiceStatus() == 1)
                    {
                        holder.comVoiceStatus.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.comVoiceStatus.setVisibility(View.INVISIBLE);
                    }
                }

                // Listeners are kept in the holder so each later bind can update their position
                // instead of creating new objects.
                ContentOnClickListener contentOnClickListener = new ContentOnClickListener(needDump);
                holder.tvContentMainLayout.setOnClickListener(contentOnClickListener);
                holder.contentOnClickListener = contentOnClickListener;

                HeadIconOnClickListener headIconOnClickListener = new HeadIconOnClickListener();
                holder.tvUserHead.setOnClickListener(headIconOnClickListener);
                holder.headIconOnClickListener = headIconOnClickListener;

                // Only layouts that contain the send-failed icon get a resend listener, and the
                // same null check guards the position update in the bind step.
                if(holder.tvChatSendFaild != null)
                {
                    SendFailedImageOnClickListener sendFailedImageOnClickListener = new SendFailedImageOnClickListener();
                    holder.tvChatSendFaild.setOnClickListener(sendFailedImageOnClickListener);
                    holder.sendFialedOnClickListener = sendFailedImageOnClickListener;
                }
            }

            convertView.setTag(holder);
        }
        else
        {
            holder = (ChatDataHelper.ViewHolder) convertView.getTag();
        }

        if(msgType == 14)
        {
            holder.tvSendTime.setText(entity.getDateHuman());
            ((TextView) holder.tvContent).setText(entity.getText());
        }
        else
        {
            // Recycled views keep their listeners, so the position must be refreshed on every bind
            // or a click would act on the message the view showed before.
            ContentOnClickListener contentOnClickListener = (ContentOnClickListener) holder.contentOnClickListener;
            contentOnClickListener.setPosition(position);

            HeadIconOnClickListener headIconOnClickListener = (HeadIconOnClickListener) holder.headIconOnClickListener;
            headIconOnClickListener.setPosition(position);

            if(holder.tvChatSendFaild != null)
            {
                SendFailedImageOnClickListener sendFailedImageOnClickListener = (SendFailedImageOnClickListener) holder.sendFialedOnClickListener;
                sendFailedImageOnClickListener.setPosition(position);
            }

            // Set again on every bind because a recycled type 7 row still carries the icon
            // visibility of its previous message; the voice click handler sets the status to 0,
            // which hides the icon on the next refresh.
            if(msgType == 7)
            {
                if(entity.getVoiceStatus() == 1)
                {
                    holder.comVoiceStatus.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.comVoiceStatus.setVisibility(View.INVISIBLE);
                }
            }

            holder.tvSendTime.setText(entity.getDateHuman());

            // 设置发送失败标识
           setupSendStatusForGetView(entity,holder.tvChatSendFaild);

            // 设置播放状态（小喇叭状态）
            setupPlayStatusForVoiceView(entity, holder.tvContent_playStatus);
            setupDownloadStatusForVoiceView(entity, holder.tvProgressBar);

            // Content binding uses the short-video loader for short-video messages and the
            // sent-picture loader for everything else.
            ChatDataHelper.setChatMessageItemContentValue(context, this, holder, entity.getText(), entity.getMsgType(),
                    (entity.isShortVideoMsg() ? asyncLoaderForShortVideo : asyncLoader));

            // 设置图片和语音消息正在发送的加载gif或文字提示
            if((entity.getMsgType() == 4) || (entity.getMsgType() == 6))
            {
                // For types 4 and 6 the helper also drives the sending hint; it gets an observer
                // bound to this type, which forwards the uploaded file name and fingerprint to
                // sendImageOrVoiceMessageAsyncImpl.
                AbstractChattingListAdapterExt.processImageOrVoiceMessageOfSentForGetView(context, entity,
                        holder.tvSendstatusSencondaryLayout, holder.tvSendstatusSencondaryHintView,
                        createObserverForImageOrVoiceUploadProcessOK(entity.getMsgType()), entity.getMsgType());
            }

            //设置大文件消息发送相关信息
            if(entity.getMsgType() == 12)
            {
                AbstractChattingListAdapterExt.processBigFileMessageOfSentForGetView(entity, holder);
            }

            //设置短视频消息发送相关信息
            if(entity.getMsgType() == 15)
            {
                AbstractChattingListAdapterExt.processShortVideoMessageOfSentForGetView(entity, holder);
            }

            // 设置用户头像
            setupHeadIconForGetView(entity, holder.tvUserHead);

            // 设置礼物消息旋转效果
            if(entity.getMsgType() == 9)
            {
                // For type 9 the rotating effect view's background must be an AnimationDrawable;
                // it is started again on every bind.
                AnimationDrawable giftAnim = (AnimationDrawable) holder.tvGiftRotateEfectView.getBackground();
                giftAnim.start();
            }
        }

        return convertView;
    }


    /**
     * 设置播放状态（小喇叭状态）
     * @param entity
     * @param viewPlayStatus
     */
    protected void setupPlayStatusForVoiceView(ChatMsgEntity entity, ImageView viewPlayStatus)
    {
        // Only voice types 6 and 7 are touched; for other rows viewPlayStatus is not used at all.
        if((entity.getMsgType() == 7) || (entity.getMsgType() == 6))
        {
            // Play state comes from the wrapper. Type 7 uses the left-hand drawables and type 6
            // the right-hand ones: a playing entity gets an animation that is started at once, any
            // other gets the static icon.
            if(voicePlayerWrapper.isEntityVoicePlaying(entity))
            {
                int playAnim_resId = 0;
                if(entity.getMsgType() == 7)
                {
                    playAnim_resId = R.drawable.chatting_voice_playing_anim_l;
                }
                else if(entity.getMsgType() == 6)
                {
                    playAnim_resId = R.drawable.chatting_voice_playing_anim_r;
                }

                if(playAnim_resId != 0)
                {
                    viewPlayStatus.setImageResource(playAnim_resId);

                    AnimationDrawable au = (AnimationDrawable) viewPlayStatus.getDrawable();
                    au.start();
                }
            }
            else
            {
                int normal_resId = 0;
                if(entity.getMsgType() == 7)
                {
                    normal_resId = R.drawable.chatting_voice_normal_l;
                }
                else if(entity.getMsgType() == 6)
                {
                    normal_resId = R.drawable.chatting_voice_normal_r;
                }

                    // normal_resId cannot be 0 here, because the outer check admits only types 6
                    // and 7.
                    viewPlayStatus.setImageResource(normal_resId);
            }
        }
    }

    /**
     * 设置下载显示
     * @param entity
     * @param viewProgressBar
     */
    protected void setupDownloadStatusForVoiceView(ChatMsgEntity entity, ProgressBar viewProgressBar)
    {
        // Only type 7 rows show download progress. Status 1 shows the bar with the entity's
        // current progress; statuses 0, 2 and 3 hide it; any other value leaves the bar as the
        // recycled view last had it.
        if(entity.getMsgType() == 7)
        {
            int progressStatus = entity.getDownloadStatus().getStatus();

            switch (progressStatus)
            {
                case 0:
                case 2:
                case 3:
                    viewProgressBar.setVisibility(View.GONE);
                    break;
                // 正在下载时显示进度
                case 1:
                    viewProgressBar.setVisibility(View.VISIBLE);
                    viewProgressBar.setProgress(entity.getDownloadStatus().getProgress());
                    break;
                default:
                    break;
            }
        }
    }

    /***
     * 图片或语音上传完成后发送对应消息的观察者
     */
    protected Observer createObserverForImageOrVoiceUploadProcessOK(final int msgType)
    {
        // Each call returns a new observer bound to msgType. update expects data to be an Object[]
        // whose element 0 is the uploaded file name and element 1 the fingerprint; any other shape
        // throws a cast or index exception.
        return new Observer()
        {
            @Override
            public void update(Observable observable, Object data)
            {
                Object[] dataFromSrc = (Object[]) data;

                String imageOrVoiceFileName = (String) dataFromSrc[0];
                String fingerPring = (String) dataFromSrc[1];

                sendImageOrVoiceMessageAsyncImpl(msgType, imageOrVoiceFileName, fingerPring);
            }
        };
    }

    /**
     * 配置消息的发送状态，成功或失败
     * @param entity
     * @param viewSendFaild
     */
    protected void setupSendStatusForGetView(ChatMsgEntity entity,ImageView viewSendFaild)
    {

        // Incoming messages skip this entirely. For outgoing ones, a failed status shows the error
        // icon, OK hides the view and clears its drawable, and every other status shows the
        // loading drawable.
        if(entity.isOutgoing())
        {
            int ss = entity.getSendStatus();

            if(ss == ChatMsgEntity.SEND_STATUS_FAILD)
            {
                viewSendFaild.setImageResource(R.drawable.chatting_list_view_item_msg_send_error);
                viewSendFaild.setVisibility(View.VISIBLE);
            }
            else if(ss == ChatMsgEntity.SEND_STATUS_OK)
            {
                viewSendFaild.setImageDrawable(null);
                viewSendFaild.setVisibility(View.GONE);
            }
            else
            {
                viewSendFaild.setImageResource(R.drawable.common_loading_small1);
                viewSendFaild.setVisibility(View.VISIBLE);
            }

            // Starts the current drawable when it is an AnimationDrawable; after the OK branch the
            // drawable is null, so nothing starts.
            if(viewSendFaild.getDrawable() != null && viewSendFaild.getDrawable() instanceof AnimationDrawable)
            {
                AnimationDrawable ad = (AnimationDrawable) viewSendFaild.getDrawable();
                ad.start();
            }
        }
    }

    /**
     * 设置用户头像
     * @param entity
     * @param viewHead
     */
    protected void setupHeadIconForGetView(ChatMsgEntity entity, ImageView viewHead)
    {
        // Outgoing messages get the local avatar and incoming ones the friend avatar; a null
        // bitmap leaves the view's current image, which on a recycled row may belong to the
        // previous message.
        if(entity.isOutgoing())
        {
            Bitmap localAvatarBitmap = getLocalAvatarBitmap();
            if(localAvatarBitmap != null)
            {
                viewHead.setImageBitmap(localAvatarBitmap);
            }
        }
        else
        {
            Bitmap friendAvatarBitmap = getFriendAvatarBitmap();
            if(friendAvatarBitmap != null)
            {
                viewHead.setImageBitmap(friendAvatarBitmap);
            }
        }
    }

    /**
     * Returns null here, so no avatar is set unless a subclass overrides this or
     * getFriendAvatarBitmap.
     */
    protected Bitmap getLocalAvatarBitmap()
    {
        return null;
    }

    protected Bitmap getFriendAvatarBitmap()
    {
        return null;
    }

    /**
     * 最后一行可见时刷新到最后一行
     */
    protected void selectionLastLine()
    {
        // Jumps to the newest row only when the end of the list was already on screen, so a user
        // reading older messages is not pulled down.
        if(this.isLastItemVisible())
        {
            this.showLastItem();
        }
    }

    public void showLastItem()
    {
        // Selects index getCount() minus one; requires theListView to be non-null.
        theListView.setSelection(theListView.getCount() - 1);
    }

    /**
     * Must be called by the owning screen when it is destroyed so the wrapper can stop and release
     * playback.
     */
    public void forParentDestroy()
    {
        // 终止语音播放
        voicePlayerWrapper.release();
    }

    /**
     * 刷新数据，不滚动到最后一行。
     */
    public void notifyDataSetChangedNotSelectLastLine()
    {
        // Calls the superclass refresh directly, bypassing any subclass override of
        // notifyDataSetChanged.
        super.notifyDataSetChanged();
    }

    /**
     * 刷新ListView中的数据
     */
    @Override
    public void notifyDataSetChanged()
    {
        // Also only defers to the superclass here; the voice click handler calls this method, so
        // any subclass override also runs after each voice tap.
        super.notifyDataSetChanged();
    }

    /**
     * 取出ListView中的消息列表数据集
     */
    protected abstract ArrayListObservable<ChatMsgEntity> getChattingDatas();

    /***
     * 重发回调接口方法，由子类实现
     * @param entity
     */
    protected abstract void reSendImpl(ChatMsgEntity entity);

    /**
     * Called by the upload observer once an image or voice file of type msgType has finished
     * uploading, with the file name and fingerprint; per the class comment, the subclass sends the
     * message from here.
     */
    protected abstract void sendImageOrVoiceMessageAsyncImpl(int msgType, String imageOrVoiceFileName,String fingerPring);

    /**
     * 点击发送失败标识时提示重发
     */
    private class SendFailedImageOnClickListener implements View.OnClickListener
    {
        /**
         * Position of the row this listener's view last showed; updated by getView on every bind.
         */
        private int position = 0;

        public void setPosition(int position)
        {
            this.position = position;
        }

        @Override
        public void onClick(View v)
        {
            // A null entity only logs a warning, and an incoming message is ignored. For an
            // outgoing one a confirmation dialog appears; only its positive button calls
            // reSendImpl, and cancel just closes it.
            final ChatMsgEntity entity = getItem(position);
            if(entity != null)
            {
                if(entity.isOutgoing())
                {
                    new AlertDialog.Builder(context)
                            .setTitle(context.getResources().getString(R.string.chat_resend_prompt_title))
                            .setMessage(context.getResources().getString(R.string.chat_resend_prompt_msg))
                            .setPositiveButton(context.getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    reSendImpl(entity);
                                }
                            })
                            .setNegativeButton(context.getResources().getString(R.string.general_cancel), null)
                            .show();
                }
            }
            else
            {
                Log.w(TAG, "entity是null，消息重发不能继续哦。");
            }
        }
    }

    /**
     * 点击头像：对方则查询好友信息，自己则打开个人信息界面
     */
    private class HeadIconOnClickListener implements View.OnClickListener
    {
        private int position = 0;

        public void setPosition(int position)
        {
            this.position = position;
        }

        @Override
        public void onClick(View v)
        {
            ChatMsgEntity entity = getItem(position);
            // Incoming: the getUidForBBSCome value wins when non-empty, otherwise friendUID is
            // queried; with neither nothing happens. Outgoing messages open UserInfoActivity.
            if(!entity.isOutgoing())
            {
                if(!CommonUtils.isStringEmpty(entity.getUidForBBSCome()))
                {
                    new QueryFriendInfo(context).execute(Boolean.valueOf(false), null, entity.getUidForBBSCome());
                }
                else if(friendUID != null)
                {
                    new QueryFriendInfo(context).execute(Boolean.valueOf(false), null, friendUID);
                }
            }
            else
            {
                Intent intent = new Intent(context, UserInfoActivity.class);
                context.startActivity(intent);
            }
        }
    }

    /**
     * 点击消息内容：查看图片、播放语音、查看大文件或播放短视频
     */
    private class ContentOnClickListener implements View.OnClickListener
    {
        private int position = 0;
        /**
         * Copied from the adapter at construction; passed to image download URLs and to playVoice.
         */
        private boolean needDump = true;

        public ContentOnClickListener(boolean needDump)
        {
            this.needDump = needDump;
        }

        public void setPosition(int position)
        {
            this.position = position;
        }

        @Override
        public void onClick(View v)
        {
            // Dispatch by type: 4 and 5 open an image viewer, 15 and 16 a short-video player, 12
            // and 13 a big-file viewer, and 6 and 7 toggle voice playback; any other type does
            // nothing.
            ChatMsgEntity entity = getItem(position);
            if(entity.getMsgType() == 4)
            {
                String imageFileName = entity.getText();
                if(imageFileName != null)
                {
                    // 表情图片存放在应用的files目录下
                    if(imageFileName.contains("emoji"))
                    {
                        context.startActivity(IntentFactory.createImageViewActivityIntent_fromFile(context,
                                context.getFilesDir() + File.separator + imageFileName));
                    }
                    else
                    {
                        // Other images open from the local cache when the file exists there;
                        // otherwise the viewer gets a download URL plus the sent-picture
                        // directory.
                        File theCachedImageFile = new File(SendImageHelper.getSendPicSavedDirHasSlash(context) + imageFileName);
                        if(theCachedImageFile.exists())
                        {
                            context.startActivity(IntentFactory.createImageViewActivityIntent_fromFile(context,
                                    theCachedImageFile.getAbsolutePath()));
                        }
                        else
                        {
                            context.startActivity(IntentFactory.createImageViewActivityIntent_fromUrl(context,
                                    SendImageHelper.getImageDownloadURL(context, imageFileName, needDump),
                                    SendImageHelper.getSendPicSavedDir(context)));
                        }
                    }
                }
            }
            else if(entity.getMsgType() == 5)
            {
                // Type 5 takes the same cache-or-download path as type 4, but without the emoji
                // check.
                String imageFileName = entity.getText();
                if(imageFileName != null)
                {
                    File theCachedImageFile = new File(SendImageHelper.getSendPicSavedDirHasSlash(context) + imageFileName);
                    if(theCachedImageFile.exists())
                    {
                        context.startActivity(IntentFactory.createImageViewActivityIntent_fromFile(context,
                                theCachedImageFile.getAbsolutePath()));
                    }
                    else
                    {
                        context.startActivity(IntentFactory.createImageViewActivityIntent_fromUrl(context,
                                SendImageHelper.getImageDownloadURL(context, imageFileName, needDump),
                                SendImageHelper.getSendPicSavedDir(context)));
                    }
                }
            }
            else if(entity.getMsgType() != 6 && entity.getMsgType() != 7)
            {
                if(entity.getMsgType() != 12 && entity.getMsgType() != 13)
                {
                    if(entity.getMsgType() == 15 || entity.getMsgType() == 16)
                    {
                        // The entity's text object must be a FileMeta here; a null meta means the
                        // tap does nothing.
                        FileMeta fm = (FileMeta) entity.getTextObject();
                        if(fm != null)
                        {
                            try
                            {
                                String fileName = fm.getFileName();
                                String fileMd5 = fm.getFileMd5();
                                long fileLen = fm.getFileLength();
                                String filePath = fm.getFilePath();
                                // Example: a recorded length of 1048576 with a 600000-byte local
                                // file counts as incomplete, so the URL path is taken.
                                // getParentFile returns null for a path with no parent, which
                                // throws and lands in the catch below.
                                File f = new File(filePath);
                                String fileDir = f.getParentFile().getAbsolutePath();
                                // 本地文件完整则直接播放，否则从网络下载播放
                                if(f.exists() && f.length() == fileLen)
                                {
                                    Log.d(TAG, "点击的视频文件：" + fileName + "已经存在，直接播放之！");
                                    context.startActivity(
                                            IntentFactory.createShortVideoPlayerActivityIntent_fromFile(context, filePath));
                                }
                                else
                                {
                                    Log.d(TAG, "点击的视频文件：" + fileName + "不存在或不完整，播放前可能需要下载哦。。。");
                                    Intent i = IntentFactory.createShortVideoPlayerActivityIntent_fromUrl(context,
                                            ReceivedShortVideoHelper.getShortVideoDownloadURL(context, fileName, fileMd5), fileDir);
                                    context.startActivity(i);
                                }
                            }
                            catch (Exception e)
                            {
                                // Any failure in building the path or starting the activity is
                                // only logged, so a bad FileMeta leaves the tap without effect.
                                Log.w(TAG, e);
                            }
                        }
                    }
                }
                else
                {
                    FileMeta fm = (FileMeta) entity.getTextObject();
                    if(fm != null)
                    {
                        try
                        {
                            String fileName = fm.getFileName();
                            String fileMd5 = fm.getFileMd5();
                            long fileLen = fm.getFileLength();
                            String filePath = fm.getFilePath();
                            boolean canDownload;
                            // canDownload is true only for type 13 and false for 12; the viewer
                            // gets the name, parent directory, MD5, length and this flag.
                            if(entity.getMsgType() == 13)
                            {
                                canDownload = true;
                            }
                            else
                            {
                                canDownload = false;
                            }
                            File f = new File(filePath);
                            String fileDir = f.getParentFile().getAbsolutePath();
                            Intent it = com.solnodor.chengxinchat.utils.IntentFactory.createBigFileViewerIntent(context,
                                    fileName, fileDir, fileMd5, fileLen, canDownload);
                            context.startActivity(it);
                        }
                        catch (Exception e)
                        {
                            Log.w(TAG, e);
                        }
                    }
                }
            }
            else
            {
                // 正在播放则停止，否则开始播放
                if(voicePlayerWrapper.isEntityVoicePlaying(entity))
                {
                    // Tapping the entity that is already playing stops it and returns before the
                    // refresh below.
                    voicePlayerWrapper.stopVoice();
                    return;
                }
                if(entity.getMsgType() == 7)
                {
                    // Setting a type 7 status to 0 hides its extra status icon on the next bind.
                    entity.setVoiceStatus(0);
                }
                // The entity is marked as playing before playVoice so the refresh shows the
                // animation; if playback fails the mark is cleared again.
                voicePlayerWrapper.setPlayingStatus(entity, true);
                boolean playSucess = voicePlayerWrapper.playVoice(entity, needDump);
                if(!playSucess)
                {
                    voicePlayerWrapper.clearPlayingStatus(true);
                }
                // Redraws all rows so both the previously playing entity and the new one update
                // their icons.
                notifyDataSetChanged();
            }
        }
    }

}
