package com.quadalor.build;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.quadalor.ProActivity;
import com.quadalor.R;
import com.quadalor.history.HistoryActivity;
import com.quadalor.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The code's numeric attr ids (0x7f04xxxx, tools/swap_attr_type.py) resolve in the theme, and styled layouts still inflate. */
@RunWith(RobolectricTestRunner.class)
public class AttrIdsTest {
    @Test
    public void numericAttrIdsResolveAndMaterialLayoutsStillStyle() {
        // The Pro screen goes through its full start-up, so its theme and layout are applied
        // before any colour is read.
        ProActivity pro = AppHost.launch(ProActivity.class, null);
        TextView link = pro.findViewById(R.id.pro_buy_link);
        // 2130969207 (0x7f040277): text on a surface; 2130968875 (0x7f04012b): the accent, which the layout's
        // ?attr/colorPrimary gives the link.
        assertEquals(ContextCompat.getColor(pro, com.google.android.material.R.color.m3_sys_color_light_on_surface),
                MaterialColors.getColor(link, 2130969207));
        // The link's colour comes from ?attr/colorPrimary, so the numeric accent id must resolve
        // to that same colour.
        assertEquals(link.getCurrentTextColor(), MaterialColors.getColor(link, 2130968875));
        // The theme's view inflater makes the layout's Button a MaterialButton, filled with the primary colour
        MaterialButton primary = pro.findViewById(R.id.pro_primary_button);
        // The tint is read in the button's current drawable state, since a tint list may give a
        // different colour per state. The 0 is only the fallback.
        assertEquals(link.getCurrentTextColor(),
                primary.getBackgroundTintList().getColorForState(primary.getDrawableState(), 0));
        // app: attributes of a Material widget (the history screen's toolbar title)
        MaterialToolbar toolbar = AppHost.launch(HistoryActivity.class, null).findViewById(R.id.toolbar);
        // The title comes from the toolbar's app: attributes, so a wrong title means they were not
        // read at inflation.
        assertEquals(pro.getString(R.string.history_title), toolbar.getTitle().toString());
    }
}
