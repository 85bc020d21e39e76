package com.utility.recall;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A button-like preference: each click stores a new value under its key, so that every press
 * reaches the menu's onSharedPreferenceChanged, also after the menu is reopened.
 */
public class MyPreference extends Preference {

    public MyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_widget_mypreference);
    }

    @Override
    protected void onClick() {
        // Each click stores a different number, because saving an equal value would not reach
        // onSharedPreferenceChanged.
        persistInt(getPersistedInt(0) + 1);
    }
}
