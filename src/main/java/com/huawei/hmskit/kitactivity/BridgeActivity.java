package com.huawei.hmskit.kitactivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.hmskit.kit.api.ResolutionDelegate;
import com.huawei.hmskit.kitsupport.log.HMSLog;

/**
 * A screen without a view of its own that hands the resolution of a kit error to the delegate named
 * in its intent. ResolutionDelegate is the only delegate; any other name finishes at once.
 */
public class BridgeActivity extends Activity {
    private static final String EXTRA_DELEGATE = "intent.extra.DELEGATE_CLASS_OBJECT";

    public static Intent getIntentStartBridgeActivity(Context context, String delegateClassName) {
        Intent intent = new Intent(context, BridgeActivity.class);
        intent.putExtra(EXTRA_DELEGATE, delegateClassName);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String delegate = getIntent().getStringExtra(EXTRA_DELEGATE);
        if (ResolutionDelegate.class.getName().equals(delegate)) {
            new ResolutionDelegate().onBridgeActivityCreate(this);
        } else {
            HMSLog.e("BridgeActivity", "unknown delegate: " + delegate);
            finish();
        }
    }
}
