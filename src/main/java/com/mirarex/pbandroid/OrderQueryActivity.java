/*
 * Screen where the user enters an email address and the app sends it to a configured order-query
 * URL, then reports the server's answer in a toast. The query button checks that the address is
 * non-empty, well-formed and that a network is available, shows a progress dialog, and runs
 * getOrderByEmail on a new thread through MyRunnable. The worker puts the result string in a
 * Message that handler receives on the main thread, where it dismisses the dialog and shows any
 * non-empty text. The return button and the Back key both open HomeActivity, carrying the
 * AblumHome flag this screen was started with, and finish this screen.
 */
package com.mirarex.pbandroid;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mirarex.pbandroid.helper.UserHelper;
import com.mirarex.pbandroid.util.ConfigProperties;
import com.mirarex.pbandroid.util.NetStatus;
import com.mirarex.pbandroid.util.RegexChk;
import com.mirarex.pbandroid.view.JHProgressDialog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderQueryActivity extends BaseActivity{

	/**
	 * Used as the connection timeout in getOrderByEmail, while SO_TIMEOUT is used as the read
	 * timeout; a request that exceeds either ends in the IOException branch and shows the timeout
	 * message.
	 */
	private static final int REQUEST_TIMEOUT = 10 * 1000; // 设置请求超时10秒钟
	private static final int SO_TIMEOUT = 10 * 1000; // 设置等待数据超时10秒钟
	/**
	 * Created just before the worker thread starts and dismissed by handler, which runs only after
	 * a query has been started.
	 */
	private JHProgressDialog pd;
	/**
	 * Read from the starting intent and handed back unchanged to HomeActivity when the user
	 * leaves.
	 */
	private boolean isAblumHome = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.query_order);
		
		// Defaults to true when the caller supplies no "AblumHome" extra.
		isAblumHome = getIntent().getBooleanExtra("AblumHome", true);
		
		Button btnReturn = (Button)findViewById(R.id.btnReturn);
		Button btnQuery = (Button)findViewById(R.id.btnQuery);
		
		btnReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("AblumHome", isAblumHome);
				intent.setClass(OrderQueryActivity.this, HomeActivity.class);
				startActivity(intent);
				finish();
			}
		});
		
		btnQuery.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				
				EditText etEmail = (EditText)findViewById(R.id.etEmail);
				String strEmail = etEmail.getText().toString().trim();
				// The input is trimmed first, so an entry of only spaces counts as empty.
				if(strEmail.equals("")) {
					Toast.makeText(OrderQueryActivity.this, getResources().getString(R.string.T_Email_Needed), Toast.LENGTH_SHORT).show();
					etEmail.requestFocus();
				}
				else if(!RegexChk.checkEmail(strEmail)) {
					Toast.makeText(OrderQueryActivity.this, getResources().getString(R.string.T_Email_Format_Error), Toast.LENGTH_SHORT).show();
					etEmail.requestFocus();
				}
				else if(NetStatus.getNetState(getApplicationContext()) == NetStatus.NET_NOT_PREPARE){
					Toast.makeText(OrderQueryActivity.this, getResources().getString(R.string.T_Query_Order_Fail_Net), Toast.LENGTH_SHORT).show();
				}
				else {
					pd = JHProgressDialog.show(OrderQueryActivity.this, null, getResources().getString(R.string.T_Sending_Order) + 
							 getResources().getString(R.string.T_Wait) + getResources().getString(R.string.T_Dot));
					// The email is captured in the runnable so the worker thread never reads the
					// view.
					Runnable mRunnable = new MyRunnable(strEmail);
					new Thread(mRunnable).start();
				}
			}
		});
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Intent intent = new Intent();
			intent.putExtra("AblumHome", isAblumHome);
			intent.setClass(OrderQueryActivity.this, HomeActivity.class);
			startActivity(intent);
			finish();
		}
		
		return false;
	}
	
	/**
	 * Created on the main thread, so handleMessage runs there and may touch the dialog and show
	 * toasts even though the message comes from the worker thread.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			
			pd.dismiss();
			
			// An empty string means the response had no entity and no exception occurred, so no
			// toast is shown.
			String strMsg = msg.getData().getString("msg");
			
			if(!strMsg.isEmpty()) {
				Toast toast = Toast.makeText(getApplicationContext(), strMsg, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	};
	
	/**
	 * Carries the email into the worker thread and posts the result of getOrderByEmail back under
	 * the "msg" key of the message Bundle.
	 */
	class MyRunnable implements Runnable{

		private String email;
		public MyRunnable(String email){
			this.email = email;
		}
		
		public void run() {
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("msg", getOrderByEmail(email));
			msg.setData(data);
			handler.sendMessage(msg);
		}
		
	}
	
	/**
	 * Blocking network call made on the worker thread. It returns the success string when the JSON
	 * reply has "success" true, the email-error string when false, the timeout string for any
	 * exception, and an empty string when the response has no body.
	 */
	private String getOrderByEmail(String email) {
		
		String msg = "";
		BasicHttpParams httpParams = new BasicHttpParams();  
		HttpConnectionParams.setConnectionTimeout(httpParams, REQUEST_TIMEOUT);  
		HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);  
		HttpClient httpclient = new DefaultHttpClient(httpParams);
		// Every "{}" in the configured URL is replaced by the email, so the URL must contain that
		// placeholder for the address to be sent.
		HttpGet httpGet = new HttpGet(ConfigProperties.getQueryOrderUrl().replace("{}", email));
		UserHelper uh = new UserHelper();
    	// The stored user name and password are sent as request headers rather than as URL
    	// parameters.
    	httpGet.setHeader("username", uh.getUserName());
    	httpGet.setHeader("password", uh.getPassword());
		try {
			HttpResponse response = httpclient.execute(httpGet);
			HttpEntity resEntity = response.getEntity();
			if (resEntity != null) {
				// The body is decoded as UTF-8 and must be a JSON object with a boolean "success";
				// a missing key or non-JSON text throws JSONException and falls to the timeout
				// message.
				String res = EntityUtils.toString(resEntity, Charset.forName("UTF-8").toString());
				JSONObject jRes = new JSONObject(res);
				
				if(jRes.getBoolean("success")) {
					msg = getResources().getString(R.string.T_Send_Success);
				}
				else {
					msg = getResources().getString(R.string.T_Send_Email_Error);
				}
				
				// Consuming the entity releases the underlying stream before the connection
				// manager is shut down.
				resEntity.consumeContent();
			}
		} catch (UnsupportedEncodingException e) {
			// Every caught failure, from encoding to JSON parsing, ends in the same timeout
			// message; only the stack trace differs.
			msg = getResources().getString(R.string.T_Query_Order_Fail_Timeout);
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			msg = getResources().getString(R.string.T_Query_Order_Fail_Timeout);
			e.printStackTrace();
		} catch (IOException e) {
			msg = getResources().getString(R.string.T_Query_Order_Fail_Timeout);
			e.printStackTrace();
		} catch (ParseException e) {
			msg = getResources().getString(R.string.T_Query_Order_Fail_Timeout);
			e.printStackTrace();
		} catch (JSONException e) {
			msg = getResources().getString(R.string.T_Query_Order_Fail_Timeout);
			e.printStackTrace();
		} catch (Exception e) {
			msg = getResources().getString(R.string.T_Query_Order_Fail_Timeout);
			e.printStackTrace();
		} finally {
			// A new client is built for each query, so shutting its connection manager down in
			// finally closes its connections on every path.
			httpclient.getConnectionManager().shutdown();
		}
		
		return msg;
	}

}
