/*
 * Stands in for the square screen (outside code): a plain screen built in code that shows its name
 * and the session id read through the IDomainConfigSupport feature the plugin declares. Shown
 * upright (portrait).
 */
package com.mellario.moposns.tinymodulepool.modules.square;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellario.moposns.api.IDomainConfigSupport;
import com.mellario.moposns.tinymodulepool.TinyModulePoolFacade;
import com.mellario.plugin.api.fragment.PluginFragment;
import com.mellario.plugin.api.fragment.annotation.ActivityType;
import com.mellario.plugin.api.fragment.annotation.AssociatedActivity;

@AssociatedActivity(type = ActivityType.ORIENTATION_PORTRAIT)
public class SquareFragment extends PluginFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        IDomainConfigSupport domain = TinyModulePoolFacade.registry.queryFeature(IDomainConfigSupport.class);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(getActivity());
        name.setText(getClass().getSimpleName());
        layout.addView(name);
        TextView session = new TextView(getActivity());
        session.setText("session: " + domain.getSessionId());
        layout.addView(session);
        return layout;
    }
}
