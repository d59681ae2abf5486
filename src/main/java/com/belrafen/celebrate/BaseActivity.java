/*
 * Abstract ThemedActivity that makes subclasses provide layout setup and a display-state update.
 */
package com.belrafen.celebrate;

public abstract class BaseActivity extends ThemedActivity {

    public abstract void initLayout();

    public abstract void updateDisplayState(boolean darkMode, boolean drawerVisible);

}
