/*
 * Shows the first business-registration screen by setting its layout when the activity is created,
 * with no other behavior.
 */
package com.zendatec.sweetalk.personal;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zendatec.sweetalk.R;

public class BusinessReg1Activity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_reg1);
    }
}
