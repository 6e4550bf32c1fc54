/*
 * Supplies a ViewPager with fragments and tab titles registered through addFragment, serving both
 * by position in the order they were added.
 */
package api.stupidsid.studyresources.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TitledFragmentAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments =new ArrayList<>();
    private List<String> titles=new ArrayList<>();

    public TitledFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    /**
     * Fragments and titles are kept in two parallel lists, so index i in one matches index i in
     * the other, and the order of calls sets the page order.
     */
    public void addFragment(Fragment fragment,String title){

        fragments.add(fragment);
        titles.add(title);

    }
}
