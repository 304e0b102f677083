package com.calveno;

import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick the camera preview size for scanning from the back camera's supported
 * sizes. Submit saves the choice as "WIDTHxHEIGHT" under Constants.preview_res, which the camera
 * scanner uses; nothing saved means the scanner picks a size itself.
 */
public class CameraPreviewResolutionFragment extends TabBaseFragment {

    private TextView tvCurrent;
    private String chosen;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.camera_preview_resolution_layout, container, false);
        tvCurrent = view.findViewById(R.id.tvCurrentPreviewRes);
        ListView lvSizes = view.findViewById(R.id.lvPreviewRes);
        Button submitBtn = view.findViewById(R.id.submit_button);

        final List<String> sizes = new ArrayList<>();
        // The camera is opened only to read its sizes. Without a back camera, or with the camera
        // in use or not permitted, the list stays empty.
        try {
            Camera camera = Camera.open();
            for (Camera.Size size : camera.getParameters().getSupportedPreviewSizes()) {
                sizes.add(size.width + "x" + size.height);
            }
            camera.release();
        } catch (RuntimeException e) {
            Log.e("PreviewResolution", "Camera not available", e);
        }

        chosen = BCS_App.getPreferences(Constants.preview_res);
        showChosen();

        lvSizes.setAdapter(new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_list_item_single_choice, sizes));
        if (sizes.indexOf(chosen) >= 0) {
            lvSizes.setItemChecked(sizes.indexOf(chosen), true);
        }
        lvSizes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                chosen = sizes.get(position);
                showChosen();
            }
        });

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BCS_App.savePreferences(Constants.preview_res, chosen);
                getFragmentManager().popBackStack();
            }
        });

        return view;
    }

    private void showChosen() {
        tvCurrent.setText(chosen.length() > 0 ? chosen : "Automatic");
    }
}
