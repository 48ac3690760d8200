/*
 * A timer setup screen where hours, minutes and seconds pickers make up a duration. Set converts
 * it to milliseconds and returns it under "TIME" with RESULT_OK. Cancel returns RESULT_CANCELED
 * without data.
 */
package com.evretia.boardgames;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

public class SetTimer extends AppCompatActivity {
    NumberPicker npore, npmin, npsec;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_timer);
        // Hours range from 0 to 9, and minutes and seconds from 0 to 59, so the longest duration
        // is 9:59:59.
        npore= (NumberPicker) findViewById(R.id.oreNP);
        npore.setMaxValue(9);
        npore.setMinValue(0);
        npore.setValue(0);
        npore.setWrapSelectorWheel(true);
        npmin= (NumberPicker) findViewById(R.id.minNP);
        npmin.setMaxValue(59);
        npmin.setMinValue(0);
        // The initial value is five minutes.
        npmin.setValue(5);
        npmin.setWrapSelectorWheel(true);
        npsec= (NumberPicker) findViewById(R.id.secNP);
        npsec.setMaxValue(59);
        npsec.setMinValue(0);
        npsec.setValue(0);
        npsec.setWrapSelectorWheel(true);

        Button bSet= (Button) findViewById(R.id.setBtn);
        bSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, 1 h 5 m 30 s gives 3600 + 300 + 30 = 3930 seconds, which becomes
                // 3,930,000 ms. The int product cannot overflow at these ranges.
                long time = npore.getValue()*3600+npmin.getValue()*60+npsec.getValue();
                time*=1000; //time in miliseconds
                Intent i = new Intent();
                // The value is stored as a long extra, so the caller must read it as a long.
                i.putExtra("TIME",time);
                setResult(Activity.RESULT_OK, i);
                SetTimer.this.finish();
            }
        });

        Button bCancel= (Button) findViewById(R.id.cancel);
        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);

                SetTimer.this.finish();
            }
        });

    }

}
