/*
 * Base activity that places each subclass screen inside a left navigation drawer under a toolbar.
 * A subclass calls setContentView(int) as usual. The override inflates the drawer shell, nests the
 * given layout in it, installs the toolbar and drawer toggle, and highlights the button whose id
 * is in SELECTED_MENU_ITEM. That toggle is then kept in step through onPostCreate, configuration
 * changes and options item selection, while drawer button clicks go to onMenuItemClick.
 */
package pt.pridaria.avisos.utils;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import pt.gisgeo.core.ggstyles.NavDrawerButton;
import pt.gisgeo.core.ggutils.GGLayoutUtils;
import pt.pridaria.avisos.CreditsActivity;
import pt.pridaria.avisos.AlertsConfigActivity;
import pt.pridaria.avisos.R;

public abstract class GenericMainLeftMenuActivity extends AppCompatActivity {
    /**
     * Static, so one value is shared by every instance. It is read in setContentView and
     * onMenuItemClick, so its value at those moments decides which button is highlighted and which
     * tap only closes the drawer.
     */
    public static int SELECTED_MENU_ITEM;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        mDrawerLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.activity_left_menu, null);
        // The subclass layout is attached to the content_frame container of the shell, and the
        // shell itself becomes the activity content.
        getLayoutInflater().inflate(layoutResID, mDrawerLayout.findViewById(R.id.content_frame), true);
        super.setContentView(mDrawerLayout);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        // A top padding equal to the status bar height keeps the toolbar contents below the status
        // bar.
        myToolbar.setPadding(0, GGLayoutUtils.getStatusBarHeight(this), 0, 0);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.app_name, R.string.app_name);
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // An id absent from the drawer, such as the default 0, gives null, and then no button is
        // highlighted.
        NavDrawerButton btn = mDrawerLayout.findViewById(SELECTED_MENU_ITEM);
        if (btn != null)
            btn.setSelected2(true);

        ActionBar aBar = getSupportActionBar();
        if (aBar != null) {
            aBar.setDisplayHomeAsUpEnabled(true);
            aBar.setHomeButtonEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Only a press made while the drawer is closed reaches
        // the default handling.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after the state is restored makes the toggle icon match whether the drawer is
        // open.
        if (mDrawerToggle != null) mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item))
            return true;

        return super.onOptionsItemSelected(item);
    }


    public void onMenuItemClick(View view) {
        int id = view.getId();
        // Tapping the button of the screen already shown only closes the drawer instead of
        // starting the same screen again.
        if (GenericMainLeftMenuActivity.SELECTED_MENU_ITEM == id) {
            mDrawerLayout.closeDrawers();
            return;
        }

        // The other ids open either an external web page through ACTION_VIEW or another app
        // activity. Unmatched ids do nothing and leave the drawer as it is.
        switch (id) {
            case R.id.menubtn_guide:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.pridaria.pt/pt/enciclopedia/otempo/sam/index.html")));
                break;
            case R.id.menubtn_critemissao:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.pridaria.pt/pt/enciclopedia/otempo/sam/index.html?page=criterios.xml")));
                break;
            case R.id.menubtn_notifications:
                startActivity(new Intent(this, AlertsConfigActivity.class));
                break;
            case R.id.menubtn_meteoalarm:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.meteoalarm.eu")));
                break;
            case R.id.menubtn_about:
                startActivity(new Intent(this, CreditsActivity.class));
                break;
        }
    }
}
