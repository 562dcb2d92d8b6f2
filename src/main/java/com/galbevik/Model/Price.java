package com.galbevik.Model;

/**
 * One membership plan from feature_pricing.php, kept as the tag of its row on the pricing screen.
 * Prices are the per-month amounts as the server sent them.
 */
public class Price {
    private String pid;
    private String icon;
    private String code;
    private String name;
    private String details;
    private String price;
    private String bulk_price;

    public Price(String pid, String icon, String code, String name, String details, String price, String bulk_price) {
        this.pid = pid;
        this.icon = icon;
        this.code = code;
        this.name = name;
        this.details = details;
        this.price = price;
        this.bulk_price = bulk_price;
    }

    public String getId() {
        return pid;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public String getBulkPrice() {
        return bulk_price;
    }
}
