/*
 * Shows the About page by passing PageActivity its title and text resource.
 */
package com.galbevik;

/**
 * The About page.
 */
public class AboutActivity extends PageActivity {

    public AboutActivity() {
        super("About Us", R.string.page_about);
    }
}
