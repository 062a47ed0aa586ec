/*
 * Collects a dinner request made of an office, a meal choice and a free-text reason, and submits
 * it with APIClient.submitDODForm. submitDOD first checks that both radio groups have a selection
 * and the reason is not empty. It then maps the checked radio ids to the strings sent in the
 * request, shows a progress dialog and posts the request with the token from the launching intent.
 * Replies and failures are reported through DialogManager.showMessage, and showSomwthingWentWrong
 * covers network, parsing, refusal and missing-token cases.
 */
package com.miverex.wso2.activities;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import cc.cloudist.acplibrary.ACProgressConstant;
import cc.cloudist.acplibrary.ACProgressFlower;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.miverex.wso2.R;
import com.miverex.wso2.api.APIClient;
import com.miverex.wso2.uitls.DialogManager;

import org.json.JSONException;
import org.json.JSONObject;

public class DODActivity extends AppCompatActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dod);

        Toolbar toolbar = (Toolbar) findViewById(R.id.dod_tool_bar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.title_dinner);

        Button submit=(Button) findViewById(R.id.submitDODButton);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitDOD(v);
            }
        });

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setCurrentScreen(this,"DOD","DOD");
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public void submitDOD(View view){
        final RadioGroup radioGroup=findViewById(R.id.radioGroupOffice);
        final RadioGroup radioGroupOptions=findViewById(R.id.radioGroupOptions);
        final EditText editTextReason=findViewById(R.id.editTextReason);
        // getCheckedRadioButtonId returns -1 when nothing in the group is chosen. The reason is
        // checked by raw length, so a reason made only of spaces passes.
        if(radioGroup.getCheckedRadioButtonId()==-1 || radioGroupOptions.getCheckedRadioButtonId()==-1 || editTextReason.getText().length()==0){
            //show message
            DialogManager.showMessage("Missing Options","Please select your office, dinner option and reason for staying to request dinner",
                    this,null);
            return;
        }
        final String auth=getIntent().getStringExtra("token");
        // Without a token no request is made, and the generic error dialog is shown instead.
        if(auth!=null){
            final ACProgressFlower dialog=new ACProgressFlower.Builder(this)
                    .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                    .themeColor(Color.WHITE)
                    .text("")
                    .fadeColor(Color.DKGRAY).build();
            dialog.show();
            String reason=editTextReason.getText().toString();
            // Each group maps its checked id to a fixed string. radioPG gives "PG" and radioTrace
            // gives "Trace"; radioChicken, radioFish and radioVeg give "Chicken", "Fish" and
            // "Vegetable". A checked id outside these leaves the empty default, which is still
            // sent.
            String office="";
            String type="";

            if(radioGroup.getCheckedRadioButtonId()==R.id.radioPG){
                office="PG";
            }
            else if(radioGroup.getCheckedRadioButtonId()==R.id.radioTrace){
                office="Trace";
            }
            if(radioGroupOptions.getCheckedRadioButtonId()==R.id.radioChicken){
                type="Chicken";
            }
            else if(radioGroupOptions.getCheckedRadioButtonId()==R.id.radioFish){
                type="Fish";
            }
            else if(radioGroupOptions.getCheckedRadioButtonId()==R.id.radioVeg){
                type="Vegetable";
            }

            APIClient.submitDODForm(auth, office, type, reason, new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // The reply must hold a boolean "success" and, when it is true, a
                        // "message" string. A missing field throws JSONException and leads to the
                        // generic error; a false flag also leads to the generic error.
                        boolean success=response.getBoolean("success");
                        if(success){
                            // finish runs from the message dialog's button, so the screen stays
                            // open until the user acknowledges the server's message.
                            DialogManager.showMessage("DOD Request",response.getString("message"),DODActivity.this,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                            // The form is cleared right after the message is shown, so it is empty
                            // if the user stays on the screen.
                            radioGroup.clearCheck();
                            radioGroupOptions.clearCheck();
                            editTextReason.setText("");
                        }
                        else{
                            showSomwthingWentWrong();
                        }
                    } catch (JSONException e) {
                        showSomwthingWentWrong();
                    }
                    // Placed after the try-catch, so the progress dialog is dismissed on success,
                    // refusal and JSON errors alike.
                    dialog.dismiss();
                }
                @Override
                public void onError(ANError anError) {
                    dialog.dismiss();
                    showSomwthingWentWrong();
                }
            });
        }
        else{
            showSomwthingWentWrong();
        }
    }

    /**
     * This generic error is shared by four cases: a missing token, a network error, a false
     * success flag and an unreadable reply.
     */
    public void showSomwthingWentWrong(){
        //show error message
        DialogManager.showMessage("Something went wrong!","Please check your internet connection and try again.",
                this,null);
    }
}
