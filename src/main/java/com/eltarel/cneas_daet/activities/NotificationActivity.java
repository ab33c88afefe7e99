/*
 * Rebuilds the list of stored notifications from shared preferences each time the screen is
 * created. Each notification is shown as a three-line entry in a simple list.
 */
package com.eltarel.cneas_daet.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.eltarel.cneas_agila.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the notifications NotificationService stored in "cneaspref": "nofn" entries, each with
 * titleN, contentN and dateN.
 */
public class NotificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_activity);

        SharedPreferences sp = getSharedPreferences("cneaspref", Context.MODE_PRIVATE);
        List<String> entries = new ArrayList<>();
        // nofn is read on every pass and the indexes run from 0 to nofn-1, so nofn 2 shows the
        // entries with suffixes 0 and 1, and an unset count shows an empty list.
        for (int i = 0; i < sp.getInt("nofn", 0); i++) {
            // A missing title, content or date becomes an empty line rather than the text null.
            entries.add(sp.getString("title" + i, "") + "\n" + sp.getString("content" + i, "")
                    + "\n" + sp.getString("date" + i, ""));
        }

        ListView list = findViewById(R.id.lvNotifications);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, entries));
    }
}
