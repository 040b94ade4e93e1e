/*
 * Stand-in for the androidx.databinding.DataBinderMapperImpl that data binding generates for the
 * app: it maps each data-bound layout to its binding class.
 */
package androidx.databinding;

import android.view.View;

import com.midavia.weatherapps.databinding.LargeActivityBinding;
import com.midavia.weatherkitty.R;

class DataBinderMapperImpl {
    static ViewDataBinding getDataBinder(View view, int layoutId) {
        if (layoutId == R.layout.activity_large) {
            return LargeActivityBinding.bind(view);
        }
        throw new IllegalArgumentException("No binding for layout " + layoutId);
    }
}
