/*
 * Shows the listen-book plugin entries and manages their downloads. Entries come from SpeakerDao,
 * with one built-in entry added when none are stored; the first entry goes through autoDownload
 * when the screen opens and again on every connectivity broadcast, and tapping a row calls
 * toggleDownload. Progress is read back from SpeakerDao each time, and a stored percent of 100
 * counts as finished only while the plugin directory holds exactly three files. Each started
 * download refreshes the list adapter on the UI thread through its callback, and the broadcast
 * receiver lives from onCreate to onDestroy.
 */
package com.tallatix.android.view.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.tallatix.android.font.AppPaths;
import com.tallatix.android.common.database.SpeakerDao;
import com.tallatix.android.common.download.DownloadManager;
import com.tallatix.android.common.util.AppUtils;
import com.tallatix.android.common.util.FileUtil;
import com.tallatix.android.model.CallBackInterface;
import com.tallatix.android.model.NetworkInfo;
import com.tallatix.android.model.SpeakerInfo;
import com.tallatix.android.view.BaseActivity;
import com.tallatix.android.view.reader.view.adapter.SpeakerListAdapter;
import com.tallatix.xiangcunread.R;

import java.util.ArrayList;
import java.util.List;

public class PluginActivity extends BaseActivity {

    private ListView speakerListView;
    private List<SpeakerInfo> speakerList;
    /**
     * Last network state read; autoDownload starts a download by itself only when its type is 1.
     */
    private NetworkInfo networkInfo;
    private SpeakerListAdapter speakerAdapter;
    private ImageView mClose;
    private BroadcastReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plugin_activity);
        speakerListView = (ListView) findViewById(R.id.plugin_lv_speaker);
        speakerListView.setDivider(new ColorDrawable(Color.parseColor("#eeeeee")));
        speakerListView.setDividerHeight(1);

        mClose = (ImageView) findViewById(R.id.plugin_speaker_btn_close);

        mClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
            }
        });
        speakerList = new SpeakerDao().queryAll();
        // The built-in entry gives get(0) in initSpeakerList and in the receiver an item to work
        // on when nothing is stored.
        if (speakerList.size() == 0 || speakerList == null) {
            SpeakerInfo info = new SpeakerInfo();
            info.setID("1");
            info.setName("听书插件");
            info.setSize(3322532);
            info.setDownLoadUrl("http://media.reader.example/readPlug.zip");
            speakerList.add(info);
        }
        // Read before initSpeakerList, since autoDownload checks its type.
        networkInfo = AppUtils.getNetworkInfo();
        initSpeakerList();
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Each connectivity change refreshes the network state and retries the first
                // entry, so a download can begin once the type becomes 1.
                networkInfo = AppUtils.getNetworkInfo();
                autoDownload(speakerList.get(0));
            }
        };
        //代码动态注册广播接收器
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in onCreate so it is not leaked with the destroyed
        // activity.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    private void initSpeakerList() {
        // Runs before the adapter exists; the download callbacks check speakerAdapter for null so
        // an early callback does not fail.
        autoDownload(speakerList.get(0));
        speakerAdapter = new SpeakerListAdapter(this, speakerList, "");

        speakerListView.setAdapter(speakerAdapter);
        speakerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SpeakerInfo info = speakerList.get(position);
                toggleDownload(info);
            }
        });

    }

    /**
     * 事件回调
     */
    private void toggleDownload(SpeakerInfo info) {
        // Stays 0 when the lookup throws, e.g. when no record is stored for this ID, so a missing
        // record is handled like a download not yet finished.
        int percent = 0;
        try {
            percent = new SpeakerDao().getSpeaker(info.getID()).getPercent();

        } catch (Exception e) {
        }

        if (100 == percent) {

            // A finished download counts only while the plugin folder holds three files; otherwise
            // progress is reset to 0, saved, and the download started again. With three files the
            // tap does nothing.
            if (FileUtil.getFileCount(AppPaths.getPluginDir()) != 3) {
                info.setDownload(true);
                info.setPercent(0);
                List<SpeakerInfo> backList = new ArrayList<SpeakerInfo>();
                backList.add(info);
                new SpeakerDao().saveSpeakers(backList);
                DownloadManager.getInstance().download(info, new CallBackInterface() {

                    @Override
                    public Object callBack(Object object) {

                        try {
                            // The adapter refresh is posted to the UI thread, where list views
                            // must be updated.
                            PluginActivity.this.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    if (speakerAdapter != null) {
                                        speakerAdapter.refresh();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return null;
                    }
                });
            }
        } else {
            // Tapping an unfinished entry pauses it if it is running, otherwise resumes it.
            if (DownloadManager.getInstance().isDownloading(info.getID())) {
                DownloadManager.getInstance().pauseDownload(info.getID());
            } else {
                try {
                    // Copies the stored progress into the entry before it is saved and handed to
                    // DownloadManager, e.g. a stored 45 stays 45 whatever the list held.
                    info.setPercent(new SpeakerDao().getSpeaker(info.getID()).getPercent());
                } catch (Exception e) {
                }
                info.setDownload(true);
                List<SpeakerInfo> backList = new ArrayList<SpeakerInfo>();
                backList.add(info);
                new SpeakerDao().saveSpeakers(backList);
                DownloadManager.getInstance().download(info, new CallBackInterface() {

                    @Override
                    public Object callBack(Object object) {

                        try {
                            PluginActivity.this.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    if (speakerAdapter != null) {
                                        speakerAdapter.refresh();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return null;
                    }
                });
            }

        }

    }

    private void autoDownload(SpeakerInfo info) {

        int percent = 0;
        try {
            percent = new SpeakerDao().getSpeaker(info.getID()).getPercent();

        } catch (Exception e) {
        }

        // Unlike toggleDownload, an incomplete plugin folder here only resets the entry to not
        // downloading with percent 0; nothing starts until the user taps it.
        if (100 == percent) {
            if (FileUtil.getFileCount(AppPaths.getPluginDir()) != 3) {
                info.setDownload(false);
                info.setPercent(0);
                List<SpeakerInfo> backList = new ArrayList<SpeakerInfo>();
                backList.add(info);
                new SpeakerDao().saveSpeakers(backList);
            }

        } else {
            try {
                info.setPercent(new SpeakerDao().getSpeaker(info.getID()).getPercent());
            } catch (Exception e) {
            }
            // Only with network type 1 does the download start by itself; otherwise the entry is
            // just saved as marked for download.
            if (networkInfo.getType() == 1) {
                info.setDownload(true);
                List<SpeakerInfo> backList = new ArrayList<SpeakerInfo>();
                backList.add(info);
                new SpeakerDao().saveSpeakers(backList);
                DownloadManager.getInstance().download(info, new CallBackInterface() {

                    @Override
                    public Object callBack(Object object) {

                        try {
                            PluginActivity.this.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    if (speakerAdapter != null) {
                                        speakerAdapter.refresh();
                                    }

                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                });
            } else {
                info.setDownload(true);
                List<SpeakerInfo> backList = new ArrayList<SpeakerInfo>();
                backList.add(info);
                new SpeakerDao().saveSpeakers(backList);
            }
        }
    }

}
