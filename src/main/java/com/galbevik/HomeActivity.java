package com.galbevik;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galbevik.Config.SessionManager;

/**
 * The hub a signed-in user lands on.
 */
public class HomeActivity extends AppCompatActivity {

    SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        sessionManager = new SessionManager(this);

        Toolbar topHeader = (Toolbar) findViewById(R.id.topHeader);
        setSupportActionBar(topHeader);
        TextView tvTitle = (TextView) topHeader.findViewById(R.id.tvTitle);
        tvTitle.setText("Home");

        TextView tvUname = (TextView) findViewById(R.id.tvUname);
        tvUname.setText("Welcome, " + sessionManager.getUserName());

        findViewById(R.id.tvMembership).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, MembershipListActivity.class));
            }
        });
        findViewById(R.id.tvMessages).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, MessageDashboardActivity.class));
            }
        });
    }
}
