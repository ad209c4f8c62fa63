/*
 * Shows a four-page introduction one fragment at a time in a single container. The next and
 * previous buttons step through the pages, and skip closes the activity. The current page index
 * and whether previous is enabled are kept in fields. Both are saved on rotation and read back, so
 * clicks continue from the same page.
 */
package com.renlerio.user.tubeonbackground;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class AboutActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Mirrors the previous button's enabled state so it can be saved and restored along with the
     * index.
     */
    private boolean isEnabled;
    private int count;
    private Button prev;
    private Fragment[] fragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        // The pages are created anew on every onCreate, and the index into this array is the only
        // page state kept.
        fragments = new Fragment[]{new Tab1Fragment(), new Tab2Fragment(), new Tab3Fragment(), new Tab4Fragment()};
        prev = findViewById(R.id.previousBtn);
        findViewById(R.id.skipBtn).setOnClickListener(this);
        prev.setOnClickListener(this);
        findViewById(R.id.nextAboutBtn).setOnClickListener(this);

        // On a fresh start count is still its default zero, so page one is added. After recreation
        // the fragment manager restores the shown fragment itself, so only the two fields are read
        // back.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.conteiner, fragments[count]).commit();
            isEnabled = false;
            prev.setEnabled(isEnabled);
            count = 0;
        } else {
            isEnabled = savedInstanceState.getBoolean("isEnabled");
            prev.setEnabled(isEnabled);
            count = savedInstanceState.getInt("count");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isEnabled", isEnabled);
        outState.putInt("count", count);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.nextAboutBtn: {
                // Stepping past the last page closes the activity instead of indexing past the array.
                count++;
                if (count < fragments.length) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.conteiner, fragments[count]).commit();
                    isEnabled = true;
                    prev.setEnabled(isEnabled);
                } else finish();
                break;
            }
            // Reached only when count is above zero, because previous is disabled on page zero.
            // Going back to page zero disables it again.
            case R.id.previousBtn: {
                count--;
                getSupportFragmentManager().beginTransaction().replace(R.id.conteiner, fragments[count]).commit();
                if (count == 0) {
                    isEnabled = false;
                    prev.setEnabled(isEnabled);
                }
                break;
            }
            case R.id.skipBtn: {
                finish();
                break;
            }
        }
    }
}
