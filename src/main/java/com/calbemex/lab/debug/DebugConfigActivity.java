/*
 * Hosts the debug preference screen as its only content and applies or resets its values from the
 * options menu. On first creation it adds a new DebugConfigFragment to android.R.id.content; after
 * recreation it takes the fragment the fragment manager restored, so the menu actions below reach
 * the fragment that is actually on screen.
 */
package com.calbemex.lab.debug;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.calbemex.lab.Config;
import com.calbemex.lab.R;

public class DebugConfigActivity extends Activity {
    private DebugConfigFragment debugConfigFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            debugConfigFragment = new DebugConfigFragment();
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, debugConfigFragment)
                    .commit();
        } else {
            debugConfigFragment = (DebugConfigFragment)
                    getFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_debug_config, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.save_and_exit) {
            Config.loadDebugConfig(this, null);
            finish();
        } else if (id == R.id.beta_config){
            debugConfigFragment.setBetaConfig();
        } else if(id == R.id.default_config) {
            debugConfigFragment.setDefaultConfig();
        } else {
            // Unhandled items go to the superclass and its result is returned; the three handled
            // items fall through to return true to consume the event.
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

}
