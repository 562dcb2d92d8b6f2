package com.galbevik;

/**
 * The glossary of pilgrimage words.
 */
public class GlossaryActivity extends PageActivity {

    public GlossaryActivity() {
        super("Glossary", R.string.page_glossary);
    }
}
