// Hand-written: the mapper that the Android Gradle plugin would generate for activity_main.
package androidx.databinding;

import android.view.View;
import com.rendavan.praktiske.R;
import com.rendavan.praktiske.databinding.ActivityMainBinding;


/**
 * Maps layout ids to bindings for the data binding library; activity_main is the only layout it
 * knows.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    public ViewDataBinding getDataBinder(DataBindingComponent c, View v, int id) {
        // Any other layout id yields null.
        return id == R.layout.activity_main ? new ActivityMainBinding(v) : null;
    }
    /**
     * Views passed as an array, tags and BR ids are not mapped; these three calls answer null or
     * 0.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent c, View[] v, int id) { return null; }
    public int getLayoutId(String tag) { return 0; }
    public String convertBrIdToString(int id) { return null; }
}
