/*
 * Shows the terms of service from a raw text resource in a TextView. readRawText reads the
 * resource line by line and ends each line with '\n', so Windows line endings become '\n' and the
 * text always ends with a newline. On a read error it returns null.
 */
package com.eltarel.cneas_daet.activities;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.eltarel.cneas_agila.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TermActivity extends AppCompatActivity {

    /**
     * Returns null if reading fails, and setText then shows nothing. The reader is closed in every
     * case.
     */
    public static String readRawText(Context context, int resId) {
        InputStream inputStream = context.getResources().openRawResource(resId);

        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        StringBuilder text = new StringBuilder();

        // Closing the reader closes the resource stream under it.
        try (buffreader) {
            while ((line = buffreader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            return null;
        }
        return text.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.terms_and_conditions);

        TextView text = findViewById(R.id.tvTerms);
        text.setText(readRawText(this, R.raw.term_of_service));

    }

}
