/*
 * Confirms a submitted order by showing the "OrderCode" extra and an estimated delivery date. That
 * date is the current date plus the "OrderDeliveryCycle" extra in days, formatted with the
 * TimeFormat string resource. Every exit except the order query button goes to HomeActivity and
 * finishes this screen, and each passes on the "AblumHome" flag from the launching intent.
 */
package com.mirarex.pbandroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SubmitSuccessActivity extends BaseActivity {

    private boolean isAblumHome = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置显示View
        setContentView(R.layout.submit_success);
        Intent intent=getIntent();
        isAblumHome = intent.getBooleanExtra("AblumHome", true) ;
        // The intent must carry extras; otherwise bundle is null and the getString calls below
        // throw.
        Bundle bundle=intent.getExtras();

        String orderCode = bundle.getString("OrderCode");
        SimpleDateFormat formatter = new SimpleDateFormat(this.getResources().getString(R.string.TimeFormat));
        String orderDeliveryCycle = bundle.getString("OrderDeliveryCycle");
        Calendar cal = Calendar.getInstance();
        // A missing or empty cycle falls back to ten days.
        if (orderDeliveryCycle == null || orderDeliveryCycle.isEmpty()) {
            orderDeliveryCycle = "10";
        }
        // Integer.valueOf accepts only a decimal integer string: "7" moves the calendar seven days
        // past now, while text such as "7d" throws NumberFormatException.
        cal.add(Calendar.DATE, Integer.valueOf(orderDeliveryCycle));

        String str = formatter.format(cal.getTime());

        TextView deliver_date =  (TextView)findViewById(R.id.deliver_date);
        // The formatted date is shown inside full-width parentheses.
        deliver_date.setText("（" + str + "）");


        TextView tvOrderId =  (TextView)findViewById(R.id.order_number);
        tvOrderId.setText(orderCode);

        Button selectOrderButton = (Button)findViewById(R.id.btnSelectOrder);
        Button returnHomeButton = (Button)findViewById(R.id.btnReturnHome);
        Button returnButton = (Button)findViewById(R.id.btnReturn);
        returnButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
               Intent intent = new Intent();
                intent.putExtra("AblumHome", isAblumHome) ;
               intent.setClass(SubmitSuccessActivity.this, HomeActivity.class);
               startActivity(intent);
               SubmitSuccessActivity.this.finish();
            }
        });

        // This button does exactly what returnButton does.
        returnHomeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
               Intent intent = new Intent();
                intent.putExtra("AblumHome", isAblumHome) ;
               intent.setClass(SubmitSuccessActivity.this, HomeActivity.class);
               startActivity(intent);
               SubmitSuccessActivity.this.finish();
            }
        });


        selectOrderButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.putExtra("AblumHome", isAblumHome) ;
                intent.setClass(SubmitSuccessActivity.this, OrderQueryActivity.class);
                // Not finished here, so coming back from the order query lands on this screen
                // again.
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leads home instead of to the previous screen; false is returned for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra("AblumHome", isAblumHome) ;
            intent.setClass(SubmitSuccessActivity.this, HomeActivity.class);
            startActivity(intent);
            SubmitSuccessActivity.this.finish();
        }
        return false;
    }
}
