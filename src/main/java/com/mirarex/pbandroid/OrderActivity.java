/*
 * Collects delivery details and a quantity for a book project, posts them as an order to the order
 * server, and on success hands the reply to PayActivity. Saved delivery details are loaded from
 * SharedPreferences in onCreate and edited through the form and the region picker. valid() copies
 * them back into deliveryInfo, and they are saved before the request is sent. Slow work runs on
 * plain threads: addressRunnable parses the region asset into country, and runnable performs the
 * HTTP POST. Each reports back through its own Handler on the main thread, which dismisses the
 * shared progress dialog pd. The submit thread fills orderInfo and zipFileName, which the reply
 * handler then reads.
 */
package com.mirarex.pbandroid;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirarex.pbandroid.domain.BookProject;
import com.mirarex.pbandroid.domain.Country;
import com.mirarex.pbandroid.domain.DeliveryInfo;
import com.mirarex.pbandroid.domain.Order;
import com.mirarex.pbandroid.helper.AddressUtils;
import com.mirarex.pbandroid.helper.UserHelper;
import com.mirarex.pbandroid.util.ConfigProperties;
import com.mirarex.pbandroid.util.DialogListener;
import com.mirarex.pbandroid.util.NetStatus;
import com.mirarex.pbandroid.util.RegexChk;
import com.mirarex.pbandroid.view.AddAndSubText;
import com.mirarex.pbandroid.view.AddressPickerDialog;
import com.mirarex.pbandroid.view.JHProgressDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects the launching intent to carry the BookProject, coverBitmap and Price extras, which
 * onCreate reads before any view is filled.
 */
public class OrderActivity extends BaseActivity {
	/**
	 * Preferences file name; saveDeliveryInfo and getDeliveryInfo must use the same keys inside it
	 * for the form to be pre-filled on the next visit.
	 */
	public final static String PREFS_NAME = "DeliveryInfoPrefsFile1";
	private static final int REQUEST_TIMEOUT = 10 * 1000;// 设置请求超时10秒钟
	private static final int SO_TIMEOUT = 10 * 1000; // 设置等待数据超时时间10秒钟
	private EditText etRecipient = null;// 收件人姓名
	private EditText etMobile = null; // 电话
	private EditText etAddress = null; // 详细地址
	private EditText etPostCode = null; // 邮编
	private EditText etEmail = null; // 邮箱
	private TextView txtAmount = null; // 总计
	private TextView tvProvince = null;// 地区 非请求焦点
	private EditText etProvince = null;// 地区 请求焦点
	private DeliveryInfo deliveryInfo = null;
	/**
	 * Unit price from the intent; it is multiplied by quantity for both the displayed total and
	 * the price sent to the server.
	 */
	private float price = 0.0f;// 单本价格
	/**
	 * Starts at 1 so the first total shown equals price; after that it follows the AddAndSubText
	 * value.
	 */
	private int quantity = 1;// 购买数量
	private BookProject project = null;
	/**
	 * Set to productId + ".zip" by the submit thread and read by the reply handler to pick this
	 * item's work id from workidlist.
	 */
	private String zipFileName = "";// 作品文件名zip
	/**
	 * Built by the submit thread from deliveryInfo and passed to PayActivity on success.
	 */
	private Order orderInfo;
	/**
	 * One progress dialog shared by the address load and the order submit; each handler dismisses
	 * the instance that was shown last.
	 */
	private JHProgressDialog pd;
	/**
	 * Region tree parsed once from assets; null means it is not loaded yet, which makes the region
	 * views start addressRunnable instead of opening the picker.
	 */
	private Country country = null;
	/**
	 * Path of a cover image file that onDestroy deletes.
	 */
	private String coverBitmapPath = "";
	private ImageView ivProduct = null;

	/**
	 * Watches external MediaStore images; it is registered in onCreate and unregistered in
	 * onDestroy.
	 */
	private ContentObserver imagesObserver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The project is passed back to CurlActivity on return and forward to PayActivity on
		// success.
		project = (BookProject) bundle.getSerializable("BookProject");
		coverBitmapPath = bundle.getString("coverBitmap");

		txtAmount = (TextView) findViewById(R.id.txtAmount);
		price = bundle.getFloat("Price");
		// The first total is the unit price alone because quantity starts at 1.
		txtAmount.setText(price + getResources().getString(R.string.T_Price_uint));
		ivProduct = (ImageView) findViewById(R.id.ivProduct);
		ivProduct.setImageBitmap(BitmapFactory.decodeFile(coverBitmapPath));
		final AddAndSubText text = (AddAndSubText) findViewById(R.id.samrtText);

		text.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Integer.parseInt needs the widget text to be a plain integer.
				quantity = Integer.parseInt((s.toString()));
				// Example: price 19.9f and quantity 3 give a float near 59.7; rounding to two
				// places half up shows 59.7 followed by the price unit.
				BigDecimal b = new BigDecimal(price * quantity);
				txtAmount.setText(b.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue()
						+ getResources().getString(R.string.T_Price_uint));
			}
		});

		// Must run before the fields below are filled, since deliveryInfo stays null until it
		// does.
		getDeliveryInfo();

		etRecipient = (EditText) findViewById(R.id.etRecipient);
		etRecipient.setText(deliveryInfo.getRecipient());

		etMobile = (EditText) findViewById(R.id.etMobile);
		etMobile.setText(deliveryInfo.getMobile());

		etAddress = (EditText) findViewById(R.id.etAddress);
		etAddress.setText(deliveryInfo.getAddress());

		etPostCode = (EditText) findViewById(R.id.etPostCode);
		etPostCode.setText(deliveryInfo.getPostCode());

		etEmail = (EditText) findViewById(R.id.etEmail);
		etEmail.setText(deliveryInfo.getEmail());
		tvProvince = (TextView) findViewById(R.id.tvProvince);

		// A missing code at any level counts as no region chosen, so a partial saved selection
		// shows the select prompt.
		if (deliveryInfo.getCountyCode().isEmpty() || deliveryInfo.getCityCode().isEmpty()
				|| deliveryInfo.getProvinceCode().isEmpty()) {
			tvProvince.setText(getResources().getString(R.string.T_Please_select)
					+ getResources().getString(R.string.T_Dot));
		} else {
			String address = deliveryInfo.getProvince() + " " + deliveryInfo.getCity() + " "
					+ deliveryInfo.getCounty();
			// Long labels are cut to 16 characters plus the T_Dot text; a 20-character province,
			// city and county string keeps only its first 16.
			if (address.length() > 16) {
				address = address.substring(0, 16) + getResources().getString(R.string.T_Dot);
			}
			tvProvince.setText(address);
		}
		tvProvince.setSingleLine(true);
		tvProvince.setEllipsize(TextUtils.TruncateAt.END);

		tvProvince.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// On first use the region data is loaded off the main thread, and addressHandler
				// opens the picker once loading ends.
				if (null == country) {
					pd = JHProgressDialog.show(OrderActivity.this, null,
							getResources().getString(R.string.T_Loading_short));
					new Thread(addressRunnable).start();
				} else {
					// The picker is given the stored province, city and county names and reports
					// the user's choice through dialogListener.
					AddressPickerDialog addressDialog = new AddressPickerDialog(OrderActivity.this, dialogListener,
							deliveryInfo.getProvince(), deliveryInfo.getCity(),
							deliveryInfo.getCounty(), country);

					addressDialog.setTitle(getResources().getString(R.string.T_Please_select)
							+ getResources().getString(R.string.T_Area_text));
					addressDialog.show();

					WindowManager m = getWindowManager();
					Display d = m.getDefaultDisplay(); // 获取屏幕宽、高
					Window dialogWindow = addressDialog.getWindow();
					WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
					p.width = d.getWidth(); // 宽度设置为屏幕宽度
					// An x and y of zero remove any offset from the dialog's gravity position.
					p.x = 0;
					p.y = 0;
					dialogWindow.setAttributes(p);
				}

			}
		});

		etProvince = (EditText) findViewById(R.id.etProvince);
		// TYPE_NULL keeps the keyboard from opening; this field only acts as a focusable trigger
		// for the same picker that tvProvince opens by click.
		etProvince.setInputType(InputType.TYPE_NULL);

		etProvince.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Only gaining focus opens the picker; losing focus does nothing.
				if (hasFocus) {

					if (null == country) {
						pd = JHProgressDialog.show(OrderActivity.this, null,
								getResources().getString(R.string.T_Loading_short));
						new Thread(addressRunnable).start();
					} else {
						AddressPickerDialog addressDialog = new AddressPickerDialog(OrderActivity.this,
								dialogListener, deliveryInfo.getProvince(), deliveryInfo.getCity(),
								deliveryInfo.getCounty(), country);

						addressDialog.setTitle(getResources().getString(R.string.T_Please_select)
								+ getResources().getString(R.string.T_Area_text));
						addressDialog.show();

						WindowManager m = getWindowManager();
						Display d = m.getDefaultDisplay(); // 获取屏幕宽、高
						Window dialogWindow = addressDialog.getWindow();
						WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
						p.width = d.getWidth(); // 宽度设置为屏幕宽度
						p.x = 0;
						p.y = 0;
						dialogWindow.setAttributes(p);
					}

				}
			}
		});

		Button submitButton = (Button) findViewById(R.id.btnSubmit);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked first, so an offline tap shows a toast without touching validation or
				// saved data.
				if (NetStatus.getNetState(getApplicationContext()) == NetStatus.NET_NOT_PREPARE) {
					showToast(getResources().getString(R.string.T_Order_fail_Net));
				} else {
					// valid() also copies the form values into deliveryInfo, so it must run before
					// saveDeliveryInfo and the submit thread.
					if (!valid())
						return;
					pd = JHProgressDialog.show(OrderActivity.this, null, getResources().getString(
							R.string.T_Submitting_Order)
							+ getResources().getString(R.string.T_Wait)
							+ getResources().getString(R.string.T_Dot));
					// Saving here means the next order form starts pre-filled even if this submit
					// fails.
					saveDeliveryInfo();
					// The HTTP call blocks, so it runs on a new thread; the result comes back
					// through handler.
					new Thread(runnable).start();
				}
			}
		});

		Button returnButton = (Button) findViewById(R.id.btnReturn);
		returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns to CurlActivity with the same project and closes this screen instead of
				// relying on the back stack.
				Intent intent = new Intent();
				intent.setClass(OrderActivity.this, CurlActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("BookProject", project);
				intent.putExtras(mBundle);
				startActivity(intent);
				finish();
			}
		});

		// ImagesObserver is subclassed here so that a media store change sends the user to
		// GallerySelectActivity whenever checkSelectedList returns false.
		imagesObserver = new ImagesObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				if (!checkSelectedList()) {
					Intent intent = new Intent();
					intent.setClass(OrderActivity.this, GallerySelectActivity.class);
					startActivity(intent);
					finish();
				}
			}
		};

		// Passing true also delivers changes for URIs below the images URI.
		getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, imagesObserver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back behaves like the return button; the key is reported as unhandled (false) either
		// way.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.setClass(OrderActivity.this, CurlActivity.class);
			Bundle mBundle = new Bundle();
			mBundle.putSerializable("BookProject", project);
			intent.putExtras(mBundle);
			startActivity(intent);
			finish();
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		// Unregistering first stops onChange from starting activities after this one is gone.
		getContentResolver().unregisterContentObserver(imagesObserver);
		File coverBitmap = new File(coverBitmapPath);
		if (coverBitmap.exists()) {
			coverBitmap.delete();
		}
		BitmapDrawable bd = (BitmapDrawable) ivProduct.getDrawable();
		// The ImageView is cleared before the bitmap is recycled so that it never draws a recycled
		// bitmap.
		ivProduct.setImageResource(0);
		// Removing the callback detaches the drawable from the view.
		bd.setCallback(null);
		if (bd.getBitmap() != null) {
			bd.getBitmap().recycle();
		}

		super.onDestroy();
	}

	/**
	 * Writes every delivery field under fixed keys; commit writes synchronously, so the data is
	 * stored before the submit thread starts.
	 */
	private void saveDeliveryInfo() {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("Address", deliveryInfo.getAddress());
		editor.putString("City", deliveryInfo.getCity());
		// The Country key stores the country code, not a name.
		editor.putString("Country", deliveryInfo.getCountryCode());
		editor.putString("County", deliveryInfo.getCounty());
		editor.putString("Province", deliveryInfo.getProvince());

		editor.putString("CityCode", deliveryInfo.getCityCode());
		editor.putString("CountyCode", deliveryInfo.getCountyCode());
		editor.putString("ProvinceCode", deliveryInfo.getProvinceCode());

		editor.putString("Email", deliveryInfo.getEmail());
		editor.putString("Mobile", deliveryInfo.getMobile());
		editor.putString("PostCode", deliveryInfo.getPostCode());
		editor.putString("Recipient", deliveryInfo.getRecipient());
		editor.commit();
	}

	/**
	 * Rebuilds deliveryInfo from the preferences file, using empty-string defaults so that a first
	 * visit yields empty strings rather than nulls.
	 */
	private void getDeliveryInfo() {
		deliveryInfo = new DeliveryInfo();
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		deliveryInfo.setAddress(sp.getString("Address", ""));
		deliveryInfo.setCity(sp.getString("City", ""));
		deliveryInfo.setCounty(sp.getString("County", ""));
		deliveryInfo.setProvince(sp.getString("Province", ""));

		deliveryInfo.setCityCode(sp.getString("CityCode", ""));
		deliveryInfo.setCountyCode(sp.getString("CountyCode", ""));
		deliveryInfo.setProvinceCode(sp.getString("ProvinceCode", ""));

		deliveryInfo.setEmail(sp.getString("Email", ""));
		deliveryInfo.setMobile(sp.getString("Mobile", ""));
		deliveryInfo.setPostCode(sp.getString("PostCode", ""));
		deliveryInfo.setRecipient(sp.getString("Recipient", ""));

		// Holds the saved country code until addressRunnable replaces it with the code from the
		// loaded region data.
		deliveryInfo.setCountryCode(sp.getString("Country", ""));
	}

	/**
	 * Checks fields in form order and stops at the first failure, showing a toast and focusing
	 * that field. Each field that passes is written into deliveryInfo, so a failed run can leave
	 * earlier fields updated.
	 */
	private boolean valid() {
		if (etRecipient.getText().toString().equals("")) {
			showToast(getResources().getString(R.string.T_Receiver_Needed));
			etRecipient.requestFocus();
			return false;
		} else {
			deliveryInfo.setRecipient(etRecipient.getText().toString());
		}

		// The mobile number is trimmed before both the empty check and RegexChk.checkCellPhone.
		String cellPhone = etMobile.getText().toString().trim();
		if (cellPhone.equals("")) {
			showToast(getResources().getString(R.string.T_Phone_Needed));
			etMobile.requestFocus();
			return false;
		} else if (!RegexChk.checkCellPhone(cellPhone)) {
			showToast(getResources().getString(R.string.T_Phone_Format_Error));
			etMobile.requestFocus();
			return false;
		} else {
			deliveryInfo.setMobile(cellPhone);
		}

		// Region codes come only from saved preferences or from dialogListener, never from typed
		// text.
		if (deliveryInfo.getProvinceCode().isEmpty() || deliveryInfo.getCityCode().isEmpty()
				|| deliveryInfo.getCountyCode().isEmpty()) {
			showToast(getResources().getString(R.string.T_Please_select)
					+ getResources().getString(R.string.T_Area_text));
			tvProvince.requestFocus();
			return false;
		}

		if (etAddress.getText().toString().equals("")) {
			showToast(getResources().getString(R.string.T_Address_Needed));
			etAddress.requestFocus();
			return false;
		} else {
			deliveryInfo.setAddress(etAddress.getText().toString());
		}

		String email = etEmail.getText().toString().trim();
		if (email.equals("")) {
			showToast(getResources().getString(R.string.T_Email_Needed));
			etEmail.requestFocus();
			return false;
		} else if (!RegexChk.checkEmail(email)) {
			showToast(getResources().getString(R.string.T_Email_Format_Error));
			etEmail.requestFocus();
			return false;
		} else {
			deliveryInfo.setEmail(etEmail.getText().toString());
		}

		String postCode = etPostCode.getText().toString().trim();
		// The post code is optional: an empty value passes and is stored as empty, replacing any
		// saved code.
		if (!postCode.isEmpty()) {
			if (!RegexChk.checkPostcode(postCode)) {
				showToast(getResources().getString(R.string.T_PostCode_Format_Error));
				etPostCode.requestFocus();
				return false;
			} else {
				deliveryInfo.setPostCode(postCode);
			}

		} else {
			deliveryInfo.setPostCode(postCode);
		}
		return true;
	}

	/**
	 * Receives the picker's choice and stores the codes and names together, so the request codes
	 * and the label stay in step.
	 */
	DialogListener dialogListener = new DialogListener() {
		@Override
		public void setAddress(String province_code, String province, String city_code, String city,
				String county_code, String county) {
			deliveryInfo.setProvinceCode(province_code);
			deliveryInfo.setCityCode(city_code);
			deliveryInfo.setCountyCode(county_code);

			deliveryInfo.setProvince(province);
			deliveryInfo.setCity(city);
			deliveryInfo.setCounty(county);
			String address = province + " " + city + " " + county;
			// The same 16-character cut as the label built in onCreate.
			if (address.length() > 16) {
				address = address.substring(0, 16) + getResources().getString(R.string.T_Dot);
			}
			tvProvince.setText(address);

			// After a region is chosen, focus moves on to the detail address and the soft keyboard
			// is toggled for typing.
			etAddress.requestFocus();
			InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

		}
	};

	/**
	 * Runs on a worker thread; the null check keeps a second start from parsing the asset again.
	 */
	Runnable addressRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if (null == country) {
					AddressUtils addressUtils = new AddressUtils();
					InputStream inputStream = getAssets().open("country_province_city_county.xml"); // assets里的地区信息
					country = addressUtils.getCountry(inputStream);
					// The order request's country parameter comes from here, replacing any saved
					// country code.
					deliveryInfo.setCountryCode(country.getCode());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Sent even after an IOException, so the progress dialog is always dismissed.
			addressHandler.sendEmptyMessage(0);
		}
	};

	/**
	 * Created on the main thread together with the activity, so handleMessage runs there and may
	 * touch views and dialogs.
	 */
	Handler addressHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Dismisses the dialog shown by the click or focus handler that started
			// addressRunnable.
			pd.dismiss();
			AddressPickerDialog addressDialog = new AddressPickerDialog(OrderActivity.this, dialogListener,
					deliveryInfo.getProvince(), deliveryInfo.getCity(), deliveryInfo.getCounty(), country);
			addressDialog.setTitle(getResources().getString(R.string.T_Please_select)
					+ getResources().getString(R.string.T_Area_text));
			addressDialog.show();

			WindowManager m = getWindowManager();
			Display d = m.getDefaultDisplay(); // 获取屏幕宽、高
			Window dialogWindow = addressDialog.getWindow();
			WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
			p.width = d.getWidth(); // 宽度设置为屏幕宽度
			p.x = 0;
			p.y = 0;
			dialogWindow.setAttributes(p);
		};

	};

	// 提交请求
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Builds a form-encoded POST from deliveryInfo and mirrors each value into orderInfo.
			// It always posts exactly one message to handler: "value" holds the body on success,
			// and "Error" is set on any I/O failure.
			String url = ConfigProperties.getOrderServerUrl();
			HttpPost httpPost = new HttpPost(url);

			UserHelper userHelper = new UserHelper();
			// Credentials from UserHelper travel as request headers rather than form fields.
			httpPost.setHeader("username", userHelper.getUserName());
			httpPost.setHeader("password", userHelper.getPassword());
			// 基本参数
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("country", deliveryInfo.getCountryCode()));
			orderInfo = new Order();
			orderInfo.setCountryCode(deliveryInfo.getCountryCode());
			params.add(new BasicNameValuePair("province", deliveryInfo.getProvinceCode()));
			orderInfo.setProvinceCode(deliveryInfo.getProvinceCode());
			params.add(new BasicNameValuePair("city", deliveryInfo.getCityCode()));
			orderInfo.setCityCode(deliveryInfo.getCityCode());
			params.add(new BasicNameValuePair("district", deliveryInfo.getCountyCode()));
			orderInfo.setCountyCode(deliveryInfo.getCountyCode());
			params.add(new BasicNameValuePair("zipcode", deliveryInfo.getPostCode()));
			orderInfo.setPostCode(deliveryInfo.getPostCode());
			params.add(new BasicNameValuePair("email", deliveryInfo.getEmail()));
			orderInfo.setEmail(deliveryInfo.getEmail());
			params.add(new BasicNameValuePair("addressDetail", deliveryInfo.getAddress()));
			orderInfo.setAddressDetail(deliveryInfo.getAddress());
			params.add(new BasicNameValuePair("consignee", deliveryInfo.getRecipient()));
			orderInfo.setConsignee(deliveryInfo.getRecipient());
			params.add(new BasicNameValuePair("mobile", deliveryInfo.getMobile()));
			orderInfo.setMobile(deliveryInfo.getMobile());

			// Order 内容
			params.add(new BasicNameValuePair("orderitemvos[0].orderitemprice", String.valueOf(new BigDecimal(
					price * quantity).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue())));
			// orderInfo keeps the unit price while the form sends the rounded total; for example,
			// price 12.5 and quantity 2 send 25.0 but store 12.5.
			orderInfo.setOrderitemprice(String.valueOf(price));
			params.add(new BasicNameValuePair("orderitemvos[0].number", String.valueOf(quantity)));// 作品下单数量
			orderInfo.setNumber(String.valueOf(quantity));
			// The product id doubles as the template id and as the base of the work file name.
			String productId = project.getBook().getProduct().getPid();
			params.add(new BasicNameValuePair("orderitemvos[0].productid", productId));// productid
			orderInfo.setProductId(String.valueOf(productId));
			// Kept in the field so that handler can match this name in the reply's workidlist.
			zipFileName = productId + ".zip";// zipfile
			params.add(new BasicNameValuePair("orderitemvos[0].workfilename", zipFileName));// zipfile
			params.add(new BasicNameValuePair("orderitemvos[0].templateid", productId));// templateid
			// The getVersion and getPhoneInfo results are joined into a single appversion value.
			params.add(new BasicNameValuePair("appversion", "appVersion:\\n" + getVersion() + "phone Info : \\n"
					+ getPhoneInfo()));
			Message msg = new Message();
			Bundle data = new Bundle();

			BasicHttpParams httpParams = new BasicHttpParams();
			// Ten seconds for connecting and ten for each read, so a stalled server ends in the
			// IOException branch.
			HttpConnectionParams.setConnectionTimeout(httpParams, REQUEST_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
			HttpClient httpclient = new DefaultHttpClient(httpParams);

			try {
				// 设置请求参数项

				httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				// 执行请求操作，并拿到结果（同步阻塞）
				HttpResponse response = httpclient.execute(httpPost);
				// 获取结果实体
				String result = EntityUtils.toString(response.getEntity());
				// handler tells success from failure by which key is present.
				data.putString("value", result);
				msg.setData(data);
				handler.sendMessage(msg);

			} catch (UnsupportedEncodingException e) {
				// All three failures report the same timeout text.
				data.putString("Error", getResources().getString(R.string.T_Order_fail_TimeOut));
				msg.setData(data);
				handler.sendMessage(msg);
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				data.putString("Error", getResources().getString(R.string.T_Order_fail_TimeOut));
				msg.setData(data);
				handler.sendMessage(msg);
				e.printStackTrace();
			} catch (IOException e) {
				data.putString("Error", getResources().getString(R.string.T_Order_fail_TimeOut));
				msg.setData(data);
				handler.sendMessage(msg);
				e.printStackTrace();
			} finally {
				// Releases the connection whether or not the request succeeded.
				httpclient.getConnectionManager().shutdown();
			}
		}
	};

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Always dismisses the submit progress dialog before looking at the result.
			pd.dismiss();
			Bundle data = msg.getData();
			String error = data.getString("Error");
			JSONObject result;
			// An Error entry means no response body was read.
			if (error != null && !error.isEmpty()) {
				showToast(error);
			} else {
				String val = data.getString("value");
				try {
					result = new JSONObject(val);
					// getBoolean throws JSONException if "success" is missing, which lands in the
					// catch below with the try-later toast.
					boolean isSuccess = result.getBoolean("success");
					if (isSuccess) { // 下单成功
						float shippingfee = (float) result.getDouble("shippingfee");// 运费
						orderInfo.setCreatedtime(result.getString("createdtime"));

						String orderDeliveryCycle = result.getString("expecteddeliverydate");// 预期时间
						String orderCode = result.getString("orderid");
						// Scans every entry; the last one whose filename equals zipFileName gives
						// worksn, which stays empty when none match.
						JSONArray worklist = result.getJSONArray("workidlist");
						String worksn = "";
						for (int i = 0; i < worklist.length(); i++) {
							JSONObject orderItem = (JSONObject) worklist.opt(i);
							if (orderItem.getString("filename").equals(zipFileName)) {
								worksn = orderItem.getString("workid");
							}
						}
						showToast(getResources().getString(R.string.T_Order_Success));
						// 跳转到付款界面
						Intent intent = new Intent();
						// PayActivity receives the server's order data plus this screen's unit
						// price, quantity and orderInfo; the total itself is not passed.
						intent.setClass(OrderActivity.this, PayActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("BookProject", project);
						bundle.putString("Shippingfee", String.valueOf(shippingfee));
						bundle.putString("OrderCode", orderCode);
						bundle.putString("Worksn", worksn);
						bundle.putString("Quantity", String.valueOf(quantity));
						bundle.putString("OrderDeliveryCycle", orderDeliveryCycle);
						bundle.putFloat("Price", price);
						bundle.putSerializable("OrderInfo", orderInfo);
						intent.putExtras(bundle);
						startActivity(intent);
						// finish closes the form once the order exists.
						finish();
					} else {
						showToast(getResources().getString(R.string.T_Order_fail_Try_Later));
					}
				} catch (JSONException e) {
					// Malformed or incomplete JSON is treated like a server refusal.
					e.printStackTrace();
					showToast(getResources().getString(R.string.T_Order_fail_Try_Later));
				}
			}

		};
	};

}
