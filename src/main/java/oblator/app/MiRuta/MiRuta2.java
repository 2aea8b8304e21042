/*
 * Shows one route in two swipeable tabs: a map page and an information page. onCreate reads the
 * route and the user id from the launching intent's extras. It then hands both to a fragment pager
 * adapter that backs the ViewPager, and the TabLayout takes its tabs and titles from that adapter.
 * Each page receives the route and the id both through its constructor and through an arguments
 * bundle.
 */
package oblator.app.MiRuta;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import oblator.app.Clases.Objetos.Ruta;
import oblator.app.R;

public class MiRuta2 extends AppCompatActivity {

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private TextView title;
    private Toolbar toolbar;
    private Ruta ruta;
    private String UID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mi_ruta2);

        // The launching intent must carry extras with a serializable Ruta under "ruta" and the
        // user id under "UID". The adapter reads these two fields when the pager asks for pages,
        // so they are set before it is built.
        Bundle extras = getIntent().getExtras();
        ruta = (Ruta)extras.getSerializable("ruta");
        UID = extras.getString("UID");

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.container);

        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);
        // Fixed mode splits the bar width evenly between the two tabs instead of letting them
        // scroll.
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
    }

    /**
     * A [FragmentPagerAdapter] that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Position 0 builds the map page and position 1 the info page. Any other position would
         * return null, but getCount limits the pager to these two.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            Bundle bundle = new Bundle();
            bundle.putSerializable("ruta",ruta);
            bundle.putSerializable("UID",UID);
            switch(position){
                case 0:
                    fragment = new MirutaMapa(UID,ruta,getBaseContext());
                    fragment.setArguments(bundle);

                    break;
                case 1:
                    fragment = new MirutaInfo(UID,ruta,getBaseContext());
                    fragment.setArguments(bundle);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "MAPA";
                case 1:
                    return "INFORMACION";
            }
            return null;
        }
    }
}
