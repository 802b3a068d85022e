/*
 * Shows an order's payment summary, lets the user enter a ten-character coupon code, and pays
 * either through the server alone or through the Alipay SDK wrapper. onCreate reads the order from
 * the intent extras, computes the totals, wires the listeners and starts a thread that zips the
 * project for upload. Each network step is a Runnable on a new thread that posts a Message to a
 * matching Handler on the UI thread. The Bundle in that Message holds either "value" (the response
 * text) or "Error", and the Handler decides the next step. The useCode flag, which only
 * updateGetDiscountStatus changes, selects the coupon path, where a failed or canceled payment
 * sends a coupon-release request. Before every Alipay order is signed, the payment settings are
 * fetched, Base64-decoded and decrypted into the static Keys fields.
 */
package com.mirarex.pbandroid;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirarex.pbandroid.alipay.JHAlipay;
import com.mirarex.pbandroid.alipay.Keys;
import com.mirarex.pbandroid.alipay.Rsa;
import com.mirarex.pbandroid.dao.BookProjectDAO;
import com.mirarex.pbandroid.domain.BookProject;
import com.mirarex.pbandroid.domain.Order;
import com.mirarex.pbandroid.helper.MailSendHelp;
import com.mirarex.pbandroid.helper.UserHelper;
import com.mirarex.pbandroid.uploader.UploadTask;
import com.mirarex.pbandroid.util.ConfigProperties;
import com.mirarex.pbandroid.util.FileUtil;
import com.mirarex.pbandroid.util.MailSenderInfo;
import com.mirarex.pbandroid.util.NetStatus;
import com.mirarex.pbandroid.view.BorderTextView;
import com.mirarex.pbandroid.view.JHProgressDialog;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends BaseActivity {

	public static final String TAG = "alipay-sdk";

	/**
	 * The what code of the message posted after JHAlipay.pay returns; the mix-pay and quick-pay
	 * handlers also reuse it as their success flag.
	 */
	private static final int RQF_PAY = 1;

	/**
	 * payHandler answers this code by releasing the coupon and re-enabling the pay button.
	 */
	private static final int RQF_LOGIN = 2;
	/**
	 * Connection and read timeouts are 10 seconds each. They are applied to every POST here, but
	 * not to the settings GET, which uses a default client.
	 */
	private static final int REQUEST_TIMEOUT = 10 * 1000;

	private static final int SO_TIMEOUT = 10 * 1000;

	private BookProject project = null;
	private String orderCode = "";
	private String shippingfee = "";
	/**
	 * Undiscounted total as text, built once in onCreate; for example amount "24.69" plus shipping
	 * "10" gives "34.69".
	 */
	private String total_fee = "";
	/**
	 * Discounted total, rounded to at most two decimals and clamped at 0; it is only meaningful
	 * while useCode is true.
	 */
	private float total_fee_with_discount = 0;
	/**
	 * When true, payment goes through mix-pay and a server-side coupon reservation, and a later
	 * failure releases that coupon.
	 */
	private boolean useCode = false;
	private Order orderInfo = null;

	/**
	 * Key text for decrypt; DESKeySpec builds the key from the first 8 bytes of its byte form.
	 */
	private static final String password = "DES_KEY_PLACEHOLDER";
	
	/**
	 * Progress dialog shared by several flows; each handler that calls pd.dismiss() relies on the
	 * code that started its Runnable having shown pd first.
	 */
	private JHProgressDialog pd;
	private EditText discount_code_edittext;
	private ImageView discount_code_Success_img;
	private ImageView discount_code_Fail_img;
	private RelativeLayout discount_code_area;
	private TextView real_pay_num;
	private TextView discount_num;
	private CheckBox is_discount_checkbox;
	private Button payButton;
	private Button quickPayButton;
	/**
	 * One box per code character, filled by initCodes and written by updateCodes.
	 */
	private Vector<BorderTextView> codes;
	private RelativeLayout checkbox_layout;
	private ProgressBar discount_code_progressbar;
	
	/**
	 * Box count; it must match the 10-character LengthFilter and the length that triggers the
	 * coupon lookup.
	 */
	private final  int capacity = 10;
	/**
	 * Status codes for updateGetDiscountStatus; FAIL is also the default outcome in the pay
	 * handlers until a response parses as a success.
	 */
	private final int SUCCESS = 1;
	private final int FAIL = 2;
	private final int LOADING = 3;
	private final int NONE = 0;
	/**
	 * Filled in onCreate and by the zip thread, then passed as the "UploadTask" extra to the
	 * success and failure screens.
	 */
	private UploadTask uploadTask = new UploadTask();
	/**
	 * Written by the settings Runnable on its worker thread and read by getNewOrderInfo only after
	 * getAlipayconfigsHandler has received that thread's message.
	 */
	private String alipaynotifyurl = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);
		checkbox_layout = (RelativeLayout)findViewById(R.id.checkbox_layout);
		discount_code_progressbar =(ProgressBar)findViewById(R.id.discount_code_progressbar);
		discount_code_Success_img = (ImageView)findViewById(R.id.discount_code_Success_img);
		discount_code_Fail_img = (ImageView)findViewById(R.id.discount_code_Fail_img);
		discount_num =(TextView)findViewById(R.id.discount_num);
		discount_code_edittext =(EditText)findViewById(R.id.discount_code_edittext);
		real_pay_num =(TextView)findViewById(R.id.real_pay_num);
		quickPayButton =(Button)findViewById(R.id.btnQuickPay);
		// Must come after the discount views are found, because it changes their visibility; it
		// also sets useCode to false and gives the code field focus.
		updateGetDiscountStatus(NONE);
		// Has to run before any text change, because updateCodes indexes into codes.
		initCodes();
		discount_code_edittext.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				showInputMethod(discount_code_edittext, true);
				discount_code_edittext.setSelection(discount_code_edittext.getText().length());
			}
			
		});
		// The 10-character limit makes the length check in afterTextChanged fire at most once per
		// complete code and keeps updateCodes inside capacity.
		discount_code_edittext.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
		discount_code_edittext.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				// When the tenth character arrives, the field is disabled so no second lookup
				// starts while one is running; only the FAIL and NONE states enable it again.
				updateCodes();
				if(discount_code_edittext.getText().length() == 10 ){
					discount_code_edittext.setEnabled(false);
					showInputMethod(discount_code_edittext, false);
					updateGetDiscountStatus(LOADING);
					new Thread(getPreferentialRunnable).start();
				}
			}
		});
		discount_code_area = (RelativeLayout) findViewById(R.id.discount_code_area);
		is_discount_checkbox = (CheckBox) findViewById(R.id.is_discount_checkbox);
		is_discount_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				if (isChecked) {
					discount_code_area.setVisibility(View.VISIBLE);
					discount_code_edittext.setSelected(true);
					showInputMethod(discount_code_edittext, true);
					updateGetDiscountStatus(NONE);
				} else {
					// Clearing the text fires afterTextChanged, which empties the boxes; at length
					// 0 no lookup starts.
					discount_code_edittext.setText("");
					discount_code_edittext.setSelected(false);
					showInputMethod(discount_code_edittext, false);
					discount_code_area.setVisibility(View.GONE);
					updateGetDiscountStatus(NONE);
					// Restores the undiscounted total and the normal pay button, because a
					// discount that brought the total to zero had swapped in the quick-pay button.
					real_pay_num.setText(getResources().getString(R.string.RealNeedToPay)+ total_fee + getResources().getString(R.string.T_Price_uint));
					payButton.setVisibility(View.VISIBLE);
					quickPayButton.setVisibility(View.GONE);
				}
			} 
		});

		checkbox_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// setChecked runs the OnCheckedChangeListener above first, so both listeners'
				// steps happen on a tap; this branch adds the cursor placement.
				is_discount_checkbox.setChecked(!is_discount_checkbox.isChecked());
				if (is_discount_checkbox.isChecked()) {
					showInputMethod(discount_code_edittext, true);
					updateGetDiscountStatus(NONE);
					discount_code_edittext.setSelection(discount_code_edittext.getText().length());
				} else {
					showInputMethod(discount_code_edittext, false);
					updateGetDiscountStatus(NONE);
					real_pay_num.setText(getResources().getString(R.string.RealNeedToPay)+ total_fee + getResources().getString(R.string.T_Price_uint));
					payButton.setVisibility(View.VISIBLE);
					quickPayButton.setVisibility(View.GONE);
				}
			}
		});
		// All of these extras are required. Quantity and OrderDeliveryCycle must parse as integers
		// and Shippingfee as a float, or onCreate throws.
		Bundle bundle = getIntent().getExtras();
		project = (BookProject) bundle.getSerializable("BookProject");
		orderCode = bundle.getString("OrderCode");
		String worksn = bundle.getString("Worksn");
		shippingfee = bundle.getString("Shippingfee");
		String quantity = bundle.getString("Quantity");
		String orderDeliveryCycle = bundle.getString("OrderDeliveryCycle");
		orderInfo =(Order) bundle.getSerializable("OrderInfo");
		float price = bundle.getFloat("Price");

		// 订单数量
		TextView txtQuantity = (TextView) findViewById(R.id.tvQuantity);
		txtQuantity.setText(quantity + "×"+ project.getBook().getProduct().getName());

		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setGroupingUsed(false);
		// 产品金额
		String amount = df.format(Integer.valueOf(quantity) * price);
		TextView txtAmount = (TextView) findViewById(R.id.tvAmount);
		txtAmount.setText(amount + getResources().getString(R.string.T_Price_uint));

		// 配送费用
		TextView txtShippingfee = (TextView) findViewById(R.id.tvShippingfee);
		txtShippingfee.setText(shippingfee + getResources().getString(R.string.T_Price_uint));

		// 订单总金额
		TextView txtSum = (TextView) findViewById(R.id.tvSum);
		// The sum is a float turned back into text, so "24.69" + "10" becomes "34.69"; this text
		// is later sent to Alipay and to the order-count server.
		total_fee = String.valueOf(Float.valueOf(amount) + Float.valueOf(shippingfee));
		txtSum.setText(total_fee + getResources().getString(R.string.T_Price_uint));
		real_pay_num.setText(getResources().getString(R.string.RealNeedToPay)+ total_fee + getResources().getString(R.string.T_Price_uint));
		
		TextPaint tp = txtSum.getPaint(); 
		tp.setFakeBoldText(true); 

		TextView txtSumLable = (TextView) findViewById(R.id.tvSumLable);
		tp = txtSumLable.getPaint(); 
		tp.setFakeBoldText(true); 

		SimpleDateFormat formatter = new SimpleDateFormat(getResources().getString(R.string.TimeFormat));
		Calendar cal = Calendar.getInstance();

		// A missing or empty cycle defaults to 10 days; the shown date is today plus that many
		// days, formatted with the TimeFormat resource.
		if(orderDeliveryCycle == null || orderDeliveryCycle.isEmpty()){
			orderDeliveryCycle = "10";
		}
		cal.add(Calendar.DATE, Integer.valueOf(orderDeliveryCycle));
		String sendDate = formatter.format(cal.getTime());

		TextView deliver_date = (TextView) findViewById(R.id.deliver_date);
		deliver_date.setText(getResources().getString(R.string.X_Order_Send_Time) + ": "+ sendDate);

		Button returnButton = (Button) findViewById(R.id.btnReturn);
		payButton = (Button) findViewById(R.id.btnPay);

		// 返回
		returnButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showDialog();
			}
		});
		// 一键支付
		quickPayButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				quickPayButton.setEnabled(false);
				pd = JHProgressDialog.show(PayActivity.this, null, getResources().getString(R.string.Paying));
				new Thread(quickPayRunnable).start();
			}
		});
		// 支付
		payButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				payButton.setEnabled(false);
				// With a coupon accepted, the server first reserves it through mix-pay and
				// mixPayHandler then calls aliPay; without one, aliPay runs directly.
				if(useCode == true){
						pd = JHProgressDialog.show(PayActivity.this, null, getResources().getString(R.string.Paying));
						new Thread(mixPayRunnable).start();
				}else{
					aliPay();
				}
			}
		});
		// 初始化业务数据
		uploadTask.setOrderDeliveryCycle(Integer.valueOf(orderDeliveryCycle));
		uploadTask.setOrderId(this.orderCode);
		uploadTask.setWorksn(worksn);
		new Thread(new Runnable() {
			@Override
			public void run() {
  				// Zip file in the cache directory named orderId_worksn_original.zip; for example
  				// order "123" and worksn "W1" give "123_W1_original.zip".
  				File file = new File(getCacheDir(),uploadTask.getOrderId() + "_" + uploadTask.getWorksn() +"_original.zip");
				uploadTask.setFilePath(file.toString());
				
				//把数据库整体打包成zip文件作为整体上传。
				BookProjectDAO dao = new BookProjectDAO();
				// The project is saved and zipped into that file, using a working directory under
				// the cache that is named by the order id.
				dao.saveAndZip(project, file,new File(getCacheDir(),uploadTask.getOrderId()).getPath());
				try {
					// If the CRC read fails, the task keeps no CRC; the exception is only printed.
					uploadTask.setFileCrc(FileUtil.getCRC32(file.toString()));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Checks connectivity and then starts the settings fetch; getAlipayconfigsHandler continues
	 * the flow. When no network is found, the pay button is re-enabled and nothing is requested.
	 */
	private void aliPay() {
		try {
            int netStatus = NetStatus.getNetState(getApplicationContext());
            if(netStatus == NetStatus.NET_NOT_PREPARE)
            {
            	showToast(getResources().getString(R.string.T_Pay_Fail_Net));
    			payButton.setEnabled(true);
            	
            }else{
            	pd = JHProgressDialog.show(PayActivity.this, null, getResources().getString(R.string.T_Loading_short));
    	    	// The progress dialog shown here is dismissed by getAlipayconfigsHandler.
    	    	new Thread(getAlipayconfigsRunnable).start();
            }
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// When the coupon was already reserved through mix-pay, a failure here releases it
			// instead of showing a plain failure toast.
			if(useCode == true){
				cancelCoupon();
			}else
			{
				showToast(getResources().getString(R.string.T_Pay_Fail));
			}
			payButton.setEnabled(true);
		}
	}


	/**
	 * Posts the order id and the typed code to the preferential URL, with the user's name and
	 * password as headers. Because the finally block always posts to preferentialHandler, the
	 * handler runs exactly once per lookup, with either "value" or "Error".
	 */
	Runnable getPreferentialRunnable = new Runnable() {
		@Override
		public void run() {
			HttpParams httpParameters = new BasicHttpParams();   
			// Set the timeout in milliseconds until a connection is established.   
			HttpConnectionParams.setConnectionTimeout(httpParameters, REQUEST_TIMEOUT);   
			// Set the default socket timeout (SO_TIMEOUT)    
			// in milliseconds which is the timeout for waiting for data.   
			HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT);
			List<NameValuePair> params = new ArrayList<NameValuePair>();         			
			params.add(new BasicNameValuePair("order_id", orderCode));
			// The code text is read on this worker thread, while the field stays disabled.
			params.add(new BasicNameValuePair("coupon_code", discount_code_edittext.getText().toString()));


			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpPost httpPost  = new HttpPost(ConfigProperties.getPreferential());
			UserHelper userhelper = new UserHelper();
			httpPost.setHeader("username",userhelper.getUserName());
			httpPost.setHeader("password",userhelper.getPassword());
			Message msg = new Message();         
			Bundle data = new Bundle();  

			try {
				httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				HttpResponse response = httpclient.execute(httpPost);
				HttpEntity resEntity = response.getEntity();
				if (resEntity != null) {
					String res = EntityUtils.toString(resEntity, java.nio.charset.Charset.forName("UTF-8").toString());
					data.putString("value", res);
					// Consuming the entity releases the connection before the client is shut down
					// in the finally block.
					resEntity.consumeContent(); 
				}
			} catch (UnsupportedEncodingException e) {

				data.putString("Error", PayActivity.this.getResources().getString(R.string.T_NoNet_NoPreferential));
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				data.putString("Error", PayActivity.this.getResources().getString(R.string.T_NoNet_NoPreferential));
				e.printStackTrace();
			} catch (IOException e) {
				data.putString("Error", PayActivity.this.getResources().getString(R.string.T_NoNet_NoPreferential));
				e.printStackTrace();
			} catch (ParseException e) {
				data.putString("Error", PayActivity.this.getResources().getString(R.string.T_NoNet_NoPreferential));
				e.printStackTrace();
			} catch (Exception e) {
				data.putString("Error", PayActivity.this.getResources().getString(R.string.T_NoNet_NoPreferential));
				e.printStackTrace();
			}finally
			{
				msg.setData(data);         
				preferentialHandler.sendMessage(msg);
				httpclient.getConnectionManager().shutdown();
			}
		}
	};
	
	/**
	 * Used when the discounted total is zero: the server settles the order with the coupon alone,
	 * so no Alipay step follows. The result goes to quickPayHandler.
	 */
	Runnable quickPayRunnable = new Runnable() {
		@Override
		public void run() {
			HttpParams httpParameters = new BasicHttpParams();   
			// Set the timeout in milliseconds until a connection is established.   
			HttpConnectionParams.setConnectionTimeout(httpParameters, REQUEST_TIMEOUT);   
			// Set the default socket timeout (SO_TIMEOUT)    
			// in milliseconds which is the timeout for waiting for data.   
			HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT);
			List<NameValuePair> params = new ArrayList<NameValuePair>();         			
			params.add(new BasicNameValuePair("order_id", orderCode));
			// These requests send the code under "couponids", while the lookup sends it under
			// "coupon_code".
			params.add(new BasicNameValuePair("couponids",  discount_code_edittext.getText().toString()));


			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpPost httpPost  = new HttpPost(ConfigProperties.getQuickpay());
			
			UserHelper userhelper = new UserHelper();
			httpPost.setHeader("username",userhelper.getUserName());
			httpPost.setHeader("password",userhelper.getPassword());
			
			Message msg = new Message();         
			Bundle data = new Bundle();  

			try {
				httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				HttpResponse response = httpclient.execute(httpPost);
				HttpEntity resEntity = response.getEntity();
				if (resEntity != null) {
					String res = EntityUtils.toString(resEntity, java.nio.charset.Charset.forName("UTF-8").toString());
					data.putString("value", res);
					resEntity.consumeContent(); 
				}
			} catch (UnsupportedEncodingException e) {

				data.putString("Error", PayActivity.this.getResources().getString(R.string.T_NoNet_NoPreferential));
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				data.putString("Error", PayActivity.this.getResources().getString(R.string.T_NoNet_NoPreferential));
				e.printStackTrace();
			} catch (IOException e) {
				data.putString("Error", PayActivity.this.getResources().getString(R.string.T_NoNet_NoPreferential));
				e.printStackTrace();
			} catch (ParseException e) {
				data.putString("Error", PayActivity.this.getResources().getString(R.string.T_NoNet_NoPreferential));
				e.printStackTrace();
			} catch (Exception e) {
				data.putString("Error", PayActivity.this.getResources().getString(R.string.T_NoNet_NoPreferential));
				e.printStackTrace();
			}finally
			{
				msg.setData(data);         
				quickPayHandler.sendMessage(msg);
				httpclient.getConnectionManager().shutdown();
			}
		}
	};
	
	/**
	 * Reserves the coupon against the order before Alipay is called; the result goes to
	 * mixPayHandler. Its error text is the ForPay variant.
	 */
	Runnable mixPayRunnable = new Runnable() {
		@Override
		public void run() {
			HttpParams httpParameters = new BasicHttpParams();   
			// Set the timeout in milliseconds until a connection is established.   
			HttpConnectionParams.setConnectionTimeout(httpParameters, REQUEST_TIMEOUT);   
			// Set the default socket timeout (SO_TIMEOUT)    
			// in milliseconds which is the timeout for waiting for data.   
			HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT);
			List<NameValuePair> params = new ArrayList<NameValuePair>();         			
			params.add(new BasicNameValuePair("order_id", orderCode));
			params.add(new BasicNameValuePair("couponids",  discount_code_edittext.getText().toString()));


			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpPost httpPost  = new HttpPost(ConfigProperties.getMixPay());
			        			
			UserHelper userhelper = new UserHelper();
			httpPost.setHeader("username",userhelper.getUserName());
			httpPost.setHeader("password",userhelper.getPassword());
			
			Message msg = new Message();         
			Bundle data = new Bundle();  

			try {
				httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				HttpResponse response = httpclient.execute(httpPost);
				HttpEntity resEntity = response.getEntity();
				if (resEntity != null) {
					String res = EntityUtils.toString(resEntity, java.nio.charset.Charset.forName("UTF-8").toString());
					data.putString("value", res);
					resEntity.consumeContent(); 
				}
			} catch (UnsupportedEncodingException e) {

				data.putString("Error", PayActivity.this.getResources().getString(R.string.T_NoNet_NoPreferentialForPay));
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				data.putString("Error", PayActivity.this.getResources().getString(R.string.T_NoNet_NoPreferentialForPay));
				e.printStackTrace();
			} catch (IOException e) {
				data.putString("Error", PayActivity.this.getResources().getString(R.string.T_NoNet_NoPreferentialForPay));
				e.printStackTrace();
			} catch (ParseException e) {
				data.putString("Error", PayActivity.this.getResources().getString(R.string.T_NoNet_NoPreferentialForPay));
				e.printStackTrace();
			} catch (Exception e) {
				data.putString("Error", PayActivity.this.getResources().getString(R.string.T_NoNet_NoPreferentialForPay));
				e.printStackTrace();
			}finally
			{
				msg.setData(data);         
				mixPayHandler.sendMessage(msg);
				httpclient.getConnectionManager().shutdown();
			}
		}
	};

	/**
	 * Releases the coupon reserved by mix-pay; the result goes to cancelCouponHandler, which
	 * dismisses the dialog that cancelCoupon showed.
	 */
	Runnable cancelCouponRunnable = new Runnable() {
		@Override
		public void run() {
			HttpParams httpParameters = new BasicHttpParams();   
			// Set the timeout in milliseconds until a connection is established.   
			HttpConnectionParams.setConnectionTimeout(httpParameters, REQUEST_TIMEOUT);   
			// Set the default socket timeout (SO_TIMEOUT)    
			// in milliseconds which is the timeout for waiting for data.   
			HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT);
			List<NameValuePair> params = new ArrayList<NameValuePair>();         			
			params.add(new BasicNameValuePair("order_id", orderCode));
			params.add(new BasicNameValuePair("couponids",  discount_code_edittext.getText().toString()));


			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			String url = ConfigProperties.getCancelCouponUrl();
			HttpPost httpPost  = new HttpPost(url);
			
			UserHelper userhelper = new UserHelper();
			httpPost.setHeader("username",userhelper.getUserName());
			httpPost.setHeader("password",userhelper.getPassword());
			
			Message msg = new Message();         
			Bundle data = new Bundle();  

			try {
				httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				HttpResponse response = httpclient.execute(httpPost);
				HttpEntity resEntity = response.getEntity();
				if (resEntity != null) {
					String res = EntityUtils.toString(resEntity, java.nio.charset.Charset.forName("UTF-8").toString());
					data.putString("value", res);
					resEntity.consumeContent();
				}
			} catch (UnsupportedEncodingException e) {

				data.putString("Error", PayActivity.this.getResources().getString(R.string.T_NoNet_NoPreferentialForPay));
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				data.putString("Error", PayActivity.this.getResources().getString(R.string.T_NoNet_NoPreferentialForPay));
				e.printStackTrace();
			} catch (IOException e) {
				data.putString("Error", PayActivity.this.getResources().getString(R.string.T_NoNet_NoPreferentialForPay));
				e.printStackTrace();
			} catch (ParseException e) {
				data.putString("Error", PayActivity.this.getResources().getString(R.string.T_NoNet_NoPreferentialForPay));
				e.printStackTrace();
			} catch (Exception e) {
				data.putString("Error", PayActivity.this.getResources().getString(R.string.T_NoNet_NoPreferentialForPay));
				e.printStackTrace();
			}finally
			{
				msg.setData(data);
				cancelCouponHandler.sendMessage(msg);
				httpclient.getConnectionManager().shutdown();
			}
		}
	};

	/**
	 * A network error or success=false opens the retry dialog. A successful release always ends on
	 * PayFailedActivity, even after the user canceled the payment, because a release only follows
	 * a payment that did not complete.
	 */
	Handler cancelCouponHandler = new Handler()
	{
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			pd.dismiss();
			Bundle data = msg.getData();
			String error = data.getString("Error");
			if (error != null && !error.isEmpty()) {
				dialog();
				payButton.setEnabled(true);
			} else {
				String val = data.getString("value");
				try {
					boolean isSuccess = (new JSONObject(val)).getBoolean("success");
					if(!isSuccess){
						dialog();
					}else{

						Intent intent = new Intent();
						intent.setClass(PayActivity.this, PayFailedActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("BookProject",project);
						bundle.putSerializable("UploadTask", uploadTask);
						intent.putExtras(bundle);
						startActivity(intent);
						payButton.setEnabled(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast(getResources().getString(R.string.T_NoNet_NoPreferential));
					payButton.setEnabled(true);
				}catch (Exception e) {
					showToast(e.getMessage());
					payButton.setEnabled(true);
				}
			}
		}
	};
	
	/**
	 * On success it hands over to aliPay, which shows its own progress dialog. Otherwise it shows
	 * the server's "msg", and the FAIL status clears useCode, so the next press of Pay goes to
	 * Alipay for the full total without the coupon.
	 */
	Handler mixPayHandler = new Handler()
	{
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			pd.dismiss();
			Bundle data = msg.getData();
			String error = data.getString("Error");
			if (error != null && !error.isEmpty()) {
				showToast(error);
				payButton.setEnabled(true);
			} else {
				// Stays FAIL when the JSON cannot be parsed, so parse errors also take the failure
				// branch.
				int flag = FAIL;
				String val = data.getString("value");
				String quickPayMsg = null;
				try {
					JSONObject result = new JSONObject(val);
					boolean isSuccess = result.getBoolean("success");
					if(!isSuccess){
						quickPayMsg = result.getString("msg");
					}
					flag = isSuccess ? RQF_PAY : FAIL;
				} catch (JSONException e) {
					e.printStackTrace();
					showToast(getResources().getString(R.string.T_NoNet_NoPreferential));
				}catch (Exception e) {
					showToast(e.getMessage());
				}
				switch(flag){
					case RQF_PAY:
						aliPay();
						break;
					default:
						showToast(quickPayMsg);
						updateGetDiscountStatus(FAIL);
						showInputMethod(discount_code_edittext, true);
						discount_code_edittext.setSelection(discount_code_edittext.getText().length());
						payButton.setEnabled(true);
				}
			}
		}
	};

	/**
	 * On success it starts the order-count report and opens PaySuccessActivity; on failure it
	 * marks the code as failed and re-enables the quick-pay button.
	 */
	Handler quickPayHandler = new Handler()
	{
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			pd.dismiss();
			Bundle data = msg.getData();
			String error = data.getString("Error");
			if (error != null && !error.isEmpty()) {
				showToast(error);
				quickPayButton.setEnabled(true);
			} else {
				int flag = FAIL;
				String val = data.getString("value");
				String quickPayMsg = null;
				try {
					JSONObject result = new JSONObject(val);
					boolean isSuccess = result.getBoolean("success");
					if(!isSuccess){
						quickPayMsg = result.getString("msg");
					}
					flag = isSuccess ? RQF_PAY : FAIL;
				} catch (JSONException e) {
					e.printStackTrace();
					showToast(getResources().getString(R.string.T_NoNet_NoPreferential));
				}catch (Exception e) {
					showToast(e.getMessage());
				}

				Intent intent = new Intent();
				switch(flag){
					case RQF_PAY:
						intent.setClass(PayActivity.this, PaySuccessActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("BookProject",project);
						bundle.putSerializable("UploadTask", uploadTask);
						new Thread(orderCountRunnable).start();
						intent.putExtras(bundle);
						startActivity(intent);
						break;
					default:
						updateGetDiscountStatus(FAIL);
						showToast(quickPayMsg);
						quickPayButton.setEnabled(true);
				}
			}
		}
	};

	/**
	 * This handler does not use pd, because the lookup shows its progress with the inline progress
	 * bar.
	 */
	Handler preferentialHandler = new Handler()
	{
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			String error = data.getString("Error");
			if (error != null && !error.isEmpty()) {
				updateGetDiscountStatus(FAIL);
				showInputMethod(discount_code_edittext, true);
				discount_code_edittext.setSelection(discount_code_edittext.getText().length());
				showToast(error);
			} else {
				String val = data.getString("value");
				try {
					JSONObject result = new JSONObject(val);
					boolean isSuccess = result.getBoolean("success");
					if(isSuccess){
						// "price" is the discount amount that is subtracted from the total.
						float price = (float) result.getDouble("price");
						updateGetDiscountStatus(SUCCESS);
						discount_num.setText("- "+price + getResources().getString(R.string.T_Price_uint));
						DecimalFormat df = new DecimalFormat();
						df.setMaximumFractionDigits(2);
						df.setGroupingUsed(false);
						// For example, a total of "34.69" and a price of 5 give 29.69, formatted
						// to two decimals and parsed back; a price of 40 gives -5.31, which the
						// next check clamps to 0.
						total_fee_with_discount = Float.parseFloat(df.format(Float.parseFloat(total_fee) - price));
						// At zero or below nothing is left for Alipay, so the quick-pay button
						// replaces the normal pay button.
						if(total_fee_with_discount <= 0){
							total_fee_with_discount = 0;
							payButton.setVisibility(View.GONE);
							quickPayButton.setVisibility(View.VISIBLE);
						}
						real_pay_num.setText(getResources().getString(R.string.RealNeedToPay)+ total_fee_with_discount + getResources().getString(R.string.T_Price_uint));
					}else{
						updateGetDiscountStatus(FAIL);
						showInputMethod(discount_code_edittext, true);
						discount_code_edittext.setSelection(discount_code_edittext.getText().length());
						showToast(getResources().getString(R.string.CouponInvalid));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast(getResources().getString(R.string.T_NoNet_NoPreferential));
				}catch (Exception e) {
					showToast(e.getMessage());
				}
			}
		}
	};

	/**
	 * Fetches the Alipay settings with a GET. The "alipayconfigs" field is Base64-decoded and then
	 * DES-decrypted with password.
	 */
	Runnable getAlipayconfigsRunnable = new Runnable() { 
		@Override
		public void run() {
			String url =ConfigProperties.getAlipayconfigsUrl();  
			HttpClient httpclient = new DefaultHttpClient();  
			HttpGet get = new HttpGet(url);
			UserHelper userhelper = new UserHelper();
			get.setHeader("username",userhelper.getUserName());
			get.setHeader("password",userhelper.getPassword());
			Message msg = new Message();         
			Bundle data = new Bundle();  
			try {  
				HttpResponse response = httpclient.execute(get);  
				HttpEntity resEntity = response.getEntity();  
				if (resEntity != null) {  
					String res = EntityUtils.toString(resEntity, java.nio.charset.Charset.forName("UTF-8").toString());
					JSONObject enc = new JSONObject(res);
                  
					byte[] dec = Base64.decode(enc.getString("alipayconfigs"), Base64.DEFAULT);
                  
					String decontent = new String(decrypt(dec,password));
					// The first and last characters of the decrypted text are dropped before it is
					// parsed as a JSON object.
					JSONObject result = new JSONObject(decontent.substring(1, decontent.length()-1));
					// The Keys fields are static, so these values are shared by every later user
					// of Keys in the process.
					Keys.DEFAULT_PARTNER = result.getString("partner");
					Keys.DEFAULT_SELLER = result.getString("selleremail");
					Keys.PRIVATE = result.getString("privatekey");
					alipaynotifyurl = result.getString("alipaynotifyurl");
					resEntity.consumeContent(); 
				}else
				{
					// A response without a body also counts as a network error, so the handler
					// never goes on without settings.
					data.putString("Error", PayActivity.this.getResources().getString(R.string.T_NoNet));   
				}
			} catch (UnsupportedEncodingException e) {
				data.putString("Error", PayActivity.this.getResources().getString(R.string.T_NoNet));   
				e.printStackTrace();  
			} catch (ClientProtocolException e) {  
				data.putString("Error", PayActivity.this.getResources().getString(R.string.T_NoNet));   
				e.printStackTrace();  
			} catch (IOException e) {  
				data.putString("Error", PayActivity.this.getResources().getString(R.string.T_NoNet));   
				e.printStackTrace();  
			}catch (ParseException e) {  
				data.putString("Error", PayActivity.this.getResources().getString(R.string.T_NoNet));   
				e.printStackTrace();  
			}catch (JSONException e) {  
				data.putString("Error", PayActivity.this.getResources().getString(R.string.T_NoNet));   
				e.printStackTrace();  
			}catch (Exception e) {
				data.putString("Error", PayActivity.this.getResources().getString(R.string.T_NoNet));   
				e.printStackTrace();                  
			}finally{
				msg.setData(data);         
				getAlipayconfigsHandler.sendMessage(msg);
				httpclient.getConnectionManager().shutdown(); 
			}
		} 
	};
	
	/**
	 * Builds the order string, signs it with Keys.PRIVATE, URL-encodes the signature and appends
	 * the sign and sign_type fields. The string that is signed ends before those two fields.
	 */
	Handler getAlipayconfigsHandler = new Handler()
	{
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			pd.dismiss();
			String error = data.getString("Error");
			if (error != null && !error.isEmpty()) {
				showToast(error);
				if(useCode == true){
					cancelCoupon();
                }
				payButton.setEnabled(true);
			} else {
				try {
					String info = getNewOrderInfo();
					String sign = Rsa.sign(info, Keys.PRIVATE);
					sign = URLEncoder.encode(sign);
					// For example, the result looks like
					// partner="P"&…&_input_charset="UTF-8"&sign="…"&sign_type="RSA".
					info += "&sign=\"" + sign + "\"&" + getSignType();
					// start the pay.
					final String orderInfo = info;   // 完整的符合支付宝参数规范的订单信息
					Runnable payRunnable = new Runnable() {

						@Override
						public void run() {
							// 构造JHAlipay对象
							JHAlipay alipay = new JHAlipay(PayActivity.this,payHandler);
							// 调用支付接口
							String result = alipay.pay(orderInfo);
							// 构造Message对象
							Message msg = new Message();
							// The payment result reaches payHandler through this RQF_PAY message;
							// payHandler is also passed to the JHAlipay constructor.
							msg.what = RQF_PAY;
							msg.obj = result;
							// 通过Handler发送消息
							payHandler.sendMessage(msg);
						}
					};
					// 必须异步调用
					Thread payThread = new Thread(payRunnable);
					// JHAlipay.pay returns only when the payment ends, so it runs on its own
					// thread instead of the UI thread.
					payThread.start();
				} catch (Exception ex) {
					ex.printStackTrace();
					// Any failure while building or signing releases a reserved coupon, or else
					// shows the generic failure toast.
					if(useCode == true){
						cancelCoupon();
					}else
					{
						showToast(getResources().getString(R.string.T_Pay_Fail));
					}
					payButton.setEnabled(true);
				}
			}
		}
	};

	/**
	 * Reports the paid order to the order-count server. "payments" carries the discounted amount
	 * when a coupon was used, while "orderprice" always carries the full total. The order fields
	 * come from the OrderInfo extra.
	 */
	Runnable orderCountRunnable = new Runnable() {
		@Override
		public void run() {
			String url = ConfigProperties.getOrderCountServerUrl();
			HttpPost httpPost  = new HttpPost(url);
			UserHelper userhelper = new UserHelper();
			httpPost.setHeader("username",userhelper.getUserName());
			httpPost.setHeader("password",userhelper.getPassword());
			// Add your data
			List<NameValuePair> params = new ArrayList<NameValuePair>();			
			params.add(new BasicNameValuePair("orderid", orderCode));
			params.add(new BasicNameValuePair("orderprice", total_fee));
			if(useCode==false){
				params.add(new BasicNameValuePair("payments",total_fee));
			}else
			{
				params.add(new BasicNameValuePair("payments",String.valueOf(total_fee_with_discount)));
			}
			params.add(new BasicNameValuePair("customername", orderInfo.getConsignee()));
			params.add(new BasicNameValuePair("customerphone", orderInfo.getMobile()));
			params.add(new BasicNameValuePair("customermail",orderInfo.getEmail()));
			params.add(new BasicNameValuePair("customeraddr",orderInfo.getAddressDetail()));
			params.add(new BasicNameValuePair("appname",getResources().getString(R.string.app_name)));
			params.add(new BasicNameValuePair("appversion",getVersion()));
			params.add(new BasicNameValuePair("mobileos",orderInfo.getOs()));
			params.add(new BasicNameValuePair("createdtime",orderInfo.getCreatedtime()));
			params.add(new BasicNameValuePair("city",orderInfo.getCityCode()));
			params.add(new BasicNameValuePair("district",orderInfo.getCountyCode()));
			params.add(new BasicNameValuePair("zipcode",orderInfo.getPostCode()));
			params.add(new BasicNameValuePair("orderitemvos[0].productprice",orderInfo.getOrderitemprice()));
			params.add(new BasicNameValuePair("products[0].productcount",orderInfo.getNumber()));
			// Category 1 sends one product-type label and every other category sends the second
			// label.
			if(project.getBook().getProduct().getCategory() == 1)
			{
				params.add(new BasicNameValuePair("products[0].producttype","照片书"));
			}else
			{
				params.add(new BasicNameValuePair("products[0].producttype","台历"));
			}
			params.add(new BasicNameValuePair("products[0].productname",project.getBook().getProduct().getName()));
			Message msg = new Message();         
			Bundle data = new Bundle();  
			BasicHttpParams httpParameters = new BasicHttpParams();   
			// Set the timeout in milliseconds until a connection is established.   
			HttpConnectionParams.setConnectionTimeout(httpParameters, REQUEST_TIMEOUT);   
			// Set the default socket timeout (SO_TIMEOUT)    
			// in milliseconds which is the timeout for waiting for data.   
			HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT);   
			HttpClient httpclient = new DefaultHttpClient(httpParameters);

			try {
				// Add your data

				httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

				// Execute HTTP Post Request
				HttpResponse httpResponse = httpclient.execute(httpPost);

				// No charset is passed here, unlike the other requests, so the entity's declared
				// charset or the library default is used.
				String result = EntityUtils.toString(httpResponse.getEntity());

				data.putString("value", result);
				msg.setData(data);         
				// A message is posted only on success; every exception is emailed instead of being
				// shown to the user.
				orderCountHandler.sendMessage(msg);



			} catch (UnsupportedEncodingException e) {
				SendExceptionByEmail(e,null);					
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				SendExceptionByEmail(e,null);
				e.printStackTrace();
			} catch (IOException e) {
				SendExceptionByEmail(e,null);
				e.printStackTrace();
			} catch (Exception e) {
				SendExceptionByEmail(e,null);
				e.printStackTrace();
			}finally{
				httpclient.getConnectionManager().shutdown();
			}				
		}
	};

	/**
	 * A response that reports success=false or cannot be parsed is emailed as the raw response
	 * text.
	 */
	Handler orderCountHandler = new Handler()
	{
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			String val = data.getString("value");
			try {
				boolean isSuccess = (new JSONObject(val)).getBoolean("success");
				if(!isSuccess){
					SendExceptionByEmail(null,val);					
				}
			} catch (JSONException e) {
				SendExceptionByEmail(null,val);					
				e.printStackTrace();
			}
		}
	};

	/**
	 * Parses the string returned by JHAlipay through Result. A success reports the order and opens
	 * PaySuccessActivity. A cancel re-enables Pay and releases a coupon, but stays on this screen.
	 * Any other outcome with a coupon only releases it, and cancelCouponHandler later opens
	 * PayFailedActivity. Without a coupon, PayFailedActivity opens here.
	 */
	Handler payHandler = new Handler()
	{
		public void handleMessage(Message msg) {
			// The Result is built before the switch on msg.what, so msg.obj is cast to a String
			// for every message code.
			com.mirarex.pbandroid.alipay.Result result = new com.mirarex.pbandroid.alipay.Result((String) msg.obj);
				switch (msg.what) {
				case RQF_PAY:{
					Intent intent = new Intent();
					if(result.isPaySuccess()){
						new Thread(orderCountRunnable).start();
						intent.setClass(PayActivity.this, PaySuccessActivity.class);
					}else{
						if(result.isCanceled())
						{
							payButton.setEnabled(true);
		                    if(useCode == true){
								cancelCoupon();
							}
							return;
						}
						if(useCode == true){
							cancelCoupon();
							return;
						}
						intent.setClass(PayActivity.this, PayFailedActivity.class);
					}
					Bundle bundle = new Bundle();
					bundle.putSerializable("BookProject",project);
					bundle.putSerializable("UploadTask", uploadTask);
					intent.putExtras(bundle);
					startActivity(intent);
					payButton.setEnabled(true);
					break;
				}
				case RQF_LOGIN:
					// These branches send the coupon release whatever the value of useCode is.
					cancelCoupon();
					payButton.setEnabled(true);
					break;
				default:
					cancelCoupon();
					payButton.setEnabled(true);
					break;
				}
		}
	};

	/**
	 * Builds a DES key from the password bytes in the platform default charset and runs a single
	 * doFinal over the whole input. Wrong key or padding makes it throw, and the settings Runnable
	 * turns that into an "Error" message.
	 */
	public byte[] decrypt(byte[] src,String password) throws Exception {

		// --- Generate a key---------
		SecureRandom random = new SecureRandom();
		DESKeySpec desKey = new DESKeySpec(password.getBytes());
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey securekey = keyFactory.generateSecret(desKey);

		// Create a cipher
		Cipher cipher = Cipher.getInstance("DES");

		// Initialize the cipher with key and SecureRandom
		cipher.init(Cipher.DECRYPT_MODE, securekey, random);

		// decrypt the data
		return cipher.doFinal(src);
	}

	/**
	 * The only place where useCode changes. SUCCESS leaves the field disabled, so an accepted code
	 * cannot be edited without unchecking the box. LOADING leaves useCode as it was. NONE and the
	 * default case do the same things.
	 */
	private void updateGetDiscountStatus(int status){
		switch(status){
			case NONE:
				discount_code_progressbar.setVisibility(View.INVISIBLE);
				discount_code_Success_img.setVisibility(View.INVISIBLE);
				discount_code_Fail_img.setVisibility(View.INVISIBLE);
				discount_num.setVisibility(View.INVISIBLE);
				discount_code_edittext.setEnabled(true);
				discount_code_edittext.requestFocus();
				useCode = false;
				break;
			case SUCCESS:
				discount_code_progressbar.setVisibility(View.INVISIBLE);
				discount_code_Success_img.setVisibility(View.VISIBLE);
				discount_code_Fail_img.setVisibility(View.INVISIBLE);
				discount_num.setVisibility(View.VISIBLE);
				useCode = true;
				break;
			case FAIL:
				discount_code_progressbar.setVisibility(View.INVISIBLE);
				discount_code_Success_img.setVisibility(View.INVISIBLE);
				discount_code_Fail_img.setVisibility(View.VISIBLE);
				discount_num.setVisibility(View.INVISIBLE);
				discount_code_edittext.setEnabled(true);
				useCode = false;
				break;
			case LOADING:
				discount_code_progressbar.setVisibility(View.VISIBLE);
				discount_code_Success_img.setVisibility(View.INVISIBLE);
				discount_code_Fail_img.setVisibility(View.INVISIBLE);
				discount_num.setVisibility(View.INVISIBLE);
				break;
			default:
				discount_code_progressbar.setVisibility(View.INVISIBLE);
				discount_code_Success_img.setVisibility(View.INVISIBLE);
				discount_code_Fail_img.setVisibility(View.INVISIBLE);
				discount_num.setVisibility(View.INVISIBLE);
				discount_code_edittext.setEnabled(true);
				useCode = false;
				break;
		}
	}

	/**
	 * Shows pd first, because cancelCouponHandler dismisses it when the release request finishes.
	 */
	private void cancelCoupon(){
		pd = JHProgressDialog.show(PayActivity.this, null, getResources().getString(R.string.T_CancelCoupon));
		new Thread(cancelCouponRunnable).start();
	}
	/**
	 * Retry prompt for a failed coupon release. OK calls cancelCoupon again, which can lead back
	 * here until the release succeeds or the user presses Cancel. Touching outside the dialog does
	 * not close it.
	 */
	private void dialog() { 
		final Dialog dialog = new Dialog(this, R.style.JHDialog); 
		dialog.setContentView(R.layout.dialog_general);
		Button buttonOK = (Button)dialog.findViewById(R.id.dialog_button_ok);
		Button buttonCancel = (Button)dialog.findViewById(R.id.dialog_button_cancel);
		TextView dialogTitle = (TextView)dialog.findViewById(R.id.dialog_title);
		TextView dialogMessage = (TextView)dialog.findViewById(R.id.dialog_message);
		buttonOK.setBackgroundResource(R.drawable.green_style);
		buttonOK.setText(R.string.T_Ok);
		dialogTitle.setText(getResources().getString(R.string.T_CancelCoupon_Failed));
		dialogMessage.setText(R.string.T_Retry);
		
		dialog.setCanceledOnTouchOutside(false);

		buttonOK.setOnClickListener(new android.view.View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				cancelCoupon();
			}});
		buttonCancel.setBackgroundResource(R.drawable.grey_style);
		buttonCancel.setText(R.string.T_Cancel);
		buttonCancel.setOnClickListener(new android.view.View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}});
		dialog.show();
	} 

	/**
	 * Builds the mail body from the exception's stack trace and its cause chain, or from message
	 * when ex is null. The mail is sent on a background task with SMTP port 25 and authentication.
	 * It always returns true, whatever the send result is.
	 */
	private boolean SendExceptionByEmail(Throwable ex,String message)
	{
		String result = null;
		if (null != ex) {
			Writer writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			ex.printStackTrace(printWriter);
			Throwable cause = ex.getCause();
			while (cause != null) {
				cause.printStackTrace(printWriter);
				cause = cause.getCause();
			}
			printWriter.close();
			result = writer.toString();
		} else {
			result = message;
		}
		final String subject = "Android order count server error";
		final String content = result;
		AsyncTask<String, Integer, Boolean> sendTask = new AsyncTask<String, Integer, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {
				try {
					String errorEmail = ConfigProperties.getErrorMail();
					String receiveEmail = ConfigProperties.getErrorMailReciver();
					String pwd = ConfigProperties.getErrorMailPwd();
					String host = ConfigProperties.getMailHost();
					MailSenderInfo mailInfo = new MailSenderInfo();
					mailInfo.setMailServerHost(host);
					mailInfo.setMailServerPort("25");
					mailInfo.setValidate(true);
					mailInfo.setUserName(errorEmail);
					mailInfo.setPassword(pwd);// 您的邮箱密码
					mailInfo.setFromAddress(errorEmail);
					mailInfo.setToAddress(receiveEmail);
					mailInfo.setSubject(params[1]);
					mailInfo.setContent(params[0]);
					// 这个类主要来发送邮件
					MailSendHelp sms = new MailSendHelp();
					boolean result = sms.sendTextMail(mailInfo);// 发送文体格式
					return result;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
			}

		};
		// The argument order matters: doInBackground reads params[0] as the content and params[1]
		// as the subject.
		sendTask.execute(content, subject);
		return true;
	}

	/**
	 * get the sign type.
	 * 
	 */
	private String getSignType() {
		return "sign_type=\"RSA\"";
	}

	/**
	 * Asks the user to confirm leaving an unpaid order. OK opens HomeActivity, passing
	 * AblumHome=false for category 2, and finishes this screen; Cancel only closes the dialog.
	 */
	private void showDialog() {
		final Dialog dialog = new Dialog(this, R.style.JHDialog); 
		dialog.setContentView(R.layout.dialog_general);
		Button buttonOK = (Button)dialog.findViewById(R.id.dialog_button_ok);
		Button buttonCancel = (Button)dialog.findViewById(R.id.dialog_button_cancel);
		TextView dialogTitle = (TextView)dialog.findViewById(R.id.dialog_title);
		TextView dialogMessage = (TextView)dialog.findViewById(R.id.dialog_message);
		buttonOK.setBackgroundResource(R.drawable.delete_style);	
		buttonCancel.setBackgroundResource(R.drawable.grey_style);
		buttonOK.setText(R.string.T_Give_up_Config);
		buttonCancel.setText(R.string.T_Cancel);
		dialogTitle.setText(R.string.T_Order_Not_Pay);
		dialogMessage.setText(R.string.T_Give_Up_Pay);
		buttonOK.setOnClickListener(new android.view.View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent();
				if(project.getBook().getProduct().getCategory() == 2){
					intent.putExtra("AblumHome", false);
				}
				intent.setClass(PayActivity.this, HomeActivity.class);
				startActivity(intent);
				finish();
				}});
		buttonCancel.setOnClickListener(new android.view.View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				}});
		dialog.show();
	}

	/**
	 * The field order and quoting of this string are exactly what gets signed, so any change here
	 * changes the signature. Only notify_url is URL-encoded; every other value is inserted as it
	 * is.
	 */
	private String getNewOrderInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append("partner=\"");
		sb.append(Keys.DEFAULT_PARTNER);
		sb.append("\"&seller_id=\"");
		sb.append(Keys.DEFAULT_SELLER);
		          
		sb.append("\"&out_trade_no=\"");
		sb.append(orderCode);
		          
		sb.append("\"&subject=\"");
		sb.append(project.getBook().getProduct().getName());
		       
		sb.append("\"&body=\"");
		sb.append(project.getBook().getProduct().getDescription());
		 	    
		sb.append("\"&total_fee=\"");
		// With a coupon, the discounted float is written through its default text form, so 29.69f
		// becomes "29.69".
		if(useCode == false){
			sb.append(total_fee);
		}else
		{
			sb.append(total_fee_with_discount);
		}
		
		       
		sb.append("\"&notify_url=\"");
		
		// 网址需要做URL编码
		sb.append(URLEncoder.encode(alipaynotifyurl));
		            
		sb.append("\"&service=\"mobile.securitypay.pay");
		    
		sb.append("\"&payment_type=\"1");
		 
		sb.append("\"&_input_charset=\"UTF-8");
		        
		sb.append("\"");

		return new String(sb);
	}	

	/**
	 * Sent as "appversion" in the order-count report; if the package lookup fails, "unknown" is
	 * returned.
	 */
	@Override
	public String getVersion() {
		try {  
			PackageManager manager = this.getPackageManager();  
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);  
			return info.versionName;  
		} catch (Exception e) {  
			e.printStackTrace();  
		}
		return "unknown";  
	}

	/**
	 * Copies each character of the code into its box and clears the rest; for example "AB3" fills
	 * boxes 0–2 and empties boxes 3–9.
	 */
	protected void updateCodes() {
		for (int i = 0; i < capacity; ++i) {
			if (i < discount_code_edittext.getText().length()) {
				codes.get(i).setText(discount_code_edittext.getText().toString().subSequence(i, i + 1));
			} else {
				codes.get(i).setText("");
			}
		}
	}

	/**
	 * Also switches focusability. With flag false the field cannot take focus, so its click
	 * listener has to make it focusable again before the keyboard can show.
	 */
	private void showInputMethod(EditText et, boolean flag) {
		if (null != et) {
			// 设置可获得焦点
			et.setFocusable(flag);
			et.setFocusableInTouchMode(flag);
			if(flag == true)
			{
				et.requestFocus();
			}

			// 获取输入法管理器
			InputMethodManager inputManager = (InputMethodManager) et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if(flag == true)
			{
				inputManager.showSoftInput(et, 0);
			}else
			{
				inputManager.hideSoftInputFromWindow(et.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Finds the boxes by the resource names code_num_0 to code_num_9, so the layout must define
	 * all ten; a missing id stores null in codes.
	 */
	private void initCodes() {
		codes = new Vector<BorderTextView>(capacity);
		ApplicationInfo appInfo = getApplicationInfo();
		BorderTextView tmpTV = null;

		for (int i = 0; i < capacity; ++i) {
			int resID = getResources().getIdentifier("code_num_" + i, "id", appInfo.packageName);
			tmpTV = (BorderTextView) findViewById(resID);
			codes.add(tmpTV);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always opens the abandon dialog instead of leaving, and super.onKeyDown is never
		// called for any key.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			showDialog();
		}
		return false;
	}
}
