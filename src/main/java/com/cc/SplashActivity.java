/*
 * Shows the bundled Default.png as the screen background and closes itself two seconds later; if
 * the image cannot be opened, an empty layout is shown for the same time.
 */
package com.cc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;

public class SplashActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout lyt = new LinearLayout(this);
            try {
                InputStream in = getAssets().open("Default.png");
                Bitmap bkg = BitmapFactory.decodeStream(in);
                in.close();
                lyt.setBackgroundDrawable(new BitmapDrawable(bkg));
            } catch (IOException e) {
                e.printStackTrace();
            }
            setContentView(lyt);
            // postDelayed queues finish on the layout's handler to run 2000 ms after onCreate,
            // with no further input needed.
            lyt.postDelayed(new Runnable() {
                public void run() {
                    finish();
                }
            }, 2000);
        }
}
