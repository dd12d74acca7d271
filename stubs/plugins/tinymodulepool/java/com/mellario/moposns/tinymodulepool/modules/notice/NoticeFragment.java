/*
 * Stands in for the notice screen (outside code): a plain screen built in code that shows its name,
 * hosted alone in a task of its own (a singleton plugin fragment).
 */
package com.mellario.moposns.tinymodulepool.modules.notice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellario.plugin.api.fragment.SingletonPluginFragment;

public class NoticeFragment extends SingletonPluginFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView name = new TextView(getActivity());
        name.setText(getClass().getSimpleName());
        return name;
    }
}
