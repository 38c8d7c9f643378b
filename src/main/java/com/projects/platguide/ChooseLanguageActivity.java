/*
 * Startup language picker that only appears on first launch. On later launches it forwards
 * straight to MainActivity and finishes. On first launch, each of the three buttons stores its
 * language code and clears the first-launch flag. It then opens DownloadActivity if the local
 * store list is empty, or MainActivity otherwise. Clearing the flag before leaving is what makes
 * later launches skip the picker.
 */
package com.projects.platguide;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.application.StoreFinderApplication;
import com.db.Queries;
import com.libraries.lang.LanguageHelper;
import com.models.Store;

import java.util.ArrayList;

public class ChooseLanguageActivity extends AppCompatActivity {
    /**
     * One button per supported language, wired to the same flow with a different code.
     */
    Button selectKurdishBtn,selectArabicBtn,selectEnglishBtn;
    LanguageHelper lang;
    /**
     * Holds the persisted first-launch flag that decides whether this screen is shown at all.
     */
    private PrefManager prefManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefManager = new PrefManager(this);

        // The first-launch flag is cleared by the button handlers below, so from then on every
        // start lands here.
        if (!prefManager.isFirstTimeLaunch()) {
            Intent intent = new Intent(ChooseLanguageActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }

        setContentView(R.layout.activity_choose_language);
        selectKurdishBtn=(Button)findViewById(R.id.selectKurdishBtnStartup);
        selectArabicBtn=(Button)findViewById(R.id.selectArabicBtnStartup);
        selectEnglishBtn=(Button)findViewById(R.id.selectEnglishBtnStartup);
        lang=new LanguageHelper(ChooseLanguageActivity.this);
        Queries q= StoreFinderApplication.getQueriesInstance(ChooseLanguageActivity.this);
        // The list is read once, when the screen is created. Each listener tests the size captured
        // here, not a fresh query at click time.
        final ArrayList<Store> stores=q.getStores();

        selectKurdishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "ur" is the code that the news detail screen maps to its _kur title and content
                // fields.
                lang.changeLang("ur");
                // An empty local store list sends the user to download data before reaching the
                // main screen.
                if(stores.size()==0){
                    // The flag is cleared before navigating, so the next launch skips this picker.
                    prefManager.setFirstTimeLaunch(false);
                    Intent i = new Intent(ChooseLanguageActivity.this, DownloadActivity.class);
                    // It only matters if a caller started this screen for a result.
                    setResult(RESULT_OK, i);
                    startActivity(i);
                    finish();
                }
                else
                {
                    prefManager.setFirstTimeLaunch(false);
                    Intent intent = new Intent(ChooseLanguageActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });

        selectArabicBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "ar" is the code that the news detail screen maps to its _iq fields.
                lang.changeLang("ar");
                if(stores.size()==0){
                    prefManager.setFirstTimeLaunch(false);
                    Intent i = new Intent(ChooseLanguageActivity.this, DownloadActivity.class);
                    setResult(RESULT_OK, i);
                    startActivity(i);
                    finish();
                }
                else
                {
                    prefManager.setFirstTimeLaunch(false);
                    Intent intent = new Intent(ChooseLanguageActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });

        selectEnglishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "en" matches neither special code in the news detail screen, so the base title
                // and content are shown.
                lang.changeLang("en");
                if(stores.size()==0){
                    prefManager.setFirstTimeLaunch(false);
                    Intent i = new Intent(ChooseLanguageActivity.this, DownloadActivity.class);
                    setResult(RESULT_OK, i);
                    startActivity(i);
                    finish();
                }
                else
                {
                    prefManager.setFirstTimeLaunch(false);
                    Intent intent = new Intent(ChooseLanguageActivity.this, MainActivity.class);
                    startActivity(intent);
                    // Finishing keeps Back from MainActivity from returning to the picker.
                    finish();
                }
            }
        });
    }
}
