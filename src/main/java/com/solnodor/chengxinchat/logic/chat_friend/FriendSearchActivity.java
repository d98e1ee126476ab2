/*
 * Provides live search over the friend roster. The full roster is loaded once when the screen
 * starts, and each edit of the search box rebuilds a filtered list that the adapter shows.
 * onCreate runs initViews before initListeners because the listeners attach to the button and text
 * field that initViews looks up. Rows show the remark or nickname and the avatar; tapping one
 * opens a chat with that friend, and the back button just finishes.
 */
package com.solnodor.chengxinchat.logic.chat_friend;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eva.android.ArrayListObservable;
import com.eva.android.widget.ActivityRoot;
import com.eva.android.widget.AsyncBitmapLoader;
import com.eva.epc.common.util.CommonUtils;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.more.avatar.AvatarHelper;
import com.solnodor.chengxinchat.utils.IntentFactory;

public class FriendSearchActivity extends ActivityRoot{
    private RosterListAdapter rosterListAdapter;
    private Button back =null;
    private EditText editText = null;
    /**
     * The empty list set here is replaced in initViews by the roster from the friends list
     * provider; find only reads it.
     */
    private ArrayListObservable<RosterElementEntity> staticListData = new ArrayListObservable<>();
    /**
     * The adapter holds this same object, so find has to clear and refill it in place; assigning a
     * new list would leave the adapter showing the old one.
     */
    private ArrayListObservable<RosterElementEntity> list = new ArrayListObservable<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initListeners();
    }

    private void initViews() {
        setContentView(R.layout.friend_search);
        back = (Button) this.findViewById(R.id.btn);
        editText = (EditText) this.findViewById(R.id.edittext);
        ListView rosterListView = (ListView) this.findViewById(R.id.roster_list_listView);
        staticListData = MyApplication.getInstance(this).getIMClientManager().getFriendsListProvider()
                .getRosterData(this, false);
        rosterListAdapter = new RosterListAdapter(this,list);
        rosterListView.setAdapter(rosterListAdapter);

    }

    private void initListeners() {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs on every change, deletions included, so the results always match the whole
                // current text.
                find(editable.toString());
            }
        });
    }

    private void find(String keyword){
        // Observers are removed before the list changes; the adapter is refreshed once, by the
        // explicit call at the end.
        list.removeAllObservers();
        list.clear();
        // An empty keyword leaves the result list empty rather than showing the whole roster, so
        // clearing the box empties the view.
        if (!keyword.equals("")){
            for (int i = 0; i<staticListData.getDataList().size();i++){
                // Matching is a case-sensitive substring test on the same name the rows show, so a
                // non-empty remark hides the nickname. For remark "abc" and nickname "xyz",
                // "bc" matches and "xy" does not.
                if (MyApplication.REMARKS.get(staticListData.get(i).getUser_uid())!=null){
                    if (!MyApplication.REMARKS.get(staticListData.get(i).getUser_uid()).equals("")){
                        if (String.valueOf(MyApplication.REMARKS.get(staticListData.get(i).getUser_uid())).contains(keyword)){
                            list.add(staticListData.get(i));
                        }
                    }else if (staticListData.get(i).getNickname().contains(keyword)){
                        list.add(staticListData.get(i));
                    }
                }else if (staticListData.get(i).getNickname().contains(keyword)){
                    list.add(staticListData.get(i));
                }
            }
        }
        // Reached on every path, so an empty or unmatched keyword still clears rows left over from
        // the previous search.
        rosterListAdapter.notifyDataSetChanged();
    }


    /**
     * Adapter over the shared result list; getItemId just returns the row position.
     */
    private class RosterListAdapter extends BaseAdapter {
        private AsyncBitmapLoader asyncLoader = null;
        private ArrayListObservable<RosterElementEntity> rowData = null;
        private Context context;

        public RosterListAdapter(Context context, ArrayListObservable<RosterElementEntity> list){
            this.context = context;
            rowData = list;
            asyncLoader = new AsyncBitmapLoader(AvatarHelper.getUserAvatarSavedDir(FriendSearchActivity.this) + "/");
        }

        @Override
        public int getCount() {
            // The count is read live from rowData, so refilling the list in find changes the row
            // count on the next notify.
            return rowData.getDataList().size();
        }

        @Override
        public Object getItem(int position) {
            return rowData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            boolean needCreateItem;
            if (convertView == null)
                needCreateItem = true;
            else
                needCreateItem = false;

            // convertView==null, inflate it
            if (needCreateItem)	{
                // Inflated with no parent. Each fresh view gets one click listener, stored in its
                // tag, which the view keeps when it is recycled.
                convertView = View.inflate(context,R.layout.friends_list_item_forward, null);
            }

            // get all item view componments
            ViewGroup layoutOfGotochat = (ViewGroup) convertView.findViewById(R.id.roster_list_gotochatFL);
            TextView viewNickname = (TextView)convertView.findViewById(R.id.roster_list_nicknameView);

            ImageView viewAvadar = (ImageView)convertView.findViewById(R.id.roster_list_avatarView);

            // 初始化listeners
            if (needCreateItem){

                ContentOnClickListener playLIstener = new ContentOnClickListener();
                layoutOfGotochat.setOnClickListener(playLIstener);
                layoutOfGotochat.setTag(playLIstener);


            }
            // Uses the same name rule as find: a non-empty remark wins over the nickname, so each
            // row shows the name the keyword was tested against.
            if (MyApplication.REMARKS.get(rowData.get(position).getUser_uid())!=null){
                if (!String.valueOf(MyApplication.REMARKS.get(rowData.get(position).getUser_uid())).equals("")){
                    viewNickname.setText(String.valueOf(MyApplication.REMARKS.get(rowData.get(position).getUser_uid())));
                }
                else
                    viewNickname.setText(rowData.get(position).getNickname());

            } else{
                viewNickname.setText(rowData.get(position).getNickname());
            }

            // 尝试去更新头像
            if(!CommonUtils.isStringEmpty(rowData.get(position).getUserAvatarFileName(), true)) {
                // A bitmap returned at once is set below; otherwise the callback sets it later and
                // refreshes the list. A blank avatar file name gives the default icon.
                Bitmap bitmap = asyncLoader.loadBitmap(viewAvadar
                        , AvatarHelper.getUserAvatarDownloadURL(FriendSearchActivity.this, rowData.get(position).getUser_uid())
                        , rowData.get(position).getUserAvatarFileName()
                        , new AsyncBitmapLoader.ImageCallBack(){
                            @Override
                            public void imageLoad(ImageView imageView, Bitmap bitmap) {
                                imageView.setImageBitmap(bitmap);
                                notifyDataSetChanged();
                            }
                        }, 197, 197);
                if (bitmap != null) {
                    viewAvadar.setImageBitmap(bitmap);
                }
            } else
                viewAvadar.setImageResource(R.drawable.icon);
            // get data
            final ContentOnClickListener playListener = (ContentOnClickListener) layoutOfGotochat.getTag();
            // Rebinding each time keeps a recycled row's listener on the friend that is now
            // displayed.
            playListener.setContentData(rowData.get(position));


            return convertView;
        }
        
        private class ContentOnClickListener implements View.OnClickListener{

            private RosterElementEntity contentData = null;

            public void setContentData(RosterElementEntity contentData) {
                this.contentData = contentData;
            }

            @Override
            public void onClick(View v) {
                if(contentData != null) {
                    // Opens the chat screen for the tapped friend's uid; this screen is not
                    // finished, so it stays underneath.
                    startActivity(IntentFactory.createChatIntent(FriendSearchActivity.this, contentData.getUser_uid()));
                }
            }
        }
    }
}
