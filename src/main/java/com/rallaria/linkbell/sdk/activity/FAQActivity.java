/*
 * Shows a list of FAQ titles. Tapping a row opens FAQWebViewActivity with that row's title and the
 * name of an HTML page picked from the row's position. onCreate fills mFAQList through getFAQList,
 * hands it to a SettingListAdapter and attaches the click listener. The listener reads the same
 * list, so row order and page names must stay in step. LinkBellSdkConfig.OEM_VENDOR picks both the
 * title set and the page naming scheme; otherwise the device language picks Chinese or English
 * pages. The toolbar's Up arrow closes the screen.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.SettingListAdapter;
import com.rallaria.linkbell.sdk.model.SettingItemInfo;

import java.util.ArrayList;
import java.util.List;

public class FAQActivity extends SwipeBackBaseActivity {

	private Toolbar mToolbar;

	private ListView mListView;
	/**
	 * Filled once in onCreate. Its index order is the row order the click listener maps to page
	 * names, so reordering entries here needs matching changes in the listener.
	 */
	private List<SettingItemInfo> mFAQList = new ArrayList<SettingItemInfo>();

	private SettingListAdapter mFAQListAdapter;

	/**
	 * Turns a tapped position into extras for FAQWebViewActivity: FAQ_TITLE is the row's
	 * settingName and FAQ_URL is a page file name.
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new ListView.OnItemClickListener()
    {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String title = mFAQList.get(position).settingName;
            Intent openURLIntent = new Intent(FAQActivity.this, FAQWebViewActivity.class);
            openURLIntent.putExtra("FAQ_TITLE", title);
            if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_SAFE2HOME)) {
            	// Pages are numbered from one, so position 2 gives the page ending in "_Q3.html".
            	openURLIntent.putExtra("FAQ_URL", "safe2Home_Q" + (position + 1) + ".html");
            } else {
            	// getLanguage returns a lower-case code such as "zh" or "en". Any code ending in
            	// "zh" selects the "_cn" pages and every other language the "_en" pages.
            	String lang = FAQActivity.this.getResources().getConfiguration().locale.getLanguage();
            	if (lang.endsWith("zh")) {
                	// Positions 0 to 4 line up with the five entries getFAQList adds on its
                	// non-vendor branch, in the same order.
                	if (position == 0)
                		openURLIntent.putExtra("FAQ_URL", "faq_learn_linkbell_cn.html");
                	else if (position == 1)
                		openURLIntent.putExtra("FAQ_URL", "faq_add_device_fail_cn.html");
                	else if (position == 2)
                		openURLIntent.putExtra("FAQ_URL", "faq_connect_to_device_fail_cn.html");
                	else if (position == 3)
                		openURLIntent.putExtra("FAQ_URL", "faq_cannot_get_video_call_cn.html");
                	else if (position == 4)
                		openURLIntent.putExtra("FAQ_URL", "faq_forgot_password_cn.html");
                } else {
                  	if (position == 0)
                		openURLIntent.putExtra("FAQ_URL", "faq_learn_linkbell_en.html");
                	else if (position == 1)
                		openURLIntent.putExtra("FAQ_URL", "faq_add_device_fail_en.html");
                	else if (position == 2)
                		openURLIntent.putExtra("FAQ_URL", "faq_connect_to_device_fail_en.html");
                	else if (position == 3)
                		openURLIntent.putExtra("FAQ_URL", "faq_cannot_get_video_call_en.html");
                	else if (position == 4)
                		openURLIntent.putExtra("FAQ_URL", "faq_forgot_password_en.html");
                }
            }
            startActivity(openURLIntent);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faq);

        mToolbar = findViewById(R.id.toolbar);
		mListView = findViewById(R.id.lv_faqs);
		
		mToolbar.setTitle(R.string.drawer_menu_name_faq);
        setSupportActionBar(mToolbar);

        // Enables the Up arrow, whose press reaches onOptionsItemSelected as android.R.id.home.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Must run before the adapter is built so the list is populated when the ListView first
        // lays out.
        getFAQList();
        
        mFAQListAdapter = new SettingListAdapter(this, mFAQList);
        
        mListView.setAdapter(mFAQListAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);
	}
	
	/**
	 * Appends entries to mFAQList, all with type 0. The vendor branch adds nine titles from fixed
	 * German strings, so they ignore the device language; entry k maps to page Q(k+1) in the
	 * listener. The other branch adds five titles from string resources, which follow the device
	 * locale. Calling it twice would append duplicates.
	 */
	private void getFAQList() {
		if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_SAFE2HOME)) {
			SettingItemInfo faqLearn_M8 = new SettingItemInfo();
			faqLearn_M8.settingName = "Das Gerät kennenlernen (Safe2Home Türklingel M8)";
			faqLearn_M8.type = 0;
			mFAQList.add(faqLearn_M8);
			SettingItemInfo faqLearn_A6 = new SettingItemInfo();
			faqLearn_A6.settingName = "Das Gerät kennenlernen (Safe2Home Kamera mit Bewegungsmelder A6)";
			faqLearn_A6.type = 0;
			mFAQList.add(faqLearn_A6);
			SettingItemInfo faqConn = new SettingItemInfo();
			faqConn.settingName = "Warum kann ich keine Verbindung zur smarten Türklingel (M8) / Kamera (A6) herstellen?";
			faqConn.type = 0;
			mFAQList.add(faqConn);
			SettingItemInfo faqNoti = new SettingItemInfo();
			faqNoti.settingName = "Was ist zu machen, wenn ich keine Benachrichtigungen erhalte (Videoanruf / Nachricht)?";
			faqNoti.type = 0;
			mFAQList.add(faqNoti);
			SettingItemInfo faqPass = new SettingItemInfo();
			faqPass.settingName = "Was ist zu machen, wenn ich mein Benutzername bzw. Passwort vergessen habe";
			faqPass.type = 0;
			mFAQList.add(faqPass);
			SettingItemInfo faqVideo_A6 = new SettingItemInfo();
			faqVideo_A6.settingName = "Das Abspielen von Videos meiner Überwachungskamera (A6) ist nicht mehr möglich";
			faqVideo_A6.type = 0;
			mFAQList.add(faqVideo_A6);
			SettingItemInfo faqM8AntiTheft = new SettingItemInfo();
			faqM8AntiTheft.settingName = "Hat die Türklingel (M8) einen Diebstahlschutz?";
			faqM8AntiTheft.type = 0;
			mFAQList.add(faqM8AntiTheft);
			SettingItemInfo faqA6SDCardSupporetd = new SettingItemInfo();
			faqA6SDCardSupporetd.settingName = "Bis zu welcher Gigabyte Größe (Micro-SD Karte) wird von der Überwachungskamera (A6) unterstützt?";
			faqA6SDCardSupporetd.type = 0;
			mFAQList.add(faqA6SDCardSupporetd);
			SettingItemInfo faqM8BatteryFast = new SettingItemInfo();
			faqM8BatteryFast.settingName = "Bei meiner Türklimgel ist schon nach paar Wochen der Akku wieder leer.";
			faqM8BatteryFast.type = 0;
			mFAQList.add(faqM8BatteryFast);
		} else {
	        //LEARN ABOUT LINKBELL
	        SettingItemInfo faqLearn = new SettingItemInfo();
	        faqLearn.settingName = getString(R.string.faq_lear_linkbell_title);
	        faqLearn.type = 0;
	        mFAQList.add(faqLearn);

	        //ADD DEVICE FAILED
	        SettingItemInfo faqAddFailed = new SettingItemInfo();
	        faqAddFailed.settingName = getString(R.string.faq_add_device_fail_title);
	        faqAddFailed.type = 0;
	        mFAQList.add(faqAddFailed);

	        //CONNECT TO DEVICE FAILED
	        SettingItemInfo faqConnectFailed = new SettingItemInfo();
	        faqConnectFailed.settingName = getString(R.string.faq_connect_to_device_fail_title);
	        faqConnectFailed.type = 0;
	        mFAQList.add(faqConnectFailed);

	        //CANT RECEIVE VIDEO CALL
	        SettingItemInfo faqCantRecvVideoCall = new SettingItemInfo();
	        faqCantRecvVideoCall.settingName = getString(R.string.faq_cannot_receive_video_call_title);
	        faqCantRecvVideoCall.type = 0;
	        mFAQList.add(faqCantRecvVideoCall);

	        //FORGOT PASSWORD
	        SettingItemInfo faqForgotPSWD = new SettingItemInfo();
	        faqForgotPSWD.settingName = getString(R.string.faq_forgot_password_title);
	        faqForgotPSWD.type = 0;
	        mFAQList.add(faqForgotPSWD);
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After finishing on Home, the item is still passed to the superclass, whose result is
        // returned.
        switch (item.getItemId()) {
            case android.R.id.home:
            	finish();
            	break;
        }
            	
        return super.onOptionsItemSelected(item);
    }
}
