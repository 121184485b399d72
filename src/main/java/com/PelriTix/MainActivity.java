/*
 * Builds a list screen from every activity the app's manifest declares except this one, showing
 * each activity's label, and starts the activity the user taps.
 */
package com.PelriTix;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** The app's start: lists the stations that the manifest declares and opens the chosen one. */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Class names, kept in the same order as the titles shown.
     */
    final List<String> stations = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> titles = new ArrayList<String>();
        try {
            PackageManager pm = getPackageManager();
            for (ActivityInfo info : pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                if (!info.name.equals(getClass().getName())) {
                    stations.add(info.name);
                    titles.add(String.valueOf(info.loadLabel(pm)));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package always exists, so this only turns the checked exception into
            // an unchecked one.
            throw new IllegalStateException(e);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes stations directly because both lists were filled in the same loop.
        startActivity(new Intent().setComponent(new ComponentName(this, stations.get(position))));
    }
}
