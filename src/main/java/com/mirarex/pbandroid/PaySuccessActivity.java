/*
 * Screen shown after payment that displays the order number and drives the upload through
 * UploadService. On Wi-Fi it starts and binds the service at once; otherwise a dialog shows the
 * data still to send and lets the user continue now (start and bind) or defer (start without
 * binding, then go home). Once bound, listenProgress polls the service every 200 ms, updating the
 * progress bar and the task, and when the service says the result is ready, serviceHandler opens
 * the success or failure screen. changePage and unbindServiceWhenDestroy are shared between
 * onDestroy, the polling thread and the handler so that a destroyed screen stops polling and
 * navigates nowhere. Whenever the project's product category is 2, the next screens get AblumHome
 * false.
 */
package com.mirarex.pbandroid;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mirarex.pbandroid.domain.BookProject;
import com.mirarex.pbandroid.uploader.UploadService;
import com.mirarex.pbandroid.uploader.UploadTask;
import com.mirarex.pbandroid.util.MyProgressBar;
import com.mirarex.pbandroid.util.NetStatus;

import java.io.File;
import java.text.DecimalFormat;

public class PaySuccessActivity extends BaseActivity {
	
	/**
	 * Read from the intent; its worksn identifies this upload in every service query, and its
	 * progress is updated by the poller and used for the remaining-size figure in the dialog.
	 */
	private UploadTask uploadTask;
	/**
	 * Optional extra; may be null, which every category-2 check tolerates.
	 */
	private BookProject project;
	/**
	 * Last value polled from the service, clamped to at most 100.
	 */
	private int progress = 0;
	private MyProgressBar mProgressBar;
	private Context context;
	/**
	 * True whenever bindService has been called; set false when the user defers, because then
	 * nothing was bound and onDestroy must skip unbinding.
	 */
	private boolean unbindServiceWhenDestroy = true;	
	/**
	 * Forwarded only to SubmitSuccessActivity, and only when the project is not category 2.
	 */
	private boolean isAblumHome = true;
	/**
	 * Cleared in onDestroy so the polling thread stops and its final message can no longer open a
	 * result screen after this one is gone.
	 */
	private volatile boolean changePage = true;
	/**
	 * Null until onServiceConnected; the poller and serviceHandler run only after that callback,
	 * so they see it set.
	 */
	private UploadService myService; 
	// 上传结束后跳转到结果画面
	Handler serviceHandler = new Handler(){
		public void handleMessage(Message msg){
			if(changePage){
				Bundle bundle = new Bundle();		
				Intent i;
				if(myService.submitSuccess(uploadTask.getWorksn())){
					i = new Intent(PaySuccessActivity.this, SubmitSuccessActivity.class);
					if(project!=null &&
							project.getBook().getProduct().getCategory()==2){
						i.putExtra("AblumHome", false);
					}else{
						i.putExtra("AblumHome", isAblumHome);
					}
					// 传入订单编号
					bundle.putString("OrderCode", uploadTask.getOrderId());
					bundle.putString("OrderDeliveryCycle", String.valueOf(uploadTask.getOrderDeliveryCycle()));
					Log.d("pay success", "SubmitSuccessActivity");
				}else{
					// On failure AblumHome is set only for category 2; otherwise the failure
					// screen gets no such extra.
					i = new Intent(PaySuccessActivity.this, SubmitFailActivity.class);
					if(project!=null &&
							project.getBook().getProduct().getCategory()==2){
						i.putExtra("AblumHome", false);
					}
					bundle.putSerializable("UploadTask", uploadTask);
				}
				i.putExtras(bundle);
				startActivity(i);
				PaySuccessActivity.this.finish();  
			}
		}
	};
	
	/**
	 * Bound from uploadFile or the dialog's continue button; on connection it takes the service
	 * from the binder and starts polling.
	 */
	ServiceConnection conn = new ServiceConnection(){

		public void onServiceDisconnected(ComponentName arg0) {
			
		}
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			myService = ((UploadService.MsgBinder)arg1).getService();
			listenProgress();
			
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_success);
		context = this.getApplicationContext();
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		uploadTask = (UploadTask)bundle.getSerializable("UploadTask");
		// Defaults to true when the caller gives no "AblumHome" extra.
		isAblumHome = intent.getBooleanExtra("AblumHome", true);
		
		TextView tvOrderId = (TextView)findViewById(R.id.tvOrderId);
		tvOrderId.setText(uploadTask.getOrderId());

		project = (BookProject)bundle.getSerializable("BookProject");
		mProgressBar = (MyProgressBar) findViewById(R.id.uploadProgressBar);
		// 支付成功后即开始上传
		uploadFile();
		
		Button btnSelectOrder = (Button)findViewById(R.id.btnSelectOrder);
		Button btnReturnHome = (Button)findViewById(R.id.btnReturnHome);
		Button btnReturn = (Button)findViewById(R.id.btnReturn);
		
		btnReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent();
				if(project!=null &&
						project.getBook().getProduct().getCategory()==2){
					intent.putExtra("AblumHome", false);
				}
				intent.setClass(PaySuccessActivity.this, HomeActivity.class);
				startActivity(intent);
				finish();
			}
		});
		
		btnReturnHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent();
				if(project!=null &&
						project.getBook().getProduct().getCategory()==2){
					intent.putExtra("AblumHome", false);
				}
				intent.setClass(PaySuccessActivity.this, HomeActivity.class);
				startActivity(intent);				
				finish();
			}
		});
		
		btnSelectOrder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent();
				if(project!=null &&
						project.getBook().getProduct().getCategory()==2){
					intent.putExtra("AblumHome", false);
				}
				intent.setClass(PaySuccessActivity.this, OrderQueryActivity.class);
				// This screen is not finished, so it stays beneath the order-query screen and its
				// polling keeps running.
				startActivity(intent);				
			}
		});
		
	}

	// 标记画面是否处于活动状态
	protected void onStart(){
		super.onStart();
		// The "active" flag in the private "PAYSUCCESSACTIVITYINFO" preferences is true only
		// between onStart and onStop; commit writes it synchronously.
		SharedPreferences sp = getSharedPreferences("PAYSUCCESSACTIVITYINFO", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean("active", true);
		ed.commit();
	}
	protected void onStop(){
		super.onStop();
		SharedPreferences sp = getSharedPreferences("PAYSUCCESSACTIVITYINFO", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean("active", false);
		ed.commit();
		Log.d("pay success", "pay success on stop");
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Intent intent = new Intent();
			if(project!=null &&
					project.getBook().getProduct().getCategory()==2){
				intent.putExtra("AblumHome", false);
			}else{
				// Back always sends an explicit flag, true unless category 2, and ignores the
				// isAblumHome value received.
				intent.putExtra("AblumHome", true);
			}
			intent.setClass(this, HomeActivity.class);
			startActivity(intent);
			finish();
		}
		
		return false;
	}
	// 支付成功后即开始上传
	private void uploadFile() {
		// Wi-Fi starts the upload at once; any other network state goes through the confirmation
		// dialog.
		if(NetStatus.isWifi(context)){
    		Intent sIntent = new Intent();
			sIntent.putExtra("UploadFirst", true);
			ComponentName cn = new ComponentName(this, "com.mirarex.pbandroid.uploader.UploadService");
			sIntent.setComponent(cn);
			Bundle bundle = new Bundle();
			bundle.putSerializable("UploadTask", uploadTask);
			// The service gets a dialog width of 80% of the display width, e.g. 1080 px gives 864.
			int dialogWidth = (int)(this.getWindowManager().getDefaultDisplay().getWidth() * 0.8);
			bundle.putInt("DialogWidth", dialogWidth);
			sIntent.putExtras(bundle);
			
			// Starting the service before binding keeps it running after this screen unbinds.
			startService(sIntent);
			bindService(sIntent, conn, Context.BIND_AUTO_CREATE);// 读取service内容
			unbindServiceWhenDestroy = true;
		}else{
			dialog();
		}
		
	}

	/**
	 * 数据未上传,弹出对话框
	 */
	private void dialog(){
		final Dialog dialog = new Dialog(this,R.style.JHDialog);
		dialog.setContentView(R.layout.dialog_general);
		
		Button buttonOK = (Button)dialog.findViewById(R.id.dialog_button_ok);
		Button buttonCancel = (Button)dialog.findViewById(R.id.dialog_button_cancel);
		TextView dialogTitle = (TextView)dialog.findViewById(R.id.dialog_title);
		TextView dialogMessage = (TextView)dialog.findViewById(R.id.dialog_message);
		
		buttonOK.setBackgroundResource(R.drawable.green_style);
		buttonCancel.setBackgroundResource(R.drawable.grey_style);		
		
		buttonOK.setText(R.string.T_Continue_Text);
		buttonCancel.setText(R.string.T_Later_Upload);
		dialogTitle.setText(this.getResources().getString(R.string.T_DataFlow_Remind));
		
		// Remaining megabytes are file length times the unsent percentage: a 52,428,800-byte file
		// at progress 40 gives 52,428,800 × 60 / 100 / 1024 / 1024 = 30, shown as "30".
		File file = new File(uploadTask.getFilePath());
		DecimalFormat df = new DecimalFormat(); 
		df.setMaximumFractionDigits(2);//最多保留两位小数 
		dialogMessage.setText(this.getResources().getString(R.string.T_Net_Use_Remind) + 
				df.format((float)file.length() * (100 - uploadTask.getProgress())/100/1024/1024) + 
				this.getResources().getString(R.string.T_Net_Use_Continue));
		dialog.setCanceledOnTouchOutside(false);
		
		buttonOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent sIntent = new Intent();
				ComponentName cn = new ComponentName(PaySuccessActivity.this, "com.mirarex.pbandroid.uploader.UploadService");
				sIntent.setComponent(cn);
				sIntent.putExtra("UploadFirst", true);
				// Unlike the Wi-Fi path, this start also passes "UploadWithWifi" false.
				sIntent.putExtra("UploadWithWifi", false);
				Bundle bundle = new Bundle();
				bundle.putSerializable("UploadTask", uploadTask);
				int dialogWidth = (int)(PaySuccessActivity.this.getWindowManager().getDefaultDisplay().getWidth() * 0.8);
				bundle.putInt("DialogWidth", dialogWidth);
				sIntent.putExtras(bundle);
				
				startService(sIntent);
				bindService(sIntent, conn, Context.BIND_AUTO_CREATE);// 读取service内容
				unbindServiceWhenDestroy = true;
			}
		});
		
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent sIntent = new Intent();
				ComponentName cn = new ComponentName(PaySuccessActivity.this, "com.mirarex.pbandroid.uploader.UploadService");
				sIntent.setComponent(cn);

				Bundle bundle = new Bundle();
				// Deferring marks the task for the next upload and starts the service without
				// binding, so no polling runs and onDestroy must not unbind.
				uploadTask.setUploadNextTime(true);
				bundle.putSerializable("UploadTask", uploadTask);
				int dialogWidth = (int)(PaySuccessActivity.this.getWindowManager().getDefaultDisplay().getWidth() * 0.8);
				bundle.putInt("DialogWidth", dialogWidth);
				sIntent.putExtras(bundle);

				startService(sIntent);
				unbindServiceWhenDestroy = false;

                Intent intent = new Intent();
                if(project!=null &&
                        project.getBook().getProduct().getCategory()==2){
                    intent.putExtra("AblumHome", false);
                }
				intent.setClass(PaySuccessActivity.this, HomeActivity.class);
				startActivity(intent);				
				finish();  
			}
		});
		
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
				
				// Back in the dialog defers the upload like the cancel button but stays on this
				// screen; returning true consumes the key.
				if(keyCode == KeyEvent.KEYCODE_BACK){
					dialog.dismiss();
					Intent sIntent = new Intent();
					ComponentName cn = new ComponentName(PaySuccessActivity.this, "com.mirarex.pbandroid.uploader.UploadService");
					sIntent.setComponent(cn);
					Bundle bundle = new Bundle();
					uploadTask.setUploadNextTime(true);
					bundle.putSerializable("UploadTask", uploadTask);
					int dialogWidth = (int)(PaySuccessActivity.this.getWindowManager().getDefaultDisplay().getWidth() * 0.8);
					bundle.putInt("DialogWidth", dialogWidth);
					sIntent.putExtras(bundle);
					startService(sIntent);
					unbindServiceWhenDestroy = false;
					
					return true;
				}
				return false;
			}
		});
		
		dialog.show();
	}
	// 轮询上传进度，直到可以跳转到结果画面
	public void listenProgress(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The loop ends when onDestroy clears changePage or the service reports that the
				// result screen can be shown.
				while(changePage && !myService.goToResultActivity(uploadTask.getWorksn())){
					progress = myService.getProgress(uploadTask.getWorksn());
					// The service's value is capped, e.g. a reported 105 is stored and shown as
					// 100.
					if(progress > 100){
						progress = 100;
					}
					uploadTask.setProgress(progress);
					mProgressBar.setProgress(progress);
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Sent even when the loop stopped because changePage was cleared; the handler
				// checks the flag again and then ignores it.
				serviceHandler.sendEmptyMessage(0); 
			}
		}).start();
	}
	@Override
	protected void onDestroy() {
		try {
			// Unbinding only when a bind was made; changePage is cleared first so the poller
			// stops, and any exception from unbindService is caught so super.onDestroy still runs.
			if(unbindServiceWhenDestroy){
				Log.d("pay success", "pay success on onDestroy");
				changePage = false;
				unbindService(conn);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
}
