package com.galbevik;

/**
 * The questions and answers.
 */
public class FAQActivity extends PageActivity {

    public FAQActivity() {
        super("FAQ", R.string.page_faq);
    }
}
