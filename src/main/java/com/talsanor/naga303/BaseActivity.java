/*
 * Provides the shared shell for the app's screens: a right-side drawer of navigation entries read
 * from local storage, a bottom bar of up to four entries chosen in preferences, top menu actions,
 * and an unread-notification badge. Most navigation writes a URL to the CURRENT_PAGE preference,
 * then starts BrowseActivity or, when the ACTIVITY preference already names it, calls the
 * subclass's updateWebview so the open page reloads in place. The badge refreshes on create,
 * restart and menu preparation, and on each local NewNotif broadcast flagged isNew between onStart
 * and onStop.
 */
package com.talsanor.naga303;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ahmadrosid.svgloader.SvgLoader;
import com.talsanor.naga303.adapter.CustomDrawerAdapter;
import com.talsanor.naga303.enumCol.BottomNaviKey;
import com.talsanor.naga303.storage.navigation.Navigation;
import com.talsanor.naga303.storage.navigation.NavigationDataSource;
import com.talsanor.naga303.storage.notification.NotificationDataSource;
import com.talsanor.naga303.utils.PreferenceConnector;
import com.google.android.material.snackbar.Snackbar;
import com.livechatinc.inappchat.ChatWindowActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Context used for preferences, data sources, the inflater and intents; it stays null until a
     * subclass calls setContext, so that call has to come before onCreate here runs.
     */
    public Context mContext;
    private ActionBarDrawerToggle actionBarDrawerToggle;
    private DrawerLayout drawerLayout;
    private ListView mDrawerList;
    private ConstraintLayout bottomNaviMenu;
    /**
     * Badge for the unread count, first taken from the activity layout in onCreate and then
     * replaced in onPrepareOptionsMenu by the badge inside the menu item's action view, so later
     * refreshes write to whichever view was found last.
     */
    private TextView txtNotifCount;
    private ImageView imgArrow;
    /**
     * Read only in onCreate: when true there, none of the menu, arrow or bottom icons get this
     * activity as click listener.
     */
    boolean disabled;
    /**
     * Redraws the badge only when the broadcast carries isNew set to true; it is registered in
     * onStart and removed in onStop, so it runs only while the activity is started.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isNew = intent.getExtras().getBoolean("isNew");
            if(isNew){
                displayNotifCount();
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop, so each start/stop cycle adds and
        // removes the receiver once.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("NewNotif"));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop unregisters, so the count is read again for messages that came in meanwhile.
        displayNotifCount();
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onStop();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        /**
         * Set the main layout for the Drawer
         * Initialize the widget
         */
        setContentView(R.layout.activity_base);
        // The inflater is built from mContext, one of several reads in onCreate that rely on
        // setContext having been called already.
        View footerView = LayoutInflater.from(mContext).inflate(R.layout.list_footer,null);
        txtNotifCount = findViewById(R.id.txt_badge);
        RelativeLayout depositMenu = findViewById(R.id.menu_deposit);
        RelativeLayout chatMenu = findViewById(R.id.menu_chat);
        RelativeLayout notifMenu = findViewById(R.id.menu_notif);
        RelativeLayout settingMenu = findViewById(R.id.menu_setting);
        RelativeLayout hamburgMenu = findViewById(R.id.menu_hamburg);
        bottomNaviMenu = findViewById(R.id.layout_bottom_menu);
        imgArrow = findViewById(R.id.img_arrow);
        ImageView naviIcon1 = findViewById(R.id.bottom_navi_1);
        ImageView naviIcon2 = findViewById(R.id.bottom_navi_2);
        ImageView naviIcon3 = findViewById(R.id.bottom_navi_3);
        ImageView naviIcon4 = findViewById(R.id.bottom_navi_4);
        drawerLayout = findViewById(R.id.layout_drawer);
        mDrawerList = findViewById(R.id.right_drawer);
        /**
         * Add the footer view under the ListView
         */
        mDrawerList.addFooterView(footerView,null,false);

        /**
         * Open the navigation local storage and read the navigation items into an ArrayList
         */
        NavigationDataSource navigationDataSource = new NavigationDataSource(mContext);
        // Storage is opened only for this read and closed straight after; every storage access in
        // this class follows the same open, read, close order.
        navigationDataSource.open();
        ArrayList<Navigation> navigationArray = navigationDataSource.getNavigation();
        navigationDataSource.close();

        /**
         * Instantiate the CustomDrawerAdapter
         */
        CustomDrawerAdapter adapter = new CustomDrawerAdapter(this,navigationArray,drawerLayout);

        /**
         * Initialize the ActionBarDrawerToggle
         */
        mDrawerList.setAdapter(adapter);
        // No toolbar is passed, so the toggle only follows drawer state through the listener added
        // next; onPostCreate calls syncState once any restored state is in place.
        actionBarDrawerToggle = new ActionBarDrawerToggle(this,drawerLayout,null,R.string.drawer_open,R.string.drawer_closed);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);

        /**
         * Handle the click on a navigation drawer item
         */
        mDrawerList.setOnItemClickListener((parent, view, position, id) -> {
            /**
             * Initiate the url address
             */
            Navigation navigation = (Navigation) parent.getAdapter().getItem(position);
            // The footer was added with isSelectable false, so clicks reach here for the rows
            // built from navigationArray.
            String url = navigation.getUrl();

            /**
             * Get the current activity class name
             */
            String currentActivity = PreferenceConnector.readString(mContext,"ACTIVITY","");

            /**
             * Update the SharedPreference
             * updateSharedPref() will save the BrowseActivity URL visited page
             */
            updateSharedPref("CURRENT_PAGE",url);
            // ACTIVITY is compared case-insensitively with BrowseActivity's simple name; an empty
            // or different value takes the start path, a match refreshes the existing page.
            if(!currentActivity.equalsIgnoreCase(BrowseActivity.class.getSimpleName())){
                /**
                 * if current activity is not browse activity, then start browse activity
                 */
                startBrowserActivity();
            }else {
                /**
                 * if current activity is BrowseActivity, just update the webview and not recreate the activity
                 */
                updateWebview();
            }
            /**
             * once UI has been clicked, then close the drawer navigation
             */
            drawerLayout.closeDrawers();
        });

        /**
         * check if disabled attribute is set to false
         */
        if(!disabled) {
            /**
             * set onClick listener to each UI element
             */
            depositMenu.setOnClickListener(BaseActivity.this);
            chatMenu.setOnClickListener(BaseActivity.this);
            notifMenu.setOnClickListener(BaseActivity.this);
            settingMenu.setOnClickListener(BaseActivity.this);
            hamburgMenu.setOnClickListener(BaseActivity.this);
            imgArrow.setOnClickListener(BaseActivity.this);
            // The four bottom icons share this listener; onClick maps each one to its BOTTOM_ONE
            // to BOTTOM_FOUR preference.
            naviIcon1.setOnClickListener(BaseActivity.this);
            naviIcon2.setOnClickListener(BaseActivity.this);
            naviIcon3.setOnClickListener(BaseActivity.this);
            naviIcon4.setOnClickListener(BaseActivity.this);
        }

        /**
         * Notification Number
         */
        displayNotifCount();

        /**
         * Set the Bottom Navigation Menu as in the setting
         */
        setBottomNaviMenu();
    }

    /**
     * Each slot is filled only when its preference, keyed by key.toString(), holds a navigation
     * name; those keys have to match the BOTTOM_ONE to BOTTOM_FOUR strings read in onClick. Slots
     * with an empty or missing value keep the visibility set by the layout.
     */
    public void setBottomNaviMenu(){
        for (BottomNaviKey key:BottomNaviKey.values()) {
            String navName = PreferenceConnector.readString(mContext,key.toString(),"");
            if(!"".equals(navName)) {
                setResourceId(key, navName);
            }
        }
    }

    /**
     * Maps each enum constant to its icon and label view pair; a constant without a case here is
     * ignored.
     */
    private void setResourceId (BottomNaviKey key, String navName) {
        switch (key){
            case BOTTOM_ONE:
                setNaviItem(R.id.bottom_navi_1,R.id.txt_navi_1,navName);
                break;
            case BOTTOM_TWO:
                setNaviItem(R.id.bottom_navi_2,R.id.txt_navi_2,navName);
                break;
            case BOTTOM_THREE:
                setNaviItem(R.id.bottom_navi_3,R.id.txt_navi_3,navName);
                break;
            case BOTTOM_FOUR:
                setNaviItem(R.id.bottom_navi_4,R.id.txt_navi_4,navName);
                break;
        }
    }

    /**
     * Makes the slot visible, then scans every stored navigation name for an exact, case-sensitive
     * match and loads that entry's SVG icon, with the launcher icon as placeholder and error
     * image. If several stored names match, the last one wins; with no match the slot shows but
     * keeps its layout's icon and text.
     */
    private void setNaviItem(int resId, int txtId, String navName){
        ImageView imgNavi = findViewById(resId);
        TextView txtNavi = findViewById(txtId);
        imgNavi.setVisibility(View.VISIBLE);
        txtNavi.setVisibility(View.VISIBLE);
        NavigationDataSource navDS =  new NavigationDataSource(mContext);
        navDS.open();
        List<String> listNav = navDS.getNavigationName();
        for (String navi:listNav) {
            if(navName.equals(navi)){
                String iconUrl = navDS.getIconUrlByName(navi);
                SvgLoader.pluck()
                        .with(BaseActivity.this)
                        .setPlaceHolder(R.mipmap.ic_launcher, R.mipmap.ic_launcher)
                        .load(iconUrl,imgNavi);
                // Upper-cases only the first letter, e.g. deposit becomes Deposit; charAt(0) is
                // reached only for a non-empty name, because setBottomNaviMenu skips empty values
                // and navi equals navName here.
                txtNavi.setText(Character.toUpperCase(navi.charAt(0))+navi.substring(1));
            }
        }
        navDS.close();
    }

    /**
     * Keys are upper-cased before writing, so current_page and CURRENT_PAGE refer to the same
     * preference.
     */
    public void updateSharedPref(String key, String value){
        PreferenceConnector.writeString(mContext, key.toUpperCase(), value);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set Notification Count on Notif Icon
        MenuItem menuItem = menu.findItem(R.id.menu_notif);
        // Expects menu_notif to carry a ConstraintLayout action view; the badge reference moves to
        // the view inside it before the count is redrawn.
        ConstraintLayout constraintLayout = (ConstraintLayout) menuItem.getActionView();
        txtNotifCount =  constraintLayout.findViewById(R.id.txt_badge);
        displayNotifCount();

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Counts unread notifications for the saved USERNAME (empty if none is saved) and shows that
     * number, hiding the badge at zero; e.g. 3 unread shows 3, 0 unread hides it. The count comes
     * back as a long and is cast to int.
     */
    private void displayNotifCount(){
        // Set Notification Count on Notif Icon
        String username = PreferenceConnector.readString(mContext, "USERNAME", "");
        NotificationDataSource notificationDataSource = new NotificationDataSource(BaseActivity.this);
        notificationDataSource.open();
        int notifCount = (int) notificationDataSource.countAllUnreadNotif(username);
        notificationDataSource.close();
        txtNotifCount.setText(String.valueOf(notifCount));
        txtNotifCount.setVisibility(notifCount>=1? View.VISIBLE:View.GONE);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        actionBarDrawerToggle.syncState();
    }

    /**
     * this method will handle the event when item menu click
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Mirrors the matching branches of onClick for the options menu, returning true for each
        // handled id so dispatch stops there.
        String currentActivity = PreferenceConnector.readString(mContext, "ACTIVITY","");
        switch (item.getItemId()){
            /**
             * Case handler when deposit button clicked
             */
            case R.id.menu_deposit:
                NavigationDataSource navigationDataSource = new NavigationDataSource(mContext);
                navigationDataSource.open();
                // The URL is looked up under the fixed name deposit and stored as the page to
                // open.
                String url = navigationDataSource.getUrlByName("deposit");
                navigationDataSource.close();
                updateSharedPref("CURRENT_PAGE",url);
                if(!currentActivity.equalsIgnoreCase(BrowseActivity.class.getSimpleName())){
                    startBrowserActivity();
                }
                else {
                    updateWebview();
                }
                return true;

            /**
             * Case handler when chat button clicked
             */
            case R.id.menu_chat:
                if(!currentActivity.equalsIgnoreCase(BrowseActivity.class.getSimpleName())){
                    // When the current screen is not BrowseActivity it is finished before the next
                    // one starts, so it is not kept under it; a BrowseActivity screen stays open.
                    finish();
                }
                startChatActivity();
                return true;

            /**
             * Case handler when hamburger button clicked
             */
            case R.id.menu_hamburg:
                /**
                 * handleDrawer() will close or open the drawer navigation depending on the current state of the drawer
                 */
                handleDrawer();
                return true;

            /**
             * Case handler when notification button clicked
             */
            case R.id.menu_notif:
                if(!currentActivity.equalsIgnoreCase(BrowseActivity.class.getSimpleName())){
                    finish();
                }
                startNotifActivity();
                return true;

            /**
             * Case handler when setting button clicked
             */
            case R.id.menu_setting:
                if(!currentActivity.equalsIgnoreCase(BrowseActivity.class.getSimpleName())){
                    finish();
                }
                startSettingActivity();
                return true;
        }
        // Ids not listed above go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * this method will handle the navigation drawer when hamburg button click
     * if the state of the drawer is open, then closed the drawer
     * if the state of the drawer is closed, then open the drawer
     */
    private void handleDrawer(){
        // Opening the drawer also hides the bottom bar so the two panels are not shown together;
        // closing leaves the bar as it is.
        if(drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(Gravity.END);
        }
        else {
            drawerLayout.openDrawer(GravityCompat.END);
            hideBottomNavi();
        }
    }

    private void handleBottomNavi() {
        // Toggles only between VISIBLE and GONE; a bar in any other state is left unchanged.
        if(bottomNaviMenu.getVisibility() == View.GONE) {
            showBottomNavi();
        } else if(bottomNaviMenu.getVisibility() == View.VISIBLE) {
            hideBottomNavi();
        }
    }

    public void disableNavArrow() {
        // Greys out the arrow and records the flag that onCreate checks before attaching
        // listeners.
        imgArrow.setEnabled(false);
        disabled = true;
    }

    public void enableNavArrow() {
        imgArrow.setEnabled(true);
        disabled = false;
    }

    private void showBottomNavi() {
        // Showing the bar closes the drawer first and points the arrow down; hideBottomNavi does
        // the reverse and points it up.
        drawerLayout.closeDrawer(Gravity.END);
        bottomNaviMenu.setVisibility(View.VISIBLE);
        imgArrow.setImageResource(R.drawable.ic_keyboard_arrow_down_white_36dp);
    }

    private void hideBottomNavi() {
        bottomNaviMenu.setVisibility(View.GONE);
        imgArrow.setImageResource(R.drawable.ic_keyboard_arrow_up_white_36dp);
    }

    /**
     * this method will handle UI click event
     * when a UI clicked, it will go to its respective page
     */
    @Override
    public void onClick(View v){
        // Bottom icon ids only resolve navName here and the shared block after the switch turns it
        // into a URL; menu and arrow ids act at once and leave navName empty, so that block is
        // skipped for them.
        String currentActivity = PreferenceConnector.readString(mContext, "ACTIVITY", "");
        String navName = "";
        switch (v.getId()) {
            case R.id.bottom_navi_1:
                navName = PreferenceConnector.readString(mContext, "BOTTOM_ONE", "");
                break;
            case R.id.bottom_navi_2:
                navName = PreferenceConnector.readString(mContext, "BOTTOM_TWO", "");
                break;
            case R.id.bottom_navi_3:
                navName = PreferenceConnector.readString(mContext, "BOTTOM_THREE", "");
                break;
            case R.id.bottom_navi_4:
                navName = PreferenceConnector.readString(mContext, "BOTTOM_FOUR", "");
                break;

            case R.id.menu_deposit:
                NavigationDataSource navigationDataSource = new NavigationDataSource(mContext);
                navigationDataSource.open();
                String url = navigationDataSource.getUrlByName("deposit");
                navigationDataSource.close();
                updateSharedPref("CURRENT_PAGE",url);
                if(!currentActivity.equalsIgnoreCase(BrowseActivity.class.getSimpleName())){
                    startBrowserActivity();
                }
                else {
                    updateWebview();
                }
                break;

            case R.id.menu_chat:
                if(!currentActivity.equalsIgnoreCase(BrowseActivity.class.getSimpleName())){
                    finish();
                }
                startChatActivity();
                break;

            case R.id.menu_hamburg:
                /**
                 * handleDrawer() will close or open the drawer navigation depending on the current state of the drawer
                 */
                handleDrawer();
                break;

            case R.id.img_arrow:
                /**
                 * handleBottomNavi() will close or open the bottom navi.
                 */
                handleBottomNavi();
                // The drawer is closed after toggling, so the bar and the drawer are not left open
                // together.
                drawerLayout.closeDrawer(Gravity.END);
                break;

            case R.id.menu_notif:
                if(!currentActivity.equalsIgnoreCase(BrowseActivity.class.getSimpleName())){
                    finish();
                }
                startNotifActivity();
                break;

            case R.id.menu_setting:
                if(!currentActivity.equalsIgnoreCase(BrowseActivity.class.getSimpleName())){
                    finish();
                }
                startSettingActivity();
                break;

            default:
                navName = "";
                break;
        }

        // Runs for a bottom icon whose slot preference is set: it stores that entry's URL, toggles
        // the bar, then starts or refreshes the browser. E.g. tapping bottom_navi_2 while
        // BOTTOM_TWO holds deposit stores deposit's URL as CURRENT_PAGE.
        if(v.getId() != R.id.img_arrow && !"".equalsIgnoreCase(navName)) {
            NavigationDataSource navDS =  new NavigationDataSource(mContext);
            navDS.open();
            updateSharedPref("CURRENT_PAGE",navDS.getUrlByName(navName));
            navDS.close();
            /**
             * handleBottomNavi() will close or open the bottom navi.
             */
            handleBottomNavi();
            if(!currentActivity.equalsIgnoreCase(BrowseActivity.class.getSimpleName())){
                startBrowserActivity();
            }
            else {
                updateWebview();
            }
        }
    }

    /**
     * to update the webview
     */
    protected abstract void updateWebview();

    /**
     * start the BrowseActivity page
     */
    private void startBrowserActivity() {
        Intent intent= new Intent(mContext,BrowseActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing BrowseActivity in the task forward,
        // removing screens above it, instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP  | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * callback method onPostResume() from the resumed activity lifecycle method
     * if the drawer is open, then close the drawer
     */
    @Override
    protected void onPostResume() {
        // Each resume starts with the drawer closed and the bottom bar hidden, whatever state was
        // left before the pause.
        if (drawerLayout.isDrawerOpen(Gravity.END)){
            drawerLayout.closeDrawer(Gravity.END);
        }
        hideBottomNavi();
        super.onPostResume();
    }


    /**
     * start the ChatWindowActivity page
     */
    public void startChatActivity(){
        Intent chatIntent = new Intent(this, ChatWindowActivity.class);
        String username = PreferenceConnector.readString(mContext, "USERNAME", "");
        // The chat screen gets group "0", the licence read from the external_data preferences file
        // (empty if absent) and the saved username as visitor name.
        chatIntent.putExtra("KEY_GROUP_ID", "0");
        chatIntent.putExtra("KEY_LICENCE_NUMBER", getSharedPreferences("external_data", MODE_PRIVATE).getString("live_chat_license",""));
        chatIntent.putExtra("KEY_VISITOR_NAME", username);
        chatIntent.putExtra("naga303", "Android App");
        chatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP  | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(chatIntent);
    }

    /**
     * start the NotifActivity page
     */
    private void startNotifActivity(){
        Intent notifIntent = new Intent(mContext, NotifActivity.class);
        notifIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP  | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(notifIntent);
    }

    /**
     * start the SettingsActivity page
     */
    private void startSettingActivity(){
        Intent settingIntent = new Intent(mContext, SettingsActivity.class);
        settingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP  | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(settingIntent);
    }

    protected abstract void logout();

    protected void setContext(Context context){
        // Subclasses call this before super.onCreate, because onCreate and every listener here
        // read mContext.
        mContext = context;
    }

    /**
     * show a short snackbar for a success event, with a dark blue background and bright blue text
     */
    public void responseSnack(View view, @StringRes int msg) {
        Snackbar responseSnack = Snackbar.make(view, getResources().getString(msg), Snackbar.LENGTH_SHORT);
        View snackView = responseSnack.getView();
        snackView.setBackgroundColor(getResources().getColor(R.color.blue_very_dark));
        // The snackbar's own text view is looked up by the material snackbar_text id; blue_bright
        // text marks success here, while responseErrSnack uses colorAccent.
        TextView responseText = snackView.findViewById(R.id.snackbar_text);
        responseText.setTextColor(getResources().getColor(R.color.blue_bright));
        responseSnack.show();
    }

    /**
     * show a short snackbar for an error event, with a dark blue background and accent colored text
     */
    public void responseErrSnack(View view, @StringRes int msg) {
        Snackbar responseSnack = Snackbar.make(view, getResources().getString(msg), Snackbar.LENGTH_SHORT);
        View snackView = responseSnack.getView();
        snackView.setBackgroundColor(getResources().getColor(R.color.blue_very_dark));
        TextView responseText = snackView.findViewById(R.id.snackbar_text);
        // Same steps as responseSnack; only the text colour differs.
        responseText.setTextColor(getResources().getColor(R.color.colorAccent));
        responseSnack.show();
    }
}
