/*
 * Presents a dialog that points the user at ways to project media. It holds a custom view with two
 * tip texts turned into tappable links, and a list of at most three installed media apps: one each
 * for photos, music and video, each taken from the first available of two candidate packages. The
 * activity only hosts the AlertDialog. onStart shows it, onStop dismisses it, and any dismissal
 * finishes the activity through DlnaGuideDismissListener. Tapping a row goes through
 * DlnaGuideItemClickListener to launchAppAt, which reads appList; addAppToList keeps that list in
 * step with the adapter's own list.
 */
package com.huawei.android.airsharing.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.huawei.android.airsharing.R;
import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.content.pm.PackageManagerEx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DlnaGuideActivity extends Activity {
    static Logger sLog = Logger.getInstance();

    private Context mContext;
    private Dialog mDialog;

    private PackageManager packageManager;
    /**
     * Holds DlnaAppInfo items in the same order as the adapter's list, so one row position indexes
     * both.
     */
    private List appList;
    private DlnaAppListAdapter appAdapter;
    private DlnaAppListView appListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        packageManager = getPackageManager();
        mContext = this;

        int orientation = this.getResources().getConfiguration().orientation;
        // Only when the activity starts in landscape is FLAG_FULLSCREEN set on the window.
        if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
            sLog.i("DlnaGuideActivity", "onCreate ORIENTATION_LANDSCAPE");
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // requestWindowFeature must run before any content is added to the window. The inflated
        // view is never set as content here; it goes into the dialog.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View customized = getLayoutInflater().inflate(R.layout.dialog_dlna_guide, null);

        // Set click-able links to the tip items.
        TextView otherApps = (TextView) customized.findViewById(R.id.pc_dlna_tips_button_1);
        TextView autoShownItemTips2 = (TextView) customized.findViewById(R.id.pc_dlna_tips_button_2);
        String otherAppsLink = this.getResources().getString(R.string.project_other_apps_link);
        String mirrorPhoneScreenLink =
                this.getResources().getString(R.string.mirror_phone_screen_link);

        setClickableLink(otherApps, otherAppsLink, mContext);
        setClickableLink(autoShownItemTips2, mirrorPhoneScreenLink, mContext);

        appListView = (DlnaAppListView) customized.findViewById(R.id.dlna_app_list);
        // This synchronized wrapper is separate from the adapter's plain list; both receive the
        // same items through addAppToList.
        appList = Collections.synchronizedList(new ArrayList());

        appAdapter = new DlnaAppListAdapter();

        // Each slot takes the first candidate package reported available and logs a warning when
        // neither is. If a candidate passes the check but loadAppInfo returns null, addAppToList
        // skips it and the other candidate is not tried.
        if (this.isAppAvailable("com.huawei.photos")) {
            addAppToList("com.huawei.photos");
        } else if (this.isAppAvailable("com.android.gallery3d")) {
            addAppToList("com.android.gallery3d");
        } else {
            sLog.w("DlnaGuideActivity", "Can not find photos package");
        }

        if (this.isAppAvailable("com.huawei.music")) {
            addAppToList("com.huawei.music");
        } else if (this.isAppAvailable("com.android.mediacenter")) {
            addAppToList("com.android.mediacenter");
        } else {
            sLog.w("DlnaGuideActivity", "Can not find music package");
        }

        if (this.isAppAvailable("com.huawei.himovie")) {
            addAppToList("com.huawei.himovie");
        } else if (this.isAppAvailable("com.huawei.hwvplayer")) {
            addAppToList("com.huawei.hwvplayer");
        } else {
            sLog.w("DlnaGuideActivity", "Can not find himovie package");
        }

        appListView.setAdapter(appAdapter);
        appListView.setOnItemClickListener(new DlnaGuideItemClickListener(this));

        String title = this.getResources().getString(R.string.pc_dlna_tips_title);
        mDialog = new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setView(customized)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        // Dismissal by the cancel button or by launchAppAt ends the activity through this
        // listener.
        mDialog.setOnDismissListener(new DlnaGuideDismissListener(this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The isShowing check keeps a repeated onStart from showing the dialog twice.
        if (mDialog != null && !mDialog.isShowing()) {
            mDialog.show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // When the dialog is showing, dismissing it here also fires DlnaGuideDismissListener,
        // which finishes the activity.
        mDialog.dismiss();
    }

    final void launchAppAt(int position) {
        // Out-of-range positions are logged and ignored. For example, with two apps loaded,
        // position 2 fails the size check.
        if (position >= 0 && position < appList.size()) {
            DlnaAppInfo app = (DlnaAppInfo) appList.get(position);
            String packgName = app.getPackageName();
            Intent intent = packageManager.getLaunchIntentForPackage(packgName);
            // A package with no launch entry gives a null intent. Nothing starts and the dialog
            // stays open.
            if(null != intent) {
                mContext.startActivity(intent);
                mDialog.dismiss();
            }
        } else {
            sLog.w("DlnaGuideActivity", "mAppList OnItemClick: position is unavailable!");
        }

    }

    private void addAppToList(String packagePath) {
        // Both lists must exist because each app goes into appList and the adapter together.
        // onCreate creates them before the first call.
        if (null == appList || null == appAdapter) {
            sLog.w("DlnaGuideActivity", "Can not add app data:adapter or data list is null");
            return;
        }
        DlnaAppInfo info = loadAppInfo(packagePath);
        if (null == info) {
            sLog.w("DlnaGuideActivity", "Can not get app data form package name");
            return;
        }
        appList.add(info);
        appAdapter.addAppData(info);
    }

    private boolean isAppAvailable(String packageName) {
        // Without a package manager every app counts as unavailable, so no slot is filled.
        if (packageManager == null) {
            sLog.w("DlnaGuideActivity", "Can not check available:package manager is null");
            return false;
        } else {
            return PackageManagerEx.isPackageAvailable(packageManager,packageName);
        }
    }

    private DlnaAppInfo loadAppInfo(String packagePath) {
        try {
            ApplicationInfo app =
                packageManager.getApplicationInfo(packagePath
                    , PackageManager.GET_META_DATA);
            CharSequence title = packageManager.getApplicationLabel(app);
            Drawable image = packageManager.getApplicationIcon(app);

            return new DlnaAppInfo(packagePath, image, title);

        } catch (PackageManager.NameNotFoundException e) {
            sLog.w("DlnaGuideActivity", "Can not find Application:" + packagePath);
            return null;
        }
    }

    private static void setClickableLink(TextView originView
            , String url
            , Context context) {
        if (null == originView) {
            sLog.e("DlnaGuideActivity", "Can not set click link: view is null");
            return;
        }
        String buttonText = originView.getText().toString();
        LinkClickSpan otherAppsLink = new LinkClickSpan(context, url);
        // Empty text is set back unchanged, with no span and no link behaviour.
        if (buttonText.length() <= 0) {
            originView.setText(buttonText);
        } else {
            SpannableString spanText = new SpannableString(buttonText);
            // The span covers the whole text, for example 0 to 12 for a 12-character label, so a
            // tap anywhere on it fires LinkClickSpan.
            spanText.setSpan(otherAppsLink, 0, buttonText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            originView.setText(spanText);
            // A transparent highlight stops a selection colour from showing on the linked text
            // when it is tapped.
            originView.setHighlightColor(context.getResources().getColor(
                    android.R.color.transparent, null));
            originView.setMovementMethod(LinkMovementMethod.getInstance());
            // setMovementMethod makes the view focusable, so focus is turned off after it rather
            // than before.
            originView.setFocusable(false);
        }
    }

    /**
     * One media app of the list: its package, icon and label.
     */
    static final class DlnaAppInfo {
        private final String packageName;
        private final Drawable icon;
        private final CharSequence label;

        DlnaAppInfo(String packageName, Drawable icon, CharSequence label) {
            this.packageName = packageName;
            this.icon = icon;
            this.label = label;
        }

        String getPackageName() {
            return packageName;
        }
    }

    /**
     * Shows each app as its icon beside its label, in the order they were added.
     */
    static final class DlnaAppListAdapter extends BaseAdapter {
        /**
         * Kept apart from the activity's appList; addAppToList adds to both so their positions
         * match.
         */
        private final List<DlnaAppInfo> apps = new ArrayList<DlnaAppInfo>();

        void addAppData(DlnaAppInfo info) {
            apps.add(info);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id. Rows are only ever appended, so an id stays tied to
            // its app.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView only when it is a TextView; otherwise a new one is built.
            TextView item = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
            float density = parent.getResources().getDisplayMetrics().density;
            DlnaAppInfo app = apps.get(position);
            item.setText(app.label);
            item.setGravity(Gravity.CENTER_VERTICAL);
            // Sizes are dp values scaled by density. At a density of 3.0, the row is at least 168
            // px tall, the gap is 48 px and the icon is 120 px square.
            item.setMinHeight((int) (56 * density));
            item.setCompoundDrawablePadding((int) (16 * density));
            if (app.icon != null) {
                app.icon.setBounds(0, 0, (int) (40 * density), (int) (40 * density));
            }
            // The icon is placed at the start edge: left in left-to-right layouts, right in
            // right-to-left ones. A null icon leaves the row as text only.
            item.setCompoundDrawablesRelative(app.icon, null, null, null);
            return item;
        }
    }

    static final class DlnaGuideItemClickListener implements AdapterView.OnItemClickListener {
        private final DlnaGuideActivity activity;

        DlnaGuideItemClickListener(DlnaGuideActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            activity.launchAppAt(position);
        }
    }

    /**
     * The activity only hosts the dialog, so it ends with it.
     */
    static final class DlnaGuideDismissListener implements DialogInterface.OnDismissListener {
        private final DlnaGuideActivity activity;

        DlnaGuideDismissListener(DlnaGuideActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            activity.finish();
        }
    }

    /**
     * Opens url in a browser; an empty url does nothing.
     */
    static final class LinkClickSpan extends ClickableSpan {
        private final Context context;
        private final String url;

        LinkClickSpan(Context context, String url) {
            this.context = context;
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            if (url == null || url.isEmpty()) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK allows the browser to be started from a context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                sLog.w("DlnaGuideActivity", "no activity to open the link");
            }
        }
    }
}
