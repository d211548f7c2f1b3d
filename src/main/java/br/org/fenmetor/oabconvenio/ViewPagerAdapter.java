/*
 * Supplies the tab pages: getItem builds a new generated TabFragmentCommonOffer_ for a position.
 * It passes the tab type as a Bundle argument, and for News and Featured also the state index,
 * which the fragment reads in onCreate. Titles and NumbOfTabs come from the caller unchanged.
 * getPageTitle indexes Titles directly, so the tab count must not exceed its length.
 */
package br.org.fenmetor.oabconvenio;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import br.org.fenmetor.oabconvenio.to.TOUf;

import java.util.List;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {

    CharSequence Titles[];
    int NumbOfTabs;
    List<TOUf> ufList;
    /**
     * Fixed at construction: each News or Featured fragment built later starts from this index and
     * then follows UF_CHANGED broadcasts.
     */
    Integer currentCityIndex;

    public ViewPagerAdapter(FragmentManager fm, CharSequence mTitles[], int mNumbOfTabs, List<TOUf> ufList, Integer cityIndex) {
        super(fm);

        this.Titles = mTitles;
        this.NumbOfTabs = mNumbOfTabs;
        this.ufList = ufList;

        currentCityIndex = cityIndex;
    }

    @Override
    public Fragment getItem(int position) {

        // Position 0 maps to News, 1 to Featured, 2 to Nearby and any other to Favorites. Nearby
        // and Favorites get no cityIndex, which the fragment reads as 0.
        if(position == 0) {
            // The generated subclass is instantiated so the fragment's @Background and @Click
            // annotations take effect.
            TabFragmentCommonOffer tabNewsFragment = new TabFragmentCommonOffer_();

            Bundle args = new Bundle();
            args.putInt("tabType", TabFragmentCommonOffer.TabType.News.getValue());
            args.putInt("cityIndex", currentCityIndex);
            tabNewsFragment.setArguments(args);

            return tabNewsFragment;
        }

        else if(position == 1) {
            TabFragmentCommonOffer tabFeaturedFragment = new TabFragmentCommonOffer_();

            Bundle args = new Bundle();
            args.putInt("tabType", TabFragmentCommonOffer.TabType.Featured.getValue());
            args.putInt("cityIndex", currentCityIndex);
            tabFeaturedFragment.setArguments(args);

            return tabFeaturedFragment;
        }

        else if(position == 2) {
            TabFragmentCommonOffer tabNearbyFragment = new TabFragmentCommonOffer_();

            Bundle args = new Bundle();
            args.putInt("tabType", TabFragmentCommonOffer.TabType.Nearby.getValue());
            tabNearbyFragment.setArguments(args);

            return tabNearbyFragment;
        }

        else {
            TabFragmentCommonOffer tabFavoritesFragment = new TabFragmentCommonOffer_();

            Bundle args = new Bundle();
            args.putInt("tabType", TabFragmentCommonOffer.TabType.Favorites.getValue());
            tabFavoritesFragment.setArguments(args);

            return tabFavoritesFragment;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return Titles[position];
    }

    @Override
    public int getCount() {
        return NumbOfTabs;
    }
}
