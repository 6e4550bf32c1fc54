package api.stupidsid.studyresources;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Explains why the app needs storage, asks for WRITE_EXTERNAL_STORAGE and returns RESULT_OK when
 * it is granted, RESULT_CANCELED when it is not.
 */
public class RequestPermissionActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult does not check it.
     */
    private static final int STORAGE_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_permission);
        // Leaving without an answer counts as a refusal.
        setResult(RESULT_CANCELED);
        findViewById(R.id.grant_permission).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The system dialog answers asynchronously, through onRequestPermissionsResult.
                ActivityCompat.requestPermissions(RequestPermissionActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as from an interrupted request, counts as refused. Only the first
        // entry is read because only one permission is asked for.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        setResult(granted ? RESULT_OK : RESULT_CANCELED);
        // The result is set before finish so the caller receives it.
        finish();
    }
}
