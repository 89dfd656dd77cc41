/*
 * Tab host that shows four child fragments in a swipeable pager with a tab strip, opening on the
 * tab position given in its arguments. Each tab change is sent to the analytics tracker under a
 * fixed screen title, refreshes the articles page when its tab is chosen, and tells MainActivity
 * to select the matching navigation item. hideTabs and showTabs hide or show the strip together
 * with the toolbar.
 */
package com.daldatix.app.ui;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daldatix.app.AppController;
import com.daldatix.app.R;

import java.util.ArrayList;
import java.util.List;

public class TabsFragment extends Fragment {

    private View rootView;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    private ArticlesFragment articlesFragment;
    private InfoVideoFragment videoFragment;
    private InfoDemoFragment demoFragment;
    private SimulatorFragment signalsFragment;

    public TabsFragment() {}

    /**
     * The page order here, video, demo, signals, articles, must match the tracking titles in
     * onCreateView and is why index 3 means articles. The child fragment manager is used because
     * these pages live inside this fragment.
     */
    private TabPagerAdapter setupPager(ViewPager pager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());
        adapter.addFragment(videoFragment, getString(R.string.nav_video));
        adapter.addFragment(demoFragment, getString(R.string.nav_demo));
        adapter.addFragment(signalsFragment, getString(R.string.nav_signal));
        adapter.addFragment(articlesFragment, getString(R.string.nav_articles));
        pager.setAdapter(adapter);
        return adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tabs, null);

        // Открытие конкретной вкладки (указывается отступ)
        int tabPosition = getArguments().getInt(getString(R.string.pref_tab_position), 0);

        Bundle fortuneBundle = new Bundle();
        fortuneBundle.putString(getString(R.string.key_session_id), "test");

        videoFragment = new InfoVideoFragment();
        demoFragment = new InfoDemoFragment();
        signalsFragment = new SimulatorFragment();
        articlesFragment = new ArticlesFragment();

        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        TabPagerAdapter adapter = setupPager(viewPager);
        // Держим все вкладки в памяти
        viewPager.setOffscreenPageLimit(adapter.getCount() - 1);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // The starting page is selected before the listener below is attached, so this first
        // selection is not tracked or synced with the navigation menu.
        viewPager.setCurrentItem(tabPosition);
        // Tracking titles indexed by tab position; they must stay aligned with the page order in
        // setupPager.
        final List<String> tabTitles = new ArrayList<>();
        tabTitles.add("Обучение");
        tabTitles.add("Демо-реал");
        tabTitles.add("Сигналы");
        tabTitles.add("Статьи");

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                final int numberTab = tab.getPosition();
                // Each selection is recorded as a screen view and dispatched at once; the cast
                // further down needs the host to be a MainActivity.
                AppController.getInstance().trackScreenView(tabTitles.get(numberTab));
                viewPager.setCurrentItem(numberTab);
                AppController.getInstance().dispatchTracking();
                if (numberTab == 3) {
                    articlesFragment.refresh();
                }

                ((MainActivity) getActivity()).selectNavItemSilently(numberTab);

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Pager adapter backed by two parallel lists: a fragment and its title added together share
     * one index, which getItem and getPageTitle read.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    /**
     * Needs onCreateView to have run, since tabLayout is set there, and a MainActivity host.
     */
    public void hideTabs() {
        ((MainActivity) getActivity()).hideToolbar();
        tabLayout.setVisibility(View.GONE);
    }

    public void showTabs() {
        ((MainActivity) getActivity()).showToolbar();
        tabLayout.setVisibility(View.VISIBLE);
    }

}
