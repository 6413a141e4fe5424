/*
 * Lists the names from R.array.tone_names as a single-choice list and checks the one whose file
 * name is saved under "sound". A tap saves that tone's file name at once. TONES must line up
 * position by position with that array.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

/** Picks the push ring tone that TPNSManager plays ("tone_shpreference"/"sound"). */
public class ToneListActity extends Activity {

    /**
     * Stored values; entry i pairs with tone_names entry i.
     */
    private static final String[] TONES = {"dingling.mp3", "ring01.mp3", "ring02.mp3", "ring03.wav"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(R.layout.titlebar);
        ((TextView) findViewById(R.id.bar_text)).setText(getText(R.string.txt_tone_title));
        setContentView(R.layout.activity_tone_list);
        final SharedPreferences prefs = getSharedPreferences("tone_shpreference", MODE_PRIVATE);
        ListView listView = (ListView) findViewById(R.id.lvTone);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.tone_names)));
        // An unset or unknown value gives index -1, which Math.max turns into the first tone. That
        // first tone is only shown as checked and is not saved until tapped.
        listView.setItemChecked(Math.max(0, Arrays.asList(TONES).indexOf(prefs.getString("sound", ""))), true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // There is no confirm step: apply() writes the choice in the background as soon as
                // a row is tapped.
                prefs.edit().putString("sound", TONES[position]).apply();
            }
        });
    }
}
