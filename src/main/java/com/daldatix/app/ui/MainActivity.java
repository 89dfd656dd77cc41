/*
 * Sets up the toolbar, the drawer toggle and the drawer's item listener, then shows TabsFragment
 * at a start position and starts the registration service. Both the start and every tab change
 * from the drawer go through showTab. showTab builds a fresh TabsFragment with the position in its
 * arguments and checks the drawer item with the same index, so drawer items 0 to 3 must follow the
 * tab order. hideToolbar and showToolbar only change the toolbar's visibility.
 */
package com.daldatix.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.daldatix.app.R;
import com.daldatix.app.notification.RegistrationIntentService;

/**
 * Hosts TabsFragment (tag "tabs") under a toolbar, with a navigation drawer whose first four
 * items follow the tab order and whose last item opens the simulator.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(toggle);
        // Calling syncState after adding the listener makes the toolbar's drawer icon match the
        // drawer's current state.
        toggle.syncState();
        navigationView = (NavigationView) findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);

        // A start from a push opens the articles tab.
        showTab("yes_push".equals(getIntent().getStringExtra("push")) ? 3 : 0);

        // Runs on every creation, including recreation, so registration is started each time.
        startService(new Intent(this, RegistrationIntentService.class));
    }

    private void showTab(int position) {
        // A new fragment on each call: replace drops the old TabsFragment and its pages, so the
        // chosen position comes only from the arguments.
        TabsFragment tabsFragment = new TabsFragment();
        Bundle args = new Bundle();
        args.putInt(getString(R.string.pref_tab_position), position);
        tabsFragment.setArguments(args);
        // The "tabs" tag is how this fragment is found again later.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, tabsFragment, "tabs").commit();
        selectNavItemSilently(position);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        drawerLayout.closeDrawers();
        int id = item.getItemId();
        if (id == R.id.nav_simulator) {
            startActivity(new Intent(this, SimulatorActivity.class));
        } else if (id == R.id.nav_video) {
            showTab(0);
        } else if (id == R.id.nav_demo) {
            showTab(1);
        } else if (id == R.id.nav_signal) {
            showTab(2);
        } else if (id == R.id.nav_articles) {
            showTab(3);
        }
        // Returning true, also for ids not handled above, marks the tapped item as selected.
        return true;
    }

    /**
     * Checks the item at this position; checking a MenuItem does not call the listener.
     */
    public void selectNavItemSilently(int position) {
        // Precondition: position is a valid menu index; an out-of-range value throws.
        navigationView.getMenu().getItem(position).setChecked(true);
    }

    public void hideToolbar() {
        toolbar.setVisibility(View.GONE);
    }

    public void showToolbar() {
        toolbar.setVisibility(View.VISIBLE);
    }
}
