/*
 * Entry screen whose two public handlers, each taking the clicked View, start the login or the
 * registration screen; this screen is not finished, so it stays on the back stack beneath them.
 */
package com.galbevik;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class ActionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action);
    }

    public void GoLogin(View view) {
        startActivity(new Intent(this, LoginActivity.class));
    }

    public void GoRegister(View view) {
        startActivity(new Intent(this, RegisterActivity.class));
    }

}
