// Hand-written: the Android Gradle plugin that would generate this binding is not part of this build.
package com.rendavan.praktiske.databinding;

import android.view.View;
import android.widget.ProgressBar;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;
import com.rendavan.praktiske.R;

/**
 * Binding for activity_main that only looks up the toolbar and progress views; it binds no
 * variables, so every data-binding hook below does nothing.
 */
public class ActivityMainBinding extends ViewDataBinding {
    public final Toolbar toolbar;
    public final ProgressBar progress;

    public ActivityMainBinding(View root) {
        // Passes no binding component and zero observable fields to the base binding.
        super((Object) null, root, 0);
        toolbar = root.findViewById(R.id.toolbar);
        progress = root.findViewById(R.id.progress);
    }
    protected boolean onFieldChange(int i, Object o, int f) { return false; }
    public boolean setVariable(int i, Object o) { return false; }
    protected void executeBindings() {}
    public void invalidateAll() {}
    public boolean hasPendingBindings() { return false; }
}
