/*
 * Stands in for the chat room screen (outside code): a plain screen built in code that shows its name
 * and the network state read through the IHttpUtil feature the plugin declares. Hosted on top of the
 * task without stacking a second copy (single top).
 */
package com.mellario.moposns.chatroom;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellario.moposns.api.IHttpUtil;
import com.mellario.plugin.api.fragment.PluginFragment;
import com.mellario.plugin.api.fragment.annotation.ActivityType;
import com.mellario.plugin.api.fragment.annotation.AssociatedActivity;

@AssociatedActivity(type = ActivityType.SINGLETOP)
public class ChatRoomFragment extends PluginFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        IHttpUtil http = ChatRoomFacade.registry.queryFeature(IHttpUtil.class);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(getActivity());
        name.setText(getClass().getSimpleName());
        layout.addView(name);
        TextView online = new TextView(getActivity());
        online.setText(http.getConnectState() == IHttpUtil.NETWORK_ERROR ? "offline" : "online");
        layout.addView(online);
        return layout;
    }
}
