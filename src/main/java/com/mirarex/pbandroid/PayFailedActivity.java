/*
 * Shows the order number of the UploadTask passed in under the "UploadTask" extra; both the re-pay
 * and return buttons simply finish this screen, returning to whichever screen started it.
 */
package com.mirarex.pbandroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mirarex.pbandroid.uploader.UploadTask;

public class PayFailedActivity extends BaseActivity {
	
	public static final String TAG = "alipay-sdk";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_fail);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The caller must supply this serializable extra, since its order id is read right away.
		UploadTask uploadTask = (UploadTask)bundle.getSerializable("UploadTask");

		//显示订单号
		TextView tvOrderId = (TextView)findViewById(R.id.order_number);
		tvOrderId.setText(uploadTask.getOrderId());

		Button rePay = (Button)findViewById(R.id.btnRePay);
		rePay.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				finish();
			}
		});

		Button btnReturn = (Button)findViewById(R.id.btnReturn);
		btnReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		
	}
	
}
