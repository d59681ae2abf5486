/*
 * Shows one image, named by the imgPath extra, filling the screen. It closes when the image is
 * tapped, or at once when the intent carries no extras.
 */
package com.belrafen.celebrate.utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.belrafen.celebrate.R;

public class FullscreenImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullscreen_img);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The decode bound is twice the larger screen side: a 1080 x 2340 display gives imageSize
        // 2340 and a bound of 4680.
        final int imageSize = (dm.widthPixels > dm.heightPixels)? dm.widthPixels : dm.heightPixels;


        Intent intent = getIntent();

        if (intent.getExtras() != null) {
            String path = intent.getExtras().getString("imgPath");
            final ImageView image = findViewById(R.id.fullscreen_img);

            boolean isUriFormatUsed = path.startsWith("content://");
            Bitmap bitmap = (isUriFormatUsed)
                    ? BitmapUtils.decodeImage(this, Uri.parse(path), imageSize*2, true, false,false).getBitmap()
                    : BitmapUtils.decodeImage(this, path, imageSize*2, true, false, false).getBitmap();

            image.setImageBitmap(bitmap);

            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish(); //Activity.finish()
                }
            });
        }
        else {
            finish();
        }

    }

}
