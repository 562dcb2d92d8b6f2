/*
 * Passes its toolbar title and the terms page string to PageActivity's constructor.
 */
package com.galbevik;

/**
 * The terms and conditions.
 */
public class TermsConditionActivity extends PageActivity {

    public TermsConditionActivity() {
        super("Terms and Conditions", R.string.page_terms);
    }
}
