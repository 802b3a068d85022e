/*
 * Shows the order number of an upload that did not complete and offers three ways on: back to
 * HomeActivity, a retry that hands the same UploadTask to PaySuccessActivity, or
 * OrderQueryActivity. The task arrives serialized in the launching intent's extras under
 * "UploadTask". The "AblumHome" flag read in onCreate is copied into every intent this screen
 * starts, so the next screen receives the same value.
 */
package com.mirarex.pbandroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mirarex.pbandroid.uploader.UploadTask;
import com.mirarex.pbandroid.util.NetStatus;

public class SubmitFailActivity extends BaseActivity {

    /**
     * Filled in onCreate from the intent; the retry handler marks this same object and sends it
     * on.
     */
    private UploadTask mTask = null;
    private boolean isAblumHome = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置显示View
        setContentView(R.layout.submit_fail);
        Intent intent=getIntent();
        Bundle bundle=intent.getExtras();
        // Defaults to true when the launching intent did not set the extra.
        isAblumHome = intent.getBooleanExtra("AblumHome", true) ;
        // The caller must put an UploadTask in the extras; without extras bundle is null, and
        // under another key mTask is null, so the getOrderId call below throws either way.
        mTask = (UploadTask) bundle.getSerializable("UploadTask");

        TextView tvOrderId = (TextView)findViewById(R.id.order_number);
        tvOrderId.setText(mTask.getOrderId());

        Button selectOrderButton = (Button)findViewById(R.id.btnSelectOrder);
        Button reUploadButton = (Button)findViewById(R.id.btnReUpload);
        Button returnButton = (Button)findViewById(R.id.btnReturn);
        returnButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
               Intent intent = new Intent();
               intent.setClass(SubmitFailActivity.this, HomeActivity.class);
               intent.putExtra("AblumHome", isAblumHome) ;
               startActivity(intent);
               SubmitFailActivity.this.finish();
            }
        });

        reUploadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // With no network ready only a toast is shown and the screen stays open, so the
                // user can press retry again later.
                if (NetStatus.getNetState(getApplicationContext()) == NetStatus.NET_NOT_PREPARE)
                {
                    Toast.makeText(SubmitFailActivity.this, getResources().getString(R.string.T_Try_Again_Net_Fail), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Intent intent = new Intent();
                    intent.setClass(SubmitFailActivity.this, PaySuccessActivity.class);
                    intent.putExtra("AblumHome", isAblumHome) ;
                    // The resume flag is set before serializing, so the receiving screen gets a
                    // copy of the task with it already set.
                    mTask.setResume(true);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("UploadTask", mTask);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    SubmitFailActivity.this.finish();
                }
            }
        });

        selectOrderButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.putExtra("AblumHome", isAblumHome) ;
                intent.setClass(SubmitFailActivity.this, OrderQueryActivity.class);
               // Unlike the other exits this one does not finish, so leaving the order query comes
               // back to this screen.
               startActivity(intent);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to HomeActivity with the flag and finishes, rather than returning to the
        // previous screen; false is returned for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra("AblumHome", isAblumHome) ;
            intent.setClass(SubmitFailActivity.this, HomeActivity.class);
            startActivity(intent);
            SubmitFailActivity.this.finish();
        }
        return false;
    }
}
