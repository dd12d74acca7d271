/*
 * Stands in for the game hall screen (outside code): a plain screen built in code that shows its
 * name and the network state read through the IHttpUtil feature the plugin declares. A back press
 * first asks for a second one, which leaves the hall.
 */
package com.mellario.moposns.gamehall.keep;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellario.moposns.api.IHttpUtil;
import com.mellario.moposns.gamehall.GameHallFacade;
import com.mellario.plugin.api.IBackPressedListener;
import com.mellario.plugin.api.fragment.PluginFragment;

public class GameHallFragment extends PluginFragment implements IBackPressedListener {

    /** By IHttpUtil's connect states: NETWORK_ERROR, NETWORK_GPRS, NETWORK_WIFI. */
    private static final String[] NETWORKS = {"none", "GPRS", "WIFI"};

    private LinearLayout layout;
    private boolean leaving;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        IHttpUtil http = GameHallFacade.registry.queryFeature(IHttpUtil.class);
        layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(getActivity());
        name.setText(getClass().getSimpleName());
        layout.addView(name);
        TextView network = new TextView(getActivity());
        network.setText("network: " + NETWORKS[http.getConnectState()]);
        layout.addView(network);
        return layout;
    }

    @Override
    public void onBackPressed() {
        if (leaving) {
            getActivity().finish();
            return;
        }
        leaving = true;
        TextView hint = new TextView(getActivity());
        hint.setText("press back again to leave");
        layout.addView(hint);
    }
}
