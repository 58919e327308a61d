/*
 * Lets the user pick a day and an hour for one IP camera, asks the camera for its recorded video
 * for that hour, and lists the clips in a six-column grid. Clips already in the local camera
 * folder are marked loaded at once. The rest are downloaded together through FileDownloader, and
 * the listener moves each grid item through its status as its task connects and completes.
 * curDownloadStatus is shared by the query path, the download path and updateProgressHint. It
 * blocks a new query while a query or download is running, and returns to INIT or DOWNLOADED when
 * that work ends. Tapping a clip opens the player with the local paths of all listed clips.
 */
package caltevex.velrabex.pocvideo.ipcutil;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chexiaoya.wukong.activation.R;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import caltevex.velrabex.base.BaseActivity;
import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.utils.DateUtil;
import caltevex.velrabex.base.utils.FileUtil;
import caltevex.velrabex.base.utils.ToastUtil;

/**
 * 功    能：专门处理利用IP摄像头来监视储蓄设备
 */

public class MonitorActivity extends BaseActivity implements View.OnClickListener {
    TextView tv_start_time, tv_monitor, tv_back, tv_query, tv_monitor_position_title;
    RadioGroup rg_monitor_position;
    RadioButton rb_left, rb_right;
    RecyclerView rv_video;
    LabelsView labelsView;
    private TimePickerView pvTime;
    /**
     * monitorIpIndex indexes Constants.monitoringIp and is also passed to IPCameraUtil; timeFlag
     * stays -1 until the date view is clicked, which sets it to 1.
     */
    int monitorIpIndex, timeFlag;
    String startTime, endTime, curDate;
    /**
     * Twenty-four hour tags from 00:00 to 23:00, filled in by the instance initializer below and
     * shown as single-choice labels; picking one starts a query for that hour.
     */
    public List<String> labelTags;

    /**
     * Download states shown by tv_monitor; QUERY and DOWNLOADING make beginToQueryVideo refuse new
     * taps, while INIT and DOWNLOADED let them through.
     */
    public static final int INIT = 0, QUERY = 1, DOWNLOADING = 2, DOWNLOADED = 3;
    /**
     * totalCounts is the number of tasks in the current batch and finalCounts how many of them
     * have reported an end; they are equal once the batch is finished.
     */
    private int curDownloadStatus = INIT, totalCounts = 0, finalCounts = 0;
    VideoAdapter videoAdapter;
    /**
     * Backing list of the grid, handed to VideoAdapter at construction and again through
     * setNewData, so changing it and notifying the adapter redraws the grid.
     */
    List<PocVideoEntity> _localHttpUrls = new ArrayList<>();
    /**
     * Subset of _localHttpUrls whose local file was missing when listed; only these are handed to
     * the downloader.
     */
    List<PocVideoEntity> _localHttpUrlsToDownload = new ArrayList<>();
    /**
     * Local file paths in the same order as _localHttpUrls, so a grid position also indexes this
     * list when it is passed to the player.
     */
    ArrayList<String> httpUrls = new ArrayList<>();

    {
        timeFlag = -1;//默认为-1
        startTime = "";
        endTime = "";
        curDate = "";
        // Tags are zero-padded so that curDate + " " + tag gives a time such as "... 08:00" in the
        // form the history query receives as endTime.
        labelTags = new ArrayList<>();
        labelTags.add("00:00");
        labelTags.add("01:00");
        labelTags.add("02:00");
        labelTags.add("03:00");
        labelTags.add("04:00");
        labelTags.add("05:00");
        labelTags.add("06:00");
        labelTags.add("07:00");
        labelTags.add("08:00");
        labelTags.add("09:00");
        labelTags.add("10:00");
        labelTags.add("11:00");
        labelTags.add("12:00");
        labelTags.add("13:00");
        labelTags.add("14:00");
        labelTags.add("15:00");
        labelTags.add("16:00");
        labelTags.add("17:00");
        labelTags.add("18:00");
        labelTags.add("19:00");
        labelTags.add("20:00");
        labelTags.add("21:00");
        labelTags.add("22:00");
        labelTags.add("23:00");
    }

    @Override
    public int initLayout() {
        return R.layout.fragment_monitor_video;
    }

    @Override
    public void initData() {

    }

    /**
     * Reads which camera to show, wires the views, builds the hour labels and the grid, and sets
     * curDate to today through initTimePicker, so a query made before any date is picked uses
     * today.
     */
    @Override
    public void initView(Bundle savedInstanceState) {
        Intent intent = getIntent();
        monitorIpIndex = intent.getIntExtra("monitorIpIndex", 0);

        tv_start_time = findViewById(R.id.tv_start_time);
        labelsView = findViewById(R.id.labels);
        rv_video = findViewById(R.id.rv_video);
        tv_query = findViewById(R.id.tv_query);
        tv_back = findViewById(R.id.tv_back);

        tv_monitor = findViewById(R.id.tv_monitor);
        rg_monitor_position = findViewById(R.id.rg_monitor_position);
        tv_monitor_position_title = findViewById(R.id.tv_monitor_position_title);
        // Indexes 0 and 1 share one screen with a left/right switch. Any higher index is fixed and
        // shown by number, so index 3 is titled with 2.
        if(monitorIpIndex<2){
            rg_monitor_position.setOnCheckedChangeListener((group, checkedId) -> {
                // Switching the radio button only changes which camera the next query uses; the
                // list already on screen is kept.
                monitorIpIndex = group.getCheckedRadioButtonId() == R.id.rb_left ? 0 : 1;
            });
            rg_monitor_position.setVisibility(View.VISIBLE);
        }else{
            rg_monitor_position.setVisibility(View.GONE);
            tv_monitor_position_title.setText(String.format(getString(R.string.monitor_position01), (monitorIpIndex - 1)));
        }
        tv_back.setOnClickListener(this);
        tv_start_time.setOnClickListener(this);
        tv_query.setOnClickListener(this);
        labelsView.setLabels(labelTags);
        labelsView.setSelectType(LabelsView.SelectType.SINGLE);
        // The adapter gets the same list instance that the query and download code fills, not a
        // copy.
        videoAdapter = new VideoAdapter(R.layout.item_video, _localHttpUrls);
        rv_video.setLayoutManager(new GridLayoutManager(this, 6));
        // The position is the grid position, which is valid in httpUrls because both lists are
        // filled in the same loop.
        rv_video.addOnItemTouchListener(new OnItemChildClickListener() {

            @Override
            public void onSimpleItemChildClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
                PlayerFragment.showDialog(MonitorActivity.this, httpUrls, position, null);
            }
        });

        // Only selection fires a query; deselecting a label does nothing.
        labelsView.setOnLabelSelectChangeListener((label, data, isSelect, position) -> {
            if (isSelect) {
                beginToQueryVideo((String) data);
            }
        });
        rv_video.setAdapter(videoAdapter);
        // Must run after tv_start_time is bound, because it writes today's date into that view.
        initTimePicker();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Records the new status before touching the views, so the busy check in beginToQueryVideo
     * sees it right away; DOWNLOADED reuses the INIT look and differs only in the hint text.
     */
    private void updateProgressHint(int status, String hint) {
        curDownloadStatus = status;
        Drawable drawable = null;
        switch (status) {
            case INIT:
                drawable = getResources().getDrawable(R.mipmap.monitor);
                tv_monitor.setTextColor(getResources().getColor(android.R.color.black));
                break;
            case QUERY:
                drawable = getResources().getDrawable(R.mipmap.query);
                tv_monitor.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
                break;
            case DOWNLOADING:
                drawable = getResources().getDrawable(R.mipmap.download);
                tv_monitor.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                break;
            case DOWNLOADED:
                drawable = getResources().getDrawable(R.mipmap.monitor);
                tv_monitor.setTextColor(getResources().getColor(android.R.color.black));
                break;
        }
        // setCompoundDrawables draws nothing without bounds, so the drawable is sized to its own
        // minimum size first.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tv_monitor.setCompoundDrawables(null, drawable, null, null);
        tv_monitor.setText(hint);
    }


    /**
     * Only the back and date views act here; clicks from any other view that uses this listener
     * fall through without effect.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_back) {
            finish();
        }

        if (v.getId() == R.id.tv_start_time) {
            timeFlag = 1;
            pvTime.show();
        }
    }


    /**
     * 查询视频，没有视频时提示用户
     */

    private void beginToQueryVideo(String startTime) {
        //如果当前为 下载中或者 查询中不响应用户操作
        if (curDownloadStatus == DOWNLOADING || curDownloadStatus == QUERY) {
            // Rejected taps leave the current list, status and downloads untouched.
            ToastUtil.showErrorMsg(getString(R.string.wait_to_operate), Gravity.TOP);
            return;
        }

        // Status is set to QUERY before the camera is asked, so repeated label taps during the
        // request are rejected.
        updateProgressHint(QUERY, getString(R.string.video_checking));
        // The hour tag is appended to the chosen day, e.g. curDate followed by " 14:00"; this
        // value is the one sent to the camera.
        this.endTime = curDate + " " + startTime;
        // Lists are cleared together so _localHttpUrls, _localHttpUrlsToDownload and httpUrls keep matching
        // indexes.
        if (_localHttpUrls.size() > 0) {
            _localHttpUrls.clear();
            _localHttpUrlsToDownload.clear();
            httpUrls.clear();
            videoAdapter.notifyDataSetChanged();
        }

        if (Constants.CONFIG_POC_VIDEO) {
            if (IPCameraUtil.getCameraConnectState(monitorIpIndex)) {
                // Only runs when POC video is enabled and the selected camera reports connected;
                // otherwise nothing is queried and the status is reset to INIT below, so later
                // label taps are not rejected by the busy check above.
                IPCameraUtil.getHistoryVideoPaths2(Constants.monitoringIp[monitorIpIndex], monitorIpIndex, 1, endTime, new IPCameraUtil.OnGetHistoryVideoPathsListener2() {
                    @Override
                    public void onSuccess(ArrayList<String> httpUrlList) {
                        // An empty answer resets to INIT so the user can try another hour; the
                        // list was already cleared above.
                        if (httpUrlList.size() == 0) {
                            ToastUtil.showSuccessMsg(getString(R.string.without_video), Gravity.TOP);
                            //重置为INIT
                            updateProgressHint(INIT, getString(R.string.welcome));
                            return;
                        }

                        for (String httpUrl : httpUrlList) {
                            // Each URL is split on "/"; piece 7, counting from the scheme piece,
                            // is read as the date folder and piece 8 as the file name, so URLs
                            // with fewer pieces would not fit this parsing.
                            String[] splitHttpUrl = httpUrl.split("/");
                            PocVideoEntity pocVideoEntity = new PocVideoEntity();
                            // Camera position is stored as 0 for every clip, whichever camera was
                            // queried.
                            pocVideoEntity.setCamera_position(0);
                            pocVideoEntity.setRaw_url(httpUrl);
                            // The local path joins the camera folder and the file name, the same
                            // folder the download queue writes into.
                            String local_url = Constants.POC_CAMERA_DIR + File.separator + splitHttpUrl[8];
                            pocVideoEntity.setLocal_url(local_url);
                            httpUrls.add(local_url);

                            String date = splitHttpUrl[7];
                            // The first four characters of the file name are read as HHmm, so a
                            // name starting with "0930" shows as 09:30.
                            String time = splitHttpUrl[8].substring(0, 4);
                            // The date folder is cut as four year digits, two month digits and the
                            // remaining day digits, followed by "&" and the clip's time.
                            pocVideoEntity.setTime_flag(date.substring(0, 4) + "年" + date.substring(4, 6) + "月" + date.substring(6) + "日 &" + time.substring(0, 2) + ":" + time.substring(2));
                            File checkFile = new File(local_url);
                            // A file already on disk is marked loaded and not downloaded again;
                            // others keep the entity's default status, which the listener moves to
                            // LOADING on connect.
                            if (checkFile.exists()) {
                                pocVideoEntity.setStatus(VideoAdapter.LOADED);
                            } else {
                                _localHttpUrlsToDownload.add(pocVideoEntity);
                            }
                            _localHttpUrls.add(pocVideoEntity);
                        }

                        // When downloads start, the status stays DOWNLOADING until the listener
                        // has counted every task; otherwise the query is done and the status goes
                        // back to INIT.
                        if (_localHttpUrlsToDownload.size() > 0) {
                            downloadVideoFile(_localHttpUrlsToDownload);
                        } else {
                            //重置为INIT
                            updateProgressHint(INIT, getString(R.string.welcome));
                        }
                        // Runs after the download queue is started, so the grid shows the full
                        // list, including clips still waiting for their file.
                        videoAdapter.setNewData(_localHttpUrls);
                    }

                    @Override
                    public void onFailure(String exception) {
                        // The failure path posts its UI work to the main thread before updating
                        // the toast and the status view.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showSuccessMsg(getString(R.string.check_other_time), Gravity.TOP);
                                //重置为INIT
                                updateProgressHint(INIT, getString(R.string.welcome));
                            }
                        });
                    }
                });
            } else {
                updateProgressHint(INIT, getString(R.string.welcome));
            }
        } else {
            updateProgressHint(INIT, getString(R.string.welcome));
        }
    }


    /**
     * Deletes each direct entry of parentPath and returns quietly when the path is missing or not
     * a folder; File.delete fails on non-empty subfolders, so their contents stay.
     */
    private void deleteMonitor(String parentPath) {
        File file = new File(parentPath);

        if (!file.exists()) {
            Log.w("debug", String.format("check file files not exists %s", file.getAbsolutePath()));
            return;
        }

        if (!file.isDirectory()) {
            Log.w("debug", String.format("check file files not directory %s", file.getAbsolutePath()));
            return;
        }

        // listFiles returns null on an I/O error, which ends the method without deleting anything.
        File[] files = file.listFiles();
        if (files == null) {
            return;
        }

        for (File f : files) {
            f.delete();
        }
    }

    /**
     * 开始请求下载视频文件
     */


    private void downloadVideoFile(List<PocVideoEntity> videos) {
        // Resetting the counter here keeps a previous batch's count from ending the new batch
        // early.
        finalCounts = 0;
        FileDownloadListener queueTarget = createListener();
        List<BaseDownloadTask> tasks = new ArrayList<>();
        int i = 0;
        for (PocVideoEntity entity : videos) {
            BaseDownloadTask task = FileDownloader.getImpl().create(entity.raw_url);
            // Tags run 1..n in list order; the listener logs them when a task pauses, fails or
            // warns.
            tasks.add(task.setTag(++i));
        }

        // Set before the queue starts, so the first "0 / n" hint and the later count checks use
        // the batch size.
        totalCounts = videos.size();
        updateProgressHint(DOWNLOADING, String.format(getString(R.string.download_progress), finalCounts, totalCounts));
        // The folder is created before the queue runs, so downloads and the exists checks use the
        // same path.
        FileUtil.createDir(Constants.POC_CAMERA_DIR);
        FileDownloadQueueSet queueSet = new FileDownloadQueueSet(queueTarget);
        // Progress callbacks are turned off, so progress does not drive the hint; only task ends
        // update the count.
        queueSet.disableCallbackProgressTimes();
        // One automatic retry per task before it ends in error, which is still counted toward the
        // total.
        queueSet.setAutoRetryTimes(1);
        queueSet.setDirectory(Constants.POC_CAMERA_DIR);
        // Tasks run in parallel, so completed, paused, error and warn calls can arrive in any
        // order.
        queueSet.downloadTogether(tasks);
        queueSet.start();
    }

    /**
     * The picker shows only month and day wheels; the chosen Date still carries a year, and
     * displaySelectTime formats it as yyyy-MM-dd.
     */
    private void initTimePicker() {
        pvTime = new TimePickerBuilder(this, (date, v) -> {//选中事件回调
            displaySelectTime(date);
        })
                .setType(new boolean[]{false, true, true, false, false, false})
                .isDialog(true)
                .setItemVisibleCount(5)
                .setContentTextSize(32)
                .setLineSpacingMultiplier(3.0f)
                .setBgColor(getResources().getColor(android.R.color.black))
                .setTextColorCenter(getResources().getColor(android.R.color.holo_green_dark))
                .setTextColorOut(getResources().getColor(android.R.color.white))
                .setOutSideCancelable(false)
                .isAlphaGradient(true)
                .build();

        // The dialog is made non-cancellable by outside taps, and its container is stretched to
        // full screen and centered.
        Dialog mDialog = pvTime.getDialog();
        mDialog.setCanceledOnTouchOutside(false);
        if (mDialog != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER);
            pvTime.getDialogContainerLayout().setLayoutParams(params);
        }

        //日期默认为今天
        curDate = DateUtil.getTimeByFormat("yyyy-MM-dd");
        tv_start_time.setText(curDate);
    }

    /**
     * Changing the date only updates curDate and its label; the next hour label tap queries the
     * new day.
     */
    private void displaySelectTime(Date date) {
        curDate = DateUtil.getTimeByFormat("yyyy-MM-dd", date);
        tv_start_time.setText(curDate);
    }

    /**
     * Callbacks find grid items by comparing raw_url with the task URL, so every listed entry with
     * that URL is updated.
     */
    private FileDownloadListener createListener() {
        return new FileDownloadListener() {

            @Override
            protected boolean isInvalid() {
                // While the activity is finishing, the library skips these callbacks, so no views
                // or lists are touched.
                return isFinishing(); // Activity 正在结束时不再回调
            }

            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                Log.i("FileDownloadListener", String.format("[pending] id[%d] %d/%d", task.getId(), soFarBytes, totalBytes));
            }

            @Override
            protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                super.connected(task, etag, isContinue, soFarBytes, totalBytes);
                Log.i("FileDownloadListener", String.format("[connected] id[%d] %s %B %d/%d", task.getId(), etag, isContinue, soFarBytes, totalBytes));

                // Only entries still waiting are moved to LOADING, so an item already marked
                // loaded is not changed back.
                for (int i = 0; i < _localHttpUrls.size(); i++) {
                    if (_localHttpUrls.get(i).getRaw_url().equals(task.getUrl())) {
                        if (_localHttpUrls.get(i).getStatus() == VideoAdapter.WAIT_LOAD) {
                            _localHttpUrls.get(i).setStatus(VideoAdapter.LOADING);
                            videoAdapter.notifyItemChanged(i);
                        }
                    }
                }
            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                Log.i("FileDownloadListener", String.format("[progress] id[%d] %d/%d", task.getId(), soFarBytes, totalBytes));
            }

            @Override
            protected void blockComplete(BaseDownloadTask task) {
                Log.i("FileDownloadListener", String.format("[blockComplete] id[%d]", task.getId()));
            }

            @Override
            protected void retry(BaseDownloadTask task, Throwable ex, int retryingTimes, int soFarBytes) {
                super.retry(task, ex, retryingTimes, soFarBytes);
                Log.i("FileDownloadListener", String.format("[retry] id[%d] %s %d %d", task.getId(), ex, retryingTimes, soFarBytes));
            }

            @Override
            protected void completed(BaseDownloadTask task) {
                // finalCounts counts finished tasks of any outcome; paused, error and warn also
                // increment it and compare it with totalCounts, so the status leaves DOWNLOADING
                // whichever way the last task ends.
                finalCounts++;
                Log.i("FileDownloadListener", "进度：" + finalCounts + " / " + totalCounts + "  " + task.getFilename());

                // The last task to finish switches the status to DOWNLOADED, which allows new
                // queries; earlier ones only refresh the count text.
                if (finalCounts == totalCounts) {
                    updateProgressHint(DOWNLOADED, "已下载");
                } else {
                    tv_monitor.setText(String.format(getString(R.string.download_progress), finalCounts, totalCounts));
                }

                // An item moves to LOADED only if connected had moved it to LOADING first.
                for (int i = 0; i < _localHttpUrls.size(); i++) {
                    if (_localHttpUrls.get(i).getRaw_url().equals(task.getUrl())) {
                        if (_localHttpUrls.get(i).getStatus() == VideoAdapter.LOADING) {
                            _localHttpUrls.get(i).setStatus(VideoAdapter.LOADED);
                            videoAdapter.notifyItemChanged(i);
                        }
                    }
                }
            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                Log.i("FileDownloadListener", String.format("[paused] id[%d] %d/%d", task.getId(), soFarBytes, totalBytes));
                // A paused task counts as finished for the batch and stays in LOADING in the grid.
                finalCounts++;
                if (finalCounts == totalCounts) updateProgressHint(DOWNLOADED, "已下载");
                Log.i("FileDownloadListener", String.format("############################## %d", (Integer) task.getTag()));
            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                Log.i("FileDownloadListener", String.format("[error] id[%d] %s %s", task.getId(), e, FileDownloadUtils.getStack(e.getStackTrace(), false)));
                finalCounts++;
                if (finalCounts == totalCounts) updateProgressHint(DOWNLOADED, "已下载");
                Log.i("FileDownloadListener", String.format("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! %d", (Integer) task.getTag()));
            }

            @Override
            protected void warn(BaseDownloadTask task) {
                Log.i("FileDownloadListener", String.format("[warn] id[%d]", task.getId()));
                finalCounts++;
                if (finalCounts == totalCounts) updateProgressHint(DOWNLOADED, "已下载");
                Log.i("FileDownloadListener", String.format("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^ %d", (Integer) task.getTag()));
            }
        };
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the downloader's stored task data each time the activity stops.
        FileDownloader.getImpl().clearAllTaskData();
    }
}
