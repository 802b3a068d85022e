/*
 * Uploads a queue of files to a server in 1 MB blocks, resumes from the offset the server reports,
 * and tells the user once a finished upload has been registered. Tasks arrive through
 * onStartCommand into the shared map tasks, keyed by worksn; saveTasks mirrors the map into shared
 * preferences after each change. A single manager thread takes one eligible task per round, or a
 * pushed priority task first, and runs its MyRunnable synchronously on that same thread. When the
 * network is not Wi-Fi or is gone, the worker posts to DialogHandler and blocks on the manager
 * thread's suspend/resume monitor until a dialog button sets UserAnswered. Results go back to the
 * main thread through myHandler, which shows either an in-app dialog or a system notification.
 */
package com.mirarex.pbandroid.uploader;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirarex.pbandroid.MyApplication;
import com.mirarex.pbandroid.R;
import com.mirarex.pbandroid.SubmitSuccessActivity;
import com.mirarex.pbandroid.helper.UserHelper;
import com.mirarex.pbandroid.util.ConfigProperties;
import com.mirarex.pbandroid.util.FileUtil;
import com.mirarex.pbandroid.util.NetStatus;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadService extends Service {
    public static final String PREFS_NAME = "UploadTasksFile";
    public static final String TAG = "UploadService";
    /**
     * Keyed by worksn. It is created in onCreate as a ConcurrentHashMap because the manager thread
     * iterates it while main-thread callbacks add, remove and mutate entries; its iterators do not
     * throw ConcurrentModificationException.
     */
    private Map<String, UploadTask> tasks;
    /**
     * Byte length of the current task's original file. MyRunnable resets it to null, and
     * getBlockUploadFile fills it on the first block. It is the denominator of the progress
     * percentage, so it must be set before any block is posted.
     */
    private Long totalSize;
    private int dialogWidth = 600;
    /**
     * When true, the worker asks before uploading over a non-Wi-Fi network. Choosing continue in
     * the Wi-Fi dialog sets it to false, so later blocks go out over mobile data without asking
     * again. Every start intent overwrites it.
     */
    private boolean WifiUpload = true;
    // Number of 1 KB reads that make up one upload block
    private final int UPLOAD_BLOCK_SIZE = 1024;
    public static final int MAX_PROGRESS = 100;
    /**
     * Shared stop request between the main thread and the manager thread. It is set by the later
     * buttons, by PushUploadFirstTask, and when no network is available and the pay-success screen
     * is inactive. The worker checks it before each block post.
     */
    private boolean StopUpload = false;
    /**
     * Handshake flag. The worker clears it before posting a dialog and keeps suspending until a
     * dialog button sets it and resumes the manager thread.
     */
    private boolean UserAnswered = false;
    private UploadTask CurrentUploadTask = null;

    private UploadManageThread uploadManageThread;

    public UploadService() {
    }

    /**
     * Reads the "active" flag from the PAYSUCCESSACTIVITYINFO preferences. It defaults to false
     * when the flag was never written.
     */
    public boolean isPaySuccessActivityActive() {
        SharedPreferences settings = getSharedPreferences("PAYSUCCESSACTIVITYINFO",
                MODE_PRIVATE);
        return settings.getBoolean("active", false);
    }

    /**
     * Returns 0 for an unknown worksn, including one already removed by submitSuccess or
     * isAppOnForeground.
     */
    public int getProgress(String worksn) {
        if (tasks.containsKey(worksn)) {
            return tasks.get(worksn).getProgress();
        } else {
            return 0;
        }
    }

    /**
     * True once the worker has finished or given up on the task, whatever the outcome. False for
     * an unknown worksn.
     */
    public boolean goToResultActivity(String worksn) {
        if (tasks.containsKey(worksn)) {
            return tasks.get(worksn).isTaskFinishedOrAborted();
        } else {
            return false;
        }
    }

    /**
     * Returns whether the server accepted the work registration. Only on true is the task dropped
     * from memory, and saveTasks then rewrites the preferences without it. An unknown worksn gives
     * false.
     */
    public boolean submitSuccess(String worksn) {
        if (tasks.get(worksn) == null) {
            return false;
        }
        boolean notifyServerSuccess = tasks.get(worksn).isNotifyServerSuccess();
        if (notifyServerSuccess) {
            tasks.remove(worksn);
            saveTasks();
        }
        return notifyServerSuccess;
    }

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the service, which for a service is the main thread. It receives each task that MyRunnable
     * has ended, whether it succeeded, failed or was aborted.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            UploadTask mTask = (UploadTask) message.getData()
                    .getSerializable("task");

            // Marks the task so the manager loop skips it and goToResultActivity reports true.
            mTask.setTaskFinishedOrAborted(true);
            // A worksn removed while the upload ran, by submitSuccess or isAppOnForeground, is put
            // back so its result can still be queried. An existing entry is kept as is.
            if (!tasks.containsKey(mTask.getWorksn())) {
                tasks.put(mTask.getWorksn(), mTask);
            }
            // A popup appears only when the server registration succeeded and the pay-success
            // screen flag is off. Otherwise the result is only stored.
            if (!isPaySuccessActivityActive() && mTask.isNotifyServerSuccess()) {
                if (isAppOnForeground(mTask.getWorksn())) {
                    showDialog(mTask.getOrderId());
                } else {
                    showNotification(mTask);
                }
            }
            // Tasks whose registration succeeded are not written, so they do not survive a restart
            // even though they stay in memory.
            saveTasks();
        }

    };

    /**
     * Scans the running processes for one named like this app's package and returns true only if
     * its importance is foreground. If no such process is listed, the task for worksn is removed
     * from the map as a side effect. Returns false when the ActivityManager or the process list is
     * null.
     */
    public boolean isAppOnForeground(String worksn) {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses != null) {
                boolean isRun = false;
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                    if (appProcess.processName.equals("com.mirarex.pbandroid")) {
                        isRun = true;
                        // Check whether the process runs in the foreground
                        if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            return true;
                        }
                    }
                }
                if (!isRun) {
                    tasks.remove(worksn);
                    Log.d("UploadService", "remove:" + worksn);
                }
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        // The map must exist before the manager thread starts, because its loop reads tasks at
        // once.
        tasks = new ConcurrentHashMap<String, UploadTask>();
        super.onCreate();

        // One manager thread per service instance, started once. It parks itself whenever a round
        // uploads nothing.
        uploadManageThread = new UploadManageThread();
        uploadManageThread.start();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand() executed");
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            // 是否wifi
            WifiUpload = intent.getBooleanExtra("UploadWithWifi", true);
            if (bundle != null && bundle.getSerializable("UploadTask") != null) {
                UploadTask mTask = (UploadTask) bundle.getSerializable("UploadTask");
                // Defaults to 0 when the bundle has no DialogWidth entry.
                dialogWidth = bundle.getInt("DialogWidth");
                // For a known worksn, only uploadNextTime is copied from the incoming task and the
                // stored object is reused, so its uploadedSize and progress carry over. Setting
                // resume makes MyRunnable ask the server for the real offset, and clearing the
                // finished flag lets the manager pick it up again.
                if (tasks.containsKey(mTask.getWorksn()))// 如果存在，继续上传
                {
                    tasks.get(mTask.getWorksn()).setUploadNextTime(mTask.isUploadNextTime());
                    mTask = tasks.get(mTask.getWorksn());
                    mTask.setResume(true);
                    mTask.setTaskFinishedOrAborted(false); // RETRY
                } else {
                    tasks.put(mTask.getWorksn(), mTask);
                }
                saveTasks();

                // isSuspend is set at the start of every manager round and cleared only after a
                // task ran, so here it means the manager has parked or is about to. A resume that
                // arrives before the wait leaves isResumed set, and the next suspend returns at
                // once, so the wake-up is not lost.
                if (uploadManageThread.isSuspend) {
                    try {
                        uploadManageThread.ResumeManageThread();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A priority request clears the deferral so the task is eligible, then pushes it
                // and raises StopUpload. The running worker returns before its next block, and the
                // manager pops this task in its next round.
                if (intent.getBooleanExtra("UploadFirst", false)) {
                    mTask.setUploadNextTime(false);
                    uploadManageThread.PushUploadFirstTask(mTask);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG,
                "onDestroy() executed---------------------------------------------------------------------------------");
        // Saves before the process ends, because the map exists only in memory.
        saveTasks();
        super.onDestroy();
        // Ends the whole process, which also stops the manager thread that otherwise loops while
        // isRun is true.
        System.exit(0);
    }

    /**
     * Clears the preferences file and rewrites every task whose registration has not succeeded.
     * Each key gets an index suffix; the index grows only for tasks actually written, so indices
     * run 0 to TasksCount-1 without gaps. Progress, uploadNextTime, lastBlock and the finished
     * flag are not stored. With an empty map the file is left cleared, with no TasksCount key.
     * commit writes synchronously on the calling thread, which is often the manager thread.
     */
    private void saveTasks() {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        if (!tasks.isEmpty()) {
            int i = 0;
            Iterator<UploadTask> iter = tasks.values().iterator();
            while (iter.hasNext()) {
                UploadTask task = iter.next();
                if (!task.isNotifyServerSuccess()) {
                    Log.d(TAG, "savetasks:" + task.getOrderId());
                    editor.putInt("OrderDeliveryCycle" + String.valueOf(i), task.getOrderDeliveryCycle());
                    editor.putString("FilePath" + String.valueOf(i), task.getFilePath());
                    editor.putString("OrderId" + String.valueOf(i), task.getOrderId());
                    editor.putString("Worksn" + String.valueOf(i), task.getWorksn());
                    editor.putString("FileUrl" + String.valueOf(i), task.getFileUrl());
                    editor.putBoolean("IsUploadSuccess" + String.valueOf(i), task.isUploadSuccess());
                    editor.putBoolean("IsResume" + String.valueOf(i), task.isResume());
                    editor.putString("FileCrc" + String.valueOf(i), task.getFileCrc());
                    editor.putLong("UploadedSize" + String.valueOf(i), task.getUploadedSize());
                    i++;
                }
            }
            editor.putInt("TasksCount", i);
            editor.commit();
        } else {
            Log.d(TAG, "savetasks0");
            editor.commit();
        }
    }

    /**
     * Lets clients bound in the same process reach the service and call getProgress,
     * goToResultActivity and submitSuccess.
     */
    public class MsgBinder extends Binder {
        public UploadService getService() {
            return UploadService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind() executed");
        return new MsgBinder();
    }

    /**
     * Uses the application's current activity as the dialog context, so it is called only after
     * isAppOnForeground returned true. The dialog shows only an OK button, and its message is the
     * success text followed by the order id.
     */
    private void showDialog(String OrderId) {
        final Dialog dialog = new Dialog(MyApplication.getInstance().currentActivity(), R.style.JHDialog);
        dialog.setContentView(R.layout.dialog_general);

        Button buttonOK = (Button) dialog.findViewById(R.id.dialog_button_ok);
        Button buttonCancel = (Button) dialog.findViewById(R.id.dialog_button_cancel);
        TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        TextView dialogMessage = (TextView) dialog.findViewById(R.id.dialog_message);

        buttonOK.setBackgroundResource(R.drawable.grey_style);
        buttonCancel.setBackgroundResource(R.drawable.grey_style);

        buttonOK.setText(R.string.T_Ok);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // With the cancel button hidden, the OK button wraps its content and sits without margins.
        lp.setMargins(0, 0, 0, 0);

        buttonOK.setLayoutParams(lp);

        buttonCancel.setVisibility(View.GONE);

        dialogTitle.setText(R.string.T_Upload_Success);
        dialogMessage.setText(getResources().getString(R.string.T_Upload_Success_With_OrderID)
                + OrderId
        );
        dialog.setCanceledOnTouchOutside(false);

        buttonOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Builds a notification whose tap opens SubmitSuccessActivity with OrderCode and
     * OrderDeliveryCycle. OrderDeliveryCycle is passed as a string although the task holds an int.
     */
    private void showNotification(UploadTask task) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        int icon = R.drawable.icon;
        CharSequence tickerText = getResources().getString(R.string.T_Upload_Success_With_OrderID)
                + task.getOrderId();
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, tickerText, when);
        notification.defaults = Notification.DEFAULT_ALL;

        Intent backIntent = new Intent(Intent.ACTION_MAIN);
        backIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        backIntent.setClass(getApplicationContext(), SubmitSuccessActivity.class);

        backIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        Bundle mbundle = new Bundle();
        mbundle.putString("OrderCode", task.getOrderId());
        mbundle.putString("OrderDeliveryCycle", String.valueOf(task.getOrderDeliveryCycle()));
        backIntent.putExtras(mbundle);
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, backIntent, PendingIntent.FLAG_IMMUTABLE);

        notification = new Notification.Builder(getApplicationContext()).setSmallIcon(icon).setTicker(tickerText).setWhen(when)
                .setDefaults(Notification.DEFAULT_ALL).setContentTitle(getResources().getString(R.string.T_Upload_Success))
                .setContentText(getResources().getString(R.string.T_Upload_Success_With_OrderID) + task.getOrderId())
                .setContentIntent(contentIntent).build();

        if (notification != null) {
            Log.e("notifacation", "notifacation is ok");
            // Every upload uses the same notification id, so a newer success notification replaces
            // the previous one instead of stacking.
            mNotificationManager.notify(1000, notification);
        }

    }

    /**
     * The dialog cannot be cancelled, so the user must press a button. Both buttons set
     * UserAnswered and resume the manager thread, which releases the worker waiting in
     * MyRunnable.run. Try again leaves StopUpload false, so the worker goes back to its loop and
     * retries the block.
     */
    private void ShowNoNetPauseDialog() {
        final Dialog dialog = new Dialog(MyApplication.getInstance().currentActivity(), R.style.JHDialog);

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_general);

        Button buttonOK = (Button) dialog.findViewById(R.id.dialog_button_ok);
        Button buttonCancel = (Button) dialog.findViewById(R.id.dialog_button_cancel);
        TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        TextView dialogMessage = (TextView) dialog.findViewById(R.id.dialog_message);

        buttonOK.setBackgroundResource(R.drawable.green_style);
        buttonCancel.setBackgroundResource(R.drawable.grey_style);

        dialogTitle.setText(R.string.T_Net_Remind);
        dialogMessage.setText(R.string.T_Net_Not_Support);

        buttonOK.setText(R.string.T_Try_Again);
        buttonCancel.setText(R.string.T_Later_Upload);

        buttonOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                StopUpload = false;
                UserAnswered = true;
                uploadManageThread.ResumeManageThread();
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                dialog.dismiss();
                // Later aborts the current task and defers every task. The manager then skips all
                // of them until a new start intent clears uploadNextTime.
                StopUpload = true;
                Iterator<Map.Entry<String, UploadTask>> it = tasks.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, UploadTask> upload = it.next();
                    upload.getValue().setUploadNextTime(true);
                }
                UserAnswered = true;
                uploadManageThread.ResumeManageThread();
            }
        });
        dialog.show();
    }

    /**
     * Shows the remaining data volume before any mobile-data upload. The OK path lets the worker
     * continue and disables further Wi-Fi prompts; the later path aborts and defers every task as
     * in the no-network dialog.
     */
    private void ShowNoWifiPauseDialog(final UploadTask task) {
        final Dialog dialog = new Dialog(MyApplication.getInstance().currentActivity(), R.style.JHDialog);

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_general);

        Button buttonOK = (Button) dialog.findViewById(R.id.dialog_button_ok);
        Button buttonCancel = (Button) dialog.findViewById(R.id.dialog_button_cancel);
        TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        TextView dialogMessage = (TextView) dialog.findViewById(R.id.dialog_message);

        buttonOK.setBackgroundResource(R.drawable.green_style);
        buttonCancel.setBackgroundResource(R.drawable.grey_style);

        dialogTitle.setText(R.string.T_DataFlow_Remind);
        File file = new File(task.getFilePath());
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        // Remaining megabytes equal file length × (100 − progress) / 100 / 1024 / 1024, with at
        // most two decimals. For example, a 10,485,760-byte file at 40 % gives 10,485,760 × 60 /
        // 100 = 6,291,456 bytes, which shows as 6 MB.
        dialogMessage.setText(
                getResources().getString(R.string.T_Net_Use_Remind)
                        + df.format((float) file.length() * (100 - task.getProgress()) / 100f / 1024 / 1024)
                        + getResources().getString(R.string.T_Net_Use_Continue)
        );

        buttonOK.setText(R.string.T_Continue_Text);
        buttonCancel.setText(R.string.T_Later_Upload);

        buttonOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                StopUpload = false;
                WifiUpload = false;
                UserAnswered = true;
                uploadManageThread.ResumeManageThread();
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                dialog.dismiss();
                StopUpload = true;
                // Restores the prompt, so the next non-Wi-Fi upload asks again.
                WifiUpload = true;
                Iterator<Map.Entry<String, UploadTask>> it = tasks.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, UploadTask> upload = it.next();
                    upload.getValue().setUploadNextTime(true);
                }
                UserAnswered = true;
                uploadManageThread.ResumeManageThread();
            }
        });
        dialog.show();
    }

    /**
     * Uploads one task block by block on the thread that calls run, which is the manager thread.
     * The constructor prepares the shared state and, for a resumed task, asks the server for the
     * offset to continue from.
     */
    class MyRunnable implements Runnable {
        private static final int SO_TIMEOUT = 10000;
        private static final int REQUEST_TIMEOUT = 10000;
        private UploadTask mTask;
        private HttpPost httpPost;

        public MyRunnable(UploadTask task, HttpPost post) {
            mTask = task;
            httpPost = post;
            // Clears any earlier stop or priority request so it does not abort this task, and
            // resets totalSize so it is taken from this task's file.
            StopUpload = false;
            totalSize = null;
            if (mTask.isResume()) {
                long mUploadedSize = -1;
                // getFinishedSize returns -1 both on failure and when the server reports the
                // upload already complete, so the latter also uses all three attempts. The task is
                // then marked finished, but because uploadSuccess is true, run skips the block
                // loop and goes straight to deleting the file and registering the work.
                for (int i = 0; i < 3; i++) {
                    mUploadedSize = getFinishedSize();
                    if (mUploadedSize >= 0) {
                        break;
                    }
                }
                if (mUploadedSize >= 0) {
                    mTask.setUploadedSize(mUploadedSize);
                    saveTasks();
                } else {
                    mTask.setTaskFinishedOrAborted(true);
                }
            }
        }

        /**
         * Posts one block as multipart content with the block CRC, the full original file size,
         * the file CRC on the last block only, and the block file as part "a". Credentials go in
         * request headers. Every exception is swallowed and the method returns false, and the
         * client made for this call is always shut down.
         */
        private boolean uploadBlockFile(File file) {
            boolean isSuccess = false;
            BasicHttpParams httpParam = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParam, REQUEST_TIMEOUT); // 连接超时
            HttpConnectionParams.setSoTimeout(httpParam, SO_TIMEOUT); // 请求超时
            HttpClient httpclient = new DefaultHttpClient(httpParam);
            UserHelper helper = new UserHelper();
            httpPost.setHeader("username", helper.getUserName());
            httpPost.setHeader("password", helper.getPassword());
            try {

                CustomMultipartEntity multipartContent = new CustomMultipartEntity(
                        new CustomMultipartEntity.ProgressListener() {
                            @Override
                            public void transferred(long num) {
                                // Percentage of the whole file, truncated to an int. For example,
                                // uploadedSize 1,048,576, num 524,288 and totalSize 4,194,304 give
                                // 37.5, stored as 37.
                                mTask.setProgress((int) ((float) (mTask.getUploadedSize() + num) / (float) totalSize * 100));
                            }
                        });
                multipartContent.addPart("blockcrc", new StringBody(FileUtil.getCRC32(file.getPath())));
                multipartContent.addPart("filesize", new StringBody(String.valueOf(new File(mTask.getFilePath()).length())));
                if (mTask.isLastBlock()) {
                    multipartContent.addPart("filecrc", new StringBody(mTask.getFileCrc()));
                }
                multipartContent.addPart("a", new FileBody(file));

                httpPost.setEntity(multipartContent);

                HttpResponse response = httpclient.execute(httpPost);
                HttpEntity resEntity = response.getEntity();
                if (resEntity != null) {
                    String res = EntityUtils.toString(resEntity, Charset.forName("UTF-8").toString());
                    JSONObject result = new JSONObject(res);
                    isSuccess = result.getBoolean("success");
                    if (isSuccess) {
                        // Adds a full block (1024 × 1024 = 1,048,576 bytes) even when the last
                        // block was shorter, so after the last block uploadedSize can exceed the
                        // file length. For example, a 2,621,440-byte file goes to 3,145,728, and
                        // getBlockUploadFile then returns null, which ends the loop as a success.
                        mTask.setUploadedSize(mTask.getUploadedSize() + UPLOAD_BLOCK_SIZE * 1024L);
                        String fileUrl = result.getString("fileurl");
                        mTask.setFileUrl(fileUrl);
                        saveTasks();
                    } else {
                        String msg = result.getString("msg");
                        // A J500 reply resets the offset to 0 and clears lastBlock, so the next
                        // iteration restarts the whole file.
                        if (msg != null && msg.equals("J500")) {
                            mTask.setUploadedSize(0);
                            mTask.setLastBlock(false);
                            saveTasks();
                        }
                    }
                    resEntity.consumeContent();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return isSuccess;
        }

        /**
         * Queries the server offset for the block name orderId_worksn.zip, the same name
         * getBlockUploadFile uses. Also records whether the server already reports the upload
         * complete. Returns -1 on any failure and when the upload is complete.
         */
        private Long getFinishedSize() {
            Long mFinishedSize = -1L;
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(
                    ConfigProperties.getUploadFinishedSizeUrl()
                            .replace("{}", mTask.getOrderId() + "_" + mTask.getWorksn() + ".zip")
            );
            UserHelper helper = new UserHelper();
            httpGet.setHeader("username", helper.getUserName());
            httpGet.setHeader("password", helper.getPassword());
            try {

                HttpResponse response = httpclient.execute(httpGet);
                HttpEntity resEntity = response.getEntity();
                if (resEntity != null) {
                    String res = EntityUtils.toString(resEntity, Charset.forName("UTF-8").toString());
                    JSONObject result = new JSONObject(res);
                    boolean isSuccess = result.getBoolean("success");
                    mTask.setUploadSuccess(isSuccess);
                    if (!isSuccess) {
                        mFinishedSize = result.getLong("uploadedsize");
                    }
                    resEntity.consumeContent();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return mFinishedSize;
        }

        /**
         * Copies up to UPLOAD_BLOCK_SIZE reads of 1024 bytes, starting at uploadedSize, into
         * orderId_worksn.zip in the original file's directory. Returns null when the offset is at
         * or past the end of the file.
         */
        private File getBlockUploadFile(long uploadedSize) throws IOException {
            File inFile = new File(mTask.getFilePath());
            File outFile = new File(inFile.getParentFile(),
                    mTask.getOrderId() + "_" + mTask.getWorksn() + ".zip");
            if (totalSize == null) {
                totalSize = inFile.length();
            }
            // A "rw" RandomAccessFile does not truncate an existing file, so without this delete a
            // shorter last block would keep the previous block's trailing bytes.
            if (outFile.exists()) {
                outFile.delete();
            }
            Log.d(TAG, "inFile = " + inFile.length());
            RandomAccessFile in = new RandomAccessFile(inFile, "r");
            RandomAccessFile out = new RandomAccessFile(outFile, "rw");

            byte[] b = new byte[1024];
            in.seek(uploadedSize);
            if (in.getFilePointer() < inFile.length()) {
                int i = 0;
                int n;
                while (i < UPLOAD_BLOCK_SIZE) {
                    n = in.read(b);
                    if (n == -1) {
                        break;
                    } else {
                        out.write(b, 0, n);
                    }
                    i++;
                }
                // One extra probe read finds the end of the file. It marks the last block both
                // when the copy loop stopped early and when the file ends exactly on a block
                // boundary.
                if (in.read(b) == -1) {
                    mTask.setLastBlock(true);
                }
                in.close();
                out.close();

                Log.d(TAG, String.valueOf(outFile.length()));
                return outFile;
            }
            in.close();
            out.close();
            Log.d(TAG, "return null");
            return null;
        }

        /**
         * Posts the last file URL returned by the block uploads as form field url to the
         * work-status endpoint. The reply sets notifyServerSuccess, which gates the popups in
         * myHandler and the removal in saveTasks and submitSuccess. Returns false on any
         * exception.
         */
        private boolean updateWorkStatus() {
            boolean isSuccess = false;

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(
                    ConfigProperties.getUploadedWorkUrl()
                            .replace("{}", mTask.getWorksn())
            );
            UserHelper helper = new UserHelper();
            httpPost.setHeader("username", helper.getUserName());
            httpPost.setHeader("password", helper.getPassword());
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("url", mTask.getFileUrl()));
            try {

                httpPost.setEntity(new UrlEncodedFormEntity(params,
                        "UTF-8"));
                HttpResponse response = httpclient.execute(httpPost);
                HttpEntity resEntity = response.getEntity();
                if (resEntity != null) {
                    String res = EntityUtils.toString(resEntity, Charset.forName("UTF-8").toString());
                    JSONObject result = new JSONObject(res);
                    isSuccess = result.getBoolean("success");
                    mTask.setNotifyServerSuccess(isSuccess);
                    resEntity.consumeContent();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                httpclient.getConnectionManager().shutdown();
            }

            return isSuccess;
        }

        public void run() {
            // Persists the resume flag before the first block, so the stored record marks this
            // task as partly uploaded.
            mTask.setResume(true);
            saveTasks();
            int errorCnt = 0;
            while (!mTask.isUploadSuccess() && !mTask.isTaskFinishedOrAborted()) {
                long uploadedSize = mTask.getUploadedSize();
                try {
                    File file = null;
                    if (!mTask.isUploadSuccess()) {
                        file = getBlockUploadFile(uploadedSize);
                    }
                    // A null block means the offset has passed the end of the file, so the task is
                    // complete, and continue leaves the loop through its condition.
                    if (file == null) {
                        mTask.setUploadSuccess(true);
                        continue;
                    }
                    boolean isWifi = NetStatus
                            .isWifi(getApplicationContext());
                    if (!isWifi) { // 非wifi，由用户选择是否断点续传
                        if (WifiUpload) {
                            Message msg = new Message();
                            msg.what = ShowDialogCode.ShowNoWifi;
                            msg.obj = mTask;
                            UserAnswered = false;
                            DialogHandler.sendMessage(msg);

                            // Runs on the manager thread and waits on its monitor until a dialog
                            // button sets UserAnswered and calls ResumeManageThread. The loop also
                            // absorbs resumes that arrive early or from other callers.
                            while (!UserAnswered)
                                uploadManageThread.SuspendManageThread();

                            if (StopUpload) {
                                mTask.setTaskFinishedOrAborted(true);
                                break;
                            } else {
                                Log.d(TAG, "StopUpload = false");
                                mTask.setTaskFinishedOrAborted(false);
                            }
                        }
                    }
                    // Reached through PushUploadFirstTask. It returns without marking the task
                    // finished and without notifying myHandler, so the task stays eligible and the
                    // manager runs the priority task next.
                    if (StopUpload)
                        return;
                    // On success the consecutive error count resets and the temporary block file
                    // is removed.
                    if (uploadBlockFile(file)) {
                        errorCnt = 0;
                        file.delete();
                    } else {
                        errorCnt++;
                        boolean IsWifi = NetStatus
                                .isWifi(getApplicationContext());
                        boolean IsMobile = NetStatus
                                .is3G(getApplicationContext());
                        if (!IsWifi && !IsMobile) {
                            // With no network at all, the user is asked only while the pay-success
                            // screen flag is set; otherwise the task is aborted at once.
                            if (isPaySuccessActivityActive()) {
                                Message msg = new Message();
                                msg.what = ShowDialogCode.ShowNoNet;
                                UserAnswered = false;
                                DialogHandler.sendMessage(msg);

                                while (!UserAnswered)
                                    uploadManageThread.SuspendManageThread();
                            } else {
                                StopUpload = true;
                            }
                            if (StopUpload) {
                                mTask.setTaskFinishedOrAborted(true);
                                break;
                            } else {
                                mTask.setTaskFinishedOrAborted(false);
                            }
                        }
                        // Three consecutive failed blocks abort the task, for example after three
                        // timeouts in a row.
                        if (errorCnt > 2) {
                            mTask.setTaskFinishedOrAborted(true);
                            break;
                        }
                    }
                } catch (IOException e) {
                    mTask.setTaskFinishedOrAborted(true);
                    e.printStackTrace();
                }
            }

            // The original file is deleted only after every block was accepted, and then the work
            // is registered. myHandler receives the task in every case.
            if (mTask.isUploadSuccess()) {
                File originalFile = new File(mTask.getFilePath());
                if (originalFile.exists()) {
                    originalFile.delete();
                }
                updateWorkStatus();
            }

            Message msg = new Message();
            Bundle data = new Bundle();
            data.putSerializable("task", mTask);
            msg.setData(data);
            myHandler.sendMessage(msg);
        }
    }

    /**
     * Shows the pause dialogs on the main thread at the worker's request. The worker stays blocked
     * until the chosen button answers.
     */
    private Handler DialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ShowDialogCode.ShowNoWifi:
                    UploadTask Task = (UploadTask) msg.obj;
                    ShowNoWifiPauseDialog(Task);
                    break;
                case ShowDialogCode.ShowNoNet:
                    ShowNoNetPauseDialog();
                    break;
                default:
                    break;
            }
        }
    };

    public static class ShowDialogCode {
        public static final int ShowNoWifi = 1;
        public static final int ShowNoNet = 2;
    }

    /**
     * Runs rounds while isRun is true. Each round runs at most one task synchronously: a popped
     * priority task if the stack is not empty, otherwise the first eligible task in the map's
     * iteration order, which ConcurrentHashMap leaves unspecified. A round that runs nothing parks
     * the thread until ResumeManageThread, and every round ends with a one-second sleep.
     */
    private class UploadManageThread extends Thread {
        private final int THREAD_TOTAL_NUMBER = 1;
        private boolean isRun = true;
        private boolean isSuspend = false;
        private boolean isResumed = false;
        private String currentUploadWorksn;
        private Map<String, Integer> FailTask;
        private Stack<UploadTask> UploadFirstTask;

        /**
         * The stack is last in, first out, so the most recent priority request runs first. Raising
         * StopUpload makes the running worker return before its next block.
         */
        public void PushUploadFirstTask(UploadTask Task) {
            UploadFirstTask.push(Task);
            StopUpload = true;
        }


        /**
         * Counts per worksn, starting at 1 on the first call.
         */
        private void FailTaskAdd(String FailTasksn) {
            if (FailTask.containsKey(FailTasksn)) {
                int failTotal = FailTask.get(FailTasksn);
                FailTask.put(FailTasksn, ++failTotal);
            } else {
                int failTotal = 1;
                FailTask.put(FailTasksn, failTotal);
            }
        }

        private UploadManageThread() {
            FailTask = new HashMap<String, Integer>();
            UploadFirstTask = new Stack<UploadTask>();
        }

        public void run() {
            while (isRun) {
                isSuspend = true;
                if (tasks.size() > 0) {
                    if (UploadFirstTask.empty()) {
                        Iterator<Map.Entry<String, UploadTask>> it = tasks.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<String, UploadTask> upload = it.next();
                            CurrentUploadTask = upload.getValue();

                            // Deferred and finished tasks are skipped. After one task has run, the
                            // loop breaks so the next round iterates the map afresh and sees
                            // changes made in the meantime.
                            if (CurrentUploadTask.isUploadNextTime() || CurrentUploadTask.isTaskFinishedOrAborted())
                                continue;

                            HttpPost httpPost = new HttpPost(ConfigProperties.getBlockUploadServerUrl());
                            Runnable mRunnable = new MyRunnable(CurrentUploadTask, httpPost);
                            mRunnable.run();
                            isSuspend = false;
                            break;
                        }
                    } else {
                        Log.d(TAG, "upload first");
                        CurrentUploadTask = UploadFirstTask.pop();

                        // A popped task that is deferred or finished is dropped from the stack
                        // without running. isSuspend then stays true and the thread parks, even if
                        // other tasks are pending.
                        if (!CurrentUploadTask.isUploadNextTime() && !CurrentUploadTask.isTaskFinishedOrAborted()) {
                            HttpPost httpPost = new HttpPost(ConfigProperties.getBlockUploadServerUrl());
                            Runnable mRunnable = new MyRunnable(CurrentUploadTask, httpPost);
                            mRunnable.run();
                            isSuspend = false;
                        }
                    }
                }

                CurrentUploadTask = null;
                if (isSuspend) {
                    SuspendManageThread();
                }

                try {
                    sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }

        public void StopUploadThread() {
            isRun = false;
        }

        /**
         * Waits on the thread object until isResumed is set, then consumes the flag, so one resume
         * releases one suspend even if it came first. On interruption it returns without consuming
         * the flag. Both the manager loop and the worker call it, always on the manager thread.
         */
        public void SuspendManageThread() {
            synchronized (this) {
                try {
                    while (!isResumed)
                        this.wait();
                    isResumed = false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Sets the flag under the same monitor before notify, so a waiter that wakes sees it and a
         * later suspend returns at once.
         */
        public void ResumeManageThread() {
            synchronized (this) {
                isResumed = true;
                notify();
            }
        }
    }


}
