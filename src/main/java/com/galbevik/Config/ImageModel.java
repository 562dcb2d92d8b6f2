package com.galbevik.Config;

/**
 * One page of SlidingImage_Adapter: image_drawable is what Glide loads (a URL or a content Uri as
 * text), img_url the link an "offer" page opens when tapped.
 */
public class ImageModel {
    private String image_drawable, img_url;

    public ImageModel(String image_drawable, String img_url) {
        this.image_drawable = image_drawable;
        this.img_url = img_url;
    }

    public String getImage_drawable() {
        return image_drawable;
    }

    public String getImg_url() {
        return img_url;
    }
}
