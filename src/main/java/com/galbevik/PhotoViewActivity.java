package com.galbevik;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.galbevik.Adapter.SlidingImage_Adapter;
import com.galbevik.Config.ImageModel;

import java.util.ArrayList;

/**
 * Shows one image, a server URL or a local content Uri given as the "img_uri" extra, through the
 * app's image pager. It is opened with a from other than "offer", so a tap on the image opens
 * nothing.
 */
public class PhotoViewActivity extends AppCompatActivity {
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);

        //###################### TOP HEADER WITH BACK BUTTON #####################
        Toolbar toolbar = (Toolbar) findViewById(R.id.topHeader);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        TextView tvTitle = (TextView) toolbar.findViewById(R.id.tvTitle);
        tvTitle.setText("Photo");

        String imgUri = getIntent().getExtras().getString("img_uri");
        ArrayList<ImageModel> imageModelArrayList = new ArrayList<>();
        imageModelArrayList.add(new ImageModel(imgUri, imgUri));
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new SlidingImage_Adapter(this, imageModelArrayList, "photo"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
