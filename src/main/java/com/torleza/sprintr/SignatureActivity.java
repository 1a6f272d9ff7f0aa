/*
 * Collects a stop's signature, signer name, gender and remarks, and sends them with arrival and
 * departure times. onCreate builds the SignatureRequest that photos and save share. When
 * ArriveDepart reports waiting time, onCreate first opens ArrivalDepartureActivity, whose result
 * replaces the remarks and the departure. Camera photos land in a file that onActivityResult
 * decodes for the request. save validates the input, sends the signature and a JSON body, and
 * returns the same values to the caller before finishing.
 */
package com.torleza.sprintr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.core.content.FileProvider;

import com.torleza.sprintr.asxsprint.ArrivalDepartureActivity;
import com.torleza.sprintr.asxsprint.ArriveDepart;
import com.torleza.sprintr.sprinternet.OrderType;

import java.io.File;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signature screen for one stop. The signer signs on the pad and gives a name, gender and remarks;
 * photos may be added. Save queues the photos and the stop's details through SignatureRequest and
 * returns the signer's fields to DestinationActivity.
 */
public class SignatureActivity extends BaseActivity {
    /**
     * Request codes that onActivityResult uses to tell the waiting-time screen's result from the
     * camera's.
     */
    private static final int WAITING_TIME = 1;
    private static final int PHOTO = 2;

    private Destination destination;
    private Calendar departure;
    private SignatureRequest request;
    private SignaturePad pad;
    private EditText txtSignerName, txtRemarks;
    private RadioGroup rgGender;
    /**
     * The file the camera was told to write; onActivityResult reads it back, since with
     * EXTRA_OUTPUT the image arrives in the file rather than in the result.
     */
    private File photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        Intent intent = getIntent();
        destination = (Destination) intent.getSerializableExtra("CURRENT_DESTINATION");
        departure = (Calendar) intent.getSerializableExtra("DEPARTURE_TIME");
        request = new SignatureRequest(this, intent.getStringExtra("ORDER_ID"),
                OrderType.fromString(intent.getStringExtra("ORDER_TYPE")), destination.destId);

        pad = (SignaturePad) findViewById(R.id.signaturePad);
        txtSignerName = (EditText) findViewById(R.id.txtSignerName);
        txtRemarks = (EditText) findViewById(R.id.txtRemarks);
        rgGender = (RadioGroup) findViewById(R.id.rgGender);
        txtRemarks.setText(intent.getStringExtra("REMARK"));

        findViewById(R.id.btnPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // More than 15 minutes between arrival and departure: the driver first gives the reason
        // for the waiting time, and the departure stored there is the one sent.
        if (savedInstanceState == null && ArriveDepart.isWaitingTime(departure)) {
            // Only on first creation: a recreated activity has a saved state and does not open the
            // waiting-time screen a second time. The current remarks go along so the driver can
            // edit them there.
            Intent wait = new Intent(this, ArrivalDepartureActivity.class);
            wait.putExtra("destnr", destination.destId);
            wait.putExtra("remark", txtRemarks.getText().toString());
            startActivityForResult(wait, WAITING_TIME);
        }
    }

    /**
     * The camera app writes the photo into a file of the app's own folder, reached through
     * GenericFileProvider.
     */
    private void takePhoto() {
        File folder = new File(Settings.getRootFolder(this));
        folder.mkdirs();
        // A millisecond stamp gives each photo a new name, so a second photo does not overwrite
        // the first file.
        photo = new File(folder, "photo_" + System.currentTimeMillis() + "." + Settings.image_extension);
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The authority must match a FileProvider declared for the app, and the folder must be
        // among its paths, or getUriForFile throws IllegalArgumentException.
        camera.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photo));
        camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(camera, PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen changes nothing: the remarks and departure stay as they were and no
        // picture is saved.
        if (resultCode != Activity.RESULT_OK)
            return;
        if (requestCode == WAITING_TIME) {
            txtRemarks.setText(data.getStringExtra("remark"));
            departure = ArriveDepart.getDeparture();
        } else if (requestCode == PHOTO) {
            request.savePicture(BitmapFactory.decodeFile(photo.getAbsolutePath()));
        }
    }

    private void save() {
        String name = txtSignerName.getText().toString().trim();
        // The name is trimmed first, so a name of only spaces counts as missing; both a drawn pad
        // and a name are needed before anything is sent.
        if (pad.isEmpty() || TextUtils.isEmpty(name)) {
            AlertView.showMessage(this, getString(R.string.nosignature));
            return;
        }
        request.saveSignature(pad.getWidth(), pad.getHeight(), pad);

        // Any choice other than the female button, including no choice at all, gives m.
        String gender = rgGender.getCheckedRadioButtonId() == R.id.rbFemale ? "f" : "m";
        String remarks = txtRemarks.getText().toString();
        // Without an arrival stored in ArriveDepart, the departure is used for both, so the two
        // times sent are equal.
        Calendar arrival = ArriveDepart.getArrival() != null ? ArriveDepart.getArrival() : departure;
        // Times go out as whole epoch seconds in text: 90,500 ms becomes "90", with the remainder
        // dropped by integer division.
        String arrivalTime = String.valueOf(arrival.getTimeInMillis() / 1000);
        String departureTime = String.valueOf(departure.getTimeInMillis() / 1000);

        JSONObject data = new JSONObject();
        try {
            data.put("signame", name);
            data.put("siggender", gender);
            data.put("sigremarks", remarks);
            data.put("arrivaltime", arrivalTime);
            data.put("departuretime", departureTime);
            data.put("arrivalloc", ArriveDepart.getArrivalLoc());
            data.put("departureloc", ArriveDepart.getDepartureLoc());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.sendRequest(data, null);

        // The same values as the JSON body go back to the caller, with the times as the same
        // epoch-second strings.
        Intent result = new Intent();
        result.putExtra("signame", name);
        result.putExtra("sigarrival", arrivalTime);
        result.putExtra("sigdeparture", departureTime);
        result.putExtra("siggender", gender);
        result.putExtra("sigremarks", remarks);
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
