/*
 * Collects a subject and a message and hands them to an email app through a chooser, addressed to
 * one fixed recipient. Sending is refused with a toast while either field is empty.
 */
package com.valvoto.Antitheft;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.valvoto.mobilesecurity.R;

public class FeedbackActivity extends AppCompatActivity {

    /**
     * The fixed recipient, wrapped in a one-element array for EXTRA_EMAIL.
     */
    private static final String TO_BEN_CORP = "feedback@example.com";

    private Button sendFeedbackBtn;
    private EditText subjectEditTxt;
    private EditText messageEditTxt;


    private void init() {
        sendFeedbackBtn = findViewById(R.id.send_feedback);
        subjectEditTxt = findViewById(R.id.feedbackSubject);
        messageEditTxt = findViewById(R.id.feedbackMsg);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.antitheft_activity_feedback);


        ActionBar bar = getSupportActionBar();

        bar.setHomeButtonEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);


        // Must run after setContentView so that findViewById can find the views.
        init();

        sendFeedbackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String subject = subjectEditTxt.getText().toString();
                String message = messageEditTxt.getText().toString();

                //check if all info message are filled then send the feedback
                if (!subject.isEmpty() && !message.isEmpty()) {
                    sendFeedback(subject, message);
                } else {
                    Toast.makeText(FeedbackActivity.this,
                            getString(R.string.feedback_error_toast), Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    private void sendFeedback(String s, String feedback) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{TO_BEN_CORP});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, s);
        emailIntent.putExtra(Intent.EXTRA_TEXT, feedback);
        // The message/rfc822 type limits the chooser to apps that handle email messages.
        emailIntent.setType("message/rfc822");
        startActivity(Intent.createChooser(emailIntent, getString(R.string.choose_app_to_send_mail)));
    }
}
