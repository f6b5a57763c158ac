/*
 * A report screen whose only behavior is that tapping the button shows a short toast saying the
 * report was submitted.
 */
package com.velneren.chat.ui.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velneren.chat.R;

public class MineTip_offActivity extends AppCompatActivity {
    private Button mBtnTipOff;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_tip_off);
        mBtnTipOff = findViewById(R.id.btn_tip_off);
        mBtnTipOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the application context, so the toast holds no reference to this activity.
                Toast.makeText(getApplicationContext(),"举报信息提交成功",Toast.LENGTH_SHORT).show();
            }
        });
    }
}
