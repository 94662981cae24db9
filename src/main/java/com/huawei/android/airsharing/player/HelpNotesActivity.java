/*
 * Shows the help page. It sets up a window with transparent bars, laid out into the display cutout
 * and side region, then fills the help layout with inline icons and numbered steps and adds an
 * optional learn-more row. The row opens the link from the config property learnMoreLink. It is
 * visible only when the product region is CN, the default locale is zh_CN, and the device is
 * neither a tablet nor flagged IS_BRAND_CUST. Home-as-up and the back key both return to
 * DeviceListActivity with CLEAR_TOP and finish this screen, and onPause finishes it as well.
 */
package com.huawei.android.airsharing.player;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.android.airsharing.R;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.airsharing.looper.Utils;
import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.android.view.WindowManagerEx;

import java.util.Locale;

public class HelpNotesActivity extends Activity {
    static final Logger logger = Logger.getInstance();

	private LinearLayout moreCloseLayout;
	String learnMoreLink = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window win = this.getWindow();
        win.setNavigationBarColor(Color.TRANSPARENT);
        win.setStatusBarColor(Color.TRANSPARENT);
        ActionBar actionBar = this.getActionBar();
        // Shows the up arrow; pressing it arrives in onOptionsItemSelected as android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setIcon(null);
        actionBar.setTitle(R.string.help_title);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // SHORT_EDGES lets the window extend into a display cutout on the short edges of the
        // screen.
        layoutParams.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

        WindowManagerEx.LayoutParamsEx layoutParamsEx = new WindowManagerEx.LayoutParamsEx(
            layoutParams);
        layoutParamsEx.setDisplaySideMode(1);

        setContentView(R.layout.help_note_content_layout);


        learnMoreLink=Utils.getConfigProperty(HelpNotesActivity.this,"learnMoreLink");

        // The content view set above is handed to the insets listener on the decor view, which
        // pads it away from the display side region.
        View contentView = findViewById(android.R.id.content);
        if (null != contentView && null != this) {
            getWindow().getDecorView().setOnApplyWindowInsetsListener(
                    new CustomWinInsetsListener(this, contentView, true));
        }

		moreCloseLayout = (LinearLayout) findViewById(R.id.more_close_click);
        logger.i("HelpNotesActivity", "onCreate in, is mobilus: "+Utils.IS_BRAND_CUST);
		// The region check comes first, then the locale narrows it. For example, region CN with
		// locale en_US leaves the flag false.
		boolean bChinaRomEMUI = "CN".equalsIgnoreCase(SystemPropertiesEx.get("ro.product.locale.region", ""));
        if (bChinaRomEMUI) {
            Locale locale = Locale.getDefault();
            // Language and country are joined with an underscore and compared ignoring case, so a
            // default locale of zh_CN matches.
            bChinaRomEMUI = "zh_cn"
                    .equalsIgnoreCase(locale.getLanguage() + "_" + locale.getCountry());
        }
        if (bChinaRomEMUI && !Utils.IS_TABLET && !Utils.IS_BRAND_CUST) {
			moreCloseLayout.setVisibility(View.VISIBLE);
			moreCloseLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Uri uri = Uri.parse(learnMoreLink);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					try {
						startActivity(it);
					} catch (ActivityNotFoundException e) {
						logger.d("HelpNotesActivity", "ActivityNotFoundException");
					}
				}
			});
		} else {
			moreCloseLayout.setVisibility(View.GONE);
		}

        TextView twoTv1 = (TextView) findViewById(R.id.help_two_textview1);
        ImageSpan span1 = new ImageSpan(this, R.drawable.miracast_disconnected_small);
        // The two leading spaces give the ImageSpan a character to replace. The span covers index
        // 0 to 1, so the icon takes the first space and the second space separates it from the
        // text.
        SpannableString spanString1 = new SpannableString(
                "  " + getResources().getString(R.string.new_help_two_contents1));
        spanString1.setSpan(span1, 0,1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        twoTv1.setText(spanString1);

        TextView twoTv2 = (TextView) findViewById(R.id.help_two_textview2);
        ImageSpan span2 = new ImageSpan(this, R.drawable.dlna_disconnected_small);
        SpannableString spanString2 = new SpannableString(
                "  " + getResources().getString(R.string.new_help_two_contents2));
        spanString2.setSpan(span2, 0,1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        twoTv2.setText(spanString2);

        View twoTvView4 = findViewById(R.id.help_two_textview4);
        // Checking the type first means a missing row, or one that is not a TextView, is skipped
        // rather than failing a cast.
        if(twoTvView4 instanceof TextView) {
            TextView twoTv4 = (TextView) twoTvView4;
            ImageSpan span4 = new ImageSpan(this, R.drawable.hisight_disconnected_small);
            SpannableString spanString4 = new SpannableString(
                    "  " + getResources().getString(R.string.new_help_two_contents4));
            spanString4.setSpan(span4, 0,1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            twoTv4.setText(spanString4);
        }

        TextView threeTv1 = (TextView) findViewById(R.id.help_three_step1);
        String new_help_three_step1 = getResources().getString(R.string.new_help_three_step1);
        // Locale.ROOT keeps the step number in ASCII digits whatever the device locale is. Each
        // step string receives its own number: 1, 2 or 3.
        threeTv1.setText(String.format(Locale.ROOT,new_help_three_step1, 1));

        TextView threeTv2 = (TextView) findViewById(R.id.help_three_step2);
        String new_help_three_step2 = getResources().getString(R.string.new_help_three_step2);
        threeTv2.setText(String.format(Locale.ROOT,new_help_three_step2, 2));

        TextView threeTv3 = (TextView) findViewById(R.id.help_three_step3);
        String new_help_three_step3 = getResources().getString(R.string.new_help_three_step3);
        threeTv3.setText(String.format(Locale.ROOT,new_help_three_step3, 3));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, DeviceListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                result = true;
                break;
            default:
                break;
        }
        // false for other items lets the framework handle them.
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event is handled. Repeats from a held key go to the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            Intent intent = new Intent(this, DeviceListActivity.class);
            // Same return path as the up button: CLEAR_TOP reuses an existing DeviceListActivity
            // instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
