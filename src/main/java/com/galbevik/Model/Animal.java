package com.galbevik.Model;

/**
 * One animal from animal_list.php, offered in each card of the sacrifice screen. The image is a
 * URL Glide loads; the price is in SAR, as the server sent it.
 */
public class Animal {
    private String aid;
    private String name;
    private String image;
    private String price;

    public Animal(String aid, String name, String image, String price) {
        this.aid = aid;
        this.name = name;
        this.image = image;
        this.price = price;
    }

    public String getAid() {
        return aid;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getPrice() {
        return price;
    }
}
