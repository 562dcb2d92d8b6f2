/*
 * Pages through a list of images in a ViewPager. For each position it creates a page view, loads
 * the image with Glide and adds the view to the pager, and it removes that view when the pager
 * drops the page. The page view itself is the object the pager tracks. When the adapter was built
 * with from equal to "offer" in any case, tapping a page opens that item's img_url with
 * ACTION_VIEW; any other from value makes taps do nothing.
 */
package com.galbevik.Adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.galbevik.Config.ImageModel;
import com.galbevik.R;

import java.util.ArrayList;

public class SlidingImage_Adapter extends PagerAdapter {


    private ArrayList<ImageModel> imageModelArrayList;

    private LayoutInflater inflater;
    private Context context;
    private String from;


    public SlidingImage_Adapter(Context context, ArrayList<ImageModel> imageModelArrayList,String from) {
        this.context = context;
        this.imageModelArrayList = imageModelArrayList;
        inflater = LayoutInflater.from(context);
        this.from=from;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return imageModelArrayList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup view, final int position) {
        View imageLayout = inflater.inflate(R.layout.slidingimages_layout, view, false);

        ImageView imageView = imageLayout
                .findViewById(R.id.image);

        // FIT_XY stretches the image to fill the view and ignores its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        Glide.with(context).load(imageModelArrayList.get(position).getImage_drawable()).into(imageView);


        // The view must be added to the container here and returned below, since destroyItem and
        // isViewFromObject both treat it as the page's key.
        view.addView(imageLayout, 0);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //openUrl
                if (from.equalsIgnoreCase("offer")){
                    String  img_url=imageModelArrayList.get(position).getImg_url();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(img_url));
                    // A link that no installed app handles opens nothing.
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        return imageLayout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

    /**
     * No pager state is saved or restored, so pages are rebuilt from the list after recreation.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }


}
