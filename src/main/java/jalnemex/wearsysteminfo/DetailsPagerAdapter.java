package jalnemex.wearsysteminfo;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the fragments handed to addFragment as pages, in the order they were added. The pager
 * tells each page through setUserVisibleHint whether it is the one shown.
 */
public class DetailsPagerAdapter extends FragmentPagerAdapter {

   private final List<Fragment> fragments = new ArrayList<Fragment>();

   public DetailsPagerAdapter(FragmentManager fm) {
      super(fm);
   }

   public void addFragment(Fragment fragment) {
      fragments.add(fragment);
   }

   @Override
   public Fragment getItem(int position) {
      return fragments.get(position);
   }

   @Override
   public int getCount() {
      return fragments.size();
   }
}
