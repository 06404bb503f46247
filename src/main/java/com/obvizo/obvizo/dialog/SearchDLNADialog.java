/*
 * Lists the UPnP media renderers known to the application's ControlPoint and hands the tapped one
 * to a listener. While the dialog is resumed, refresh runs once and then reposts itself on
 * rootView every 1000 ms; onPause removes it. Each pass rebuilds devices and the adapter's names
 * together in the same order, so a row index picks the matching Device. The state line switches
 * between the searching text and the choosing text depending on whether any renderer is listed.
 */
package com.obvizo.obvizo.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obvizo.obvizo.R;
import com.obvizo.obvizo.application.MainApplication;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the TV renderers the UPnP control point (started by DLNAService) has found, refreshed every
 * second while shown; a tap chooses one.
 */
public class SearchDLNADialog extends BaseDialogFragment {

    /**
     * Compared exactly with getDeviceType(), so a device reporting any other type string is not
     * listed.
     */
    public static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";

    public interface OnDeviceSelectedListener {
        void onDeviceSelected(Device device);
    }

    String title;
    String clarity;
    OnDeviceSelectedListener listener;
    /**
     * Parallel to the adapter's rows: index i in one is index i in the other, which the click
     * handler relies on.
     */
    final List<Device> devices = new ArrayList<>();
    ArrayAdapter<String> adapter;
    TextView stateText;
    View rootView;

    /**
     * Reposts itself after each pass, so the single run in onResume keeps the loop going until
     * onPause removes it.
     */
    final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            refreshDevices();
            rootView.postDelayed(this, 1000);
        }
    };

    public void setVideoInfo(String title, String clarity) {
        this.title = title;
        this.clarity = clarity;
    }

    public void setOnDeviceSelectedListener(OnDeviceSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * dismissAllowingStateLoss lets a caller close the dialog even after the activity has saved
     * its state.
     */
    public void dismissDialog() {
        dismissAllowingStateLoss();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_search_dlna, container, false);
        ((TextView) rootView.findViewById(R.id.tvVideoTitle)).setText(title == null ? "" : title);
        ((TextView) rootView.findViewById(R.id.tvClarity)).setText(clarity == null ? "" : clarity);
        stateText = rootView.findViewById(R.id.tvSearchState);
        ListView listView = rootView.findViewById(R.id.lvDevice);
        adapter = new ArrayAdapter<>(getActivity(), R.layout.item_dialog_base_list, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A tap does not dismiss; the listener decides whether to call dismissDialog.
                if (listener != null)
                    listener.onDeviceSelected(devices.get(i));
            }
        });
        rootView.findViewById(R.id.viewBg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the first pass at once instead of waiting a second.
        refresh.run();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the loop; otherwise the posted runnable would keep firing while the dialog is not
        // resumed.
        rootView.removeCallbacks(refresh);
    }

    void refreshDevices() {
        // The control point comes from MainApplication; when it is null the list stays empty and
        // the searching text is shown.
        ControlPoint cp = ((MainApplication) getActivity().getApplication()).controlPoint;
        devices.clear();
        adapter.clear();
        if (cp != null) {
            // Iterates under the control point's monitor, so it never runs alongside other code
            // that locks cp.
            synchronized (cp) {
                for (Device device : cp.getDeviceList()) {
                    if (MEDIA_RENDERER.equals(device.getDeviceType())) {
                        devices.add(device);
                        adapter.add(device.getFriendlyName());
                    }
                }
            }
        }
        // An empty list shows the searching text, otherwise the prompt to choose a device.
        stateText.setText(devices.isEmpty() ? "正在搜索可投屏的设备..." : "请选择投屏设备");
    }
}
