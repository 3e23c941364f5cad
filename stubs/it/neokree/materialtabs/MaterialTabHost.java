/* Stand-in for MaterialTabs (not served by any registry): a tab strip that only remembers which
 * tab is selected. */
package it.neokree.materialtabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MaterialTabHost extends View {

    private int selectedPosition;

    public MaterialTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSelectedNavigationItem(int position) {
        selectedPosition = position;
    }
}
