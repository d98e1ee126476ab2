/*
 * Records and plays back a trip audio clip. Tapping the image requests microphone permission, and
 * once the callback runs it toggles status between 0 (idle) and 1 (recording) through
 * Devices.mediaRecorder; the start call returns the file name shown on the play button. The play
 * button looks that name up in the Recorder folder under external storage and passes the path to
 * playRecorder, which prepares a MediaPlayer and releases it when playback completes.
 */
package com.solnodor.chengxinchat.logic.more;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.eva.android.widget.ActivityRoot;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.apputils.Devices;
import com.solnodor.chengxinchat.permission.PermissionManager;

import java.io.File;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

public class RecorderActivity extends ActivityRoot {

    private ImageView img;
    private TextView text;
    public Button play;

    /**
     * status is 0 when idle and 1 while recording; fileName stays empty until the first recording
     * starts, so play shows a not-found toast before then.
     */
    private int status=0;
    private String fileName="";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        initViews();
        initListeners();
    }

    private void initViews() {
        this.customeTitleBarResId = R.id.main_more_titleBar;
        this.setContentView(R.layout.more_recorder);
        this.setTitle("行程录音");

        this.text=(TextView) this.findViewById(R.id.status);
        this.img=(ImageView) this.findViewById(R.id.img);
        this.play=(Button)this.findViewById(R.id.play);

    }

    private void initListeners() {

        img.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The toggle runs inside the permission callback, so it happens only when
                // PermissionManager calls update.
                PermissionManager.requestPermission_RECORD_AUDIO(RecorderActivity.this, new Observer() {
                    @Override
                    public void update(Observable o, Object arg) {
                        if(status==1){
                            Devices.mediaRecorder("stop");
                            img.setImageResource(R.drawable.pause);
                            text.setText("未开始");
                            status=0;
                        }
                        else if(status==0)
                        {
                            fileName=Devices.mediaRecorder("start");
                            img.setImageResource(R.drawable.play);
                            // The play button's label also serves as the display of the current
                            // file name.
                            play.setText(fileName);
                            text.setText("录音中");
                            status=1;
                        }
                    }
                }, null);
            }
        });
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The path is the external storage root plus "/Recorder/" plus the name; for
                // example, root /sdcard and name rec1 give /sdcard/Recorder/rec1.
                if(!"".equals(fileName) && fileIsExists(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Recorder/"+fileName)){
                    playRecorder(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Recorder/"+fileName);
                }else{
                    Toast.makeText(getApplicationContext(), "未找到录音文件！", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    public void playRecorder(String filepath) {
        // A new MediaPlayer is made on each call; on IOException it is released at once and a
        // failure toast is shown.
        final MediaPlayer mediaPlayer = new MediaPlayer();

        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(filepath);
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            mediaPlayer.release();
            Toast.makeText(getApplicationContext(), "播放失败！", Toast.LENGTH_SHORT).show();
            return;
        }
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer.start();
                play.setText("播放中");
            }
        });
        // On completion the player is stopped and released, and the button goes back to showing
        // the file name.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                mediaPlayer.stop();
                mediaPlayer.release();
                play.setText(fileName);
            }
        });
    }

    /**
     * Returns false both when the file is missing and when creating the File or checking it
     * throws, and true otherwise.
     */
    public boolean fileIsExists(String strFile)
    {
        try
        {
            File f=new File(strFile);
            if(!f.exists())
            {
                return false;
            }
        }
        catch (Exception e)
        {
            return false;
        }
        return true;
    }
}
