/*
 * Keeps the signed-in user's details, a per-install device id and the rate-us prompt state in the
 * app's default shared preferences, and builds the parameter map sent with requests.
 * getParamsToSend reads the stored email and id, and calls getAppVersionName and getDeviceId to
 * fill a device JSON string. The rate-us flow runs through incrementCounterForRateUs,
 * clickedOnRateLater and setRatingIsGiven, which write the values checkIfRateUsShouldBeShown
 * reads. Most setters write with apply, while the institute course and product setters commit
 * through one editor created in the constructor.
 */
package api.stupidsid.studyresources.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import api.stupidsid.studyresources.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class UserManager {
    private static final String TAG = "UserManager";
    private static final String userId = "last_visit";
    private static final String userEmail = "email";
    private static final String userName = "name";
    private static final String userAuthKey = "birthdate";
    private static final String INSTITUTE_COURSE_ID = "institute_course_id";
    private static final String PRODUCT_ID = "product_id";
    /**
     * The prompt may show once the counter reaches this value.
     */
    private static final int THRESHOLD_TO_SHOW_LIKE_US = 5;
    private static final int THRESHOLD_TO_SHOW_RATE_US_AGAIN = 20;
    /**
     * Once the rate-later count read from the separate "ShortCutPrefs" file reaches this value,
     * the prompt is never shown.
     */
    private static final int THRESHOLD_RATE_LATER_BUTTON_CLICKED_TIMES = 2;
    private Context context;
    private SharedPreferences sharedPreferences;
    /**
     * Created once per instance and reused by setInstituteCourseId and setProductId, so edits made
     * through it stay pending until one of them commits.
     */
    SharedPreferences.Editor editor;
    private String TAG_IS_RATING_GIVEN = "IS_RATING_GIVEN";
    private String TAG_RATE_US_COUNTER = "RATE_US_COUNTER";
    private String TAG_IS_FCM_ID_SENT_AFTER_LOGIN = "fcm_id_sent_after_login";
    private String TAG_DEVICE_ID = "device_id";

    public UserManager(Context mContext) {
        this.context = mContext;
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        this.editor = sharedPreferences.edit();
    }


    public String getUserId() {
        return sharedPreferences.getString(userId, "");
    }

    public String getUserEmail() {
        return sharedPreferences.getString(userEmail, "");
    }

    public String getUserAuthKey() {
        return sharedPreferences.getString(userAuthKey, "");
    }

    /**
     * Returns the lowercase hex MD5 of input's bytes in the platform default charset, which is 32
     * characters on success, or an empty string if MD5 is unavailable.
     */
    private static String createMd5Key(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(input.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a negative byte into 0-255. A byte of 0x0A gives "a",
                // which the loop pads to "0a", so each byte adds exactly two characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }

            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Email and user id are added only when non-empty, so a signed-out user sends just the
     * "device" entry, a JSON object serialised as a string.
     */
    public Map<String, String> getParamsToSend() {
        HashMap<String, String> params = new HashMap<>();
        if (!getUserEmail().isEmpty()) {
            params.put(userEmail, getUserEmail());
        }
        if (!getUserId().isEmpty()) {
            params.put("user_id", "" + getUserId());
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("device", Build.MANUFACTURER + Build.MODEL);
            jsonObject.put("app_name", context.getString(R.string.app_name));
            jsonObject.put("app_version", getAppVersionName());
            jsonObject.put("mobile_device_id", getDeviceId());
            jsonObject.put("mobile_device_name", Build.BRAND);
            jsonObject.put("mobile_device_os", "A");
            jsonObject.put("mobile_device_os_version", "" + Build.VERSION.SDK_INT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        params.put("device", jsonObject.toString());

        return params;
    }

    /**
     * A failed lookup of this app's own package becomes a RuntimeException, which the catch in
     * getParamsToSend absorbs.
     */
    public String getAppVersionName() {
        PackageInfo pInfo;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            Log.i("Package Version", pInfo.versionName + "");

            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }

    }

    public String getDeviceId() {
        // A random id is generated on the first call and stored, so every later call returns it
        String deviceId = sharedPreferences.getString(TAG_DEVICE_ID, null);
        if (deviceId == null) {
            UUID uuid = UUID.randomUUID();
            // Hashing the random UUID yields a 32-character hex id instead of the UUID's dashed
            // form.
            deviceId = createMd5Key(uuid.toString());
            sharedPreferences.edit().putString(TAG_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    public void setFcmIdSentAfterLoggedIn() {
        sharedPreferences.edit().putBoolean(TAG_IS_FCM_ID_SENT_AFTER_LOGIN, true).apply();
    }

    private boolean isRatingGivenByUser() {
        return sharedPreferences.getBoolean(TAG_IS_RATING_GIVEN, false);
    }

    public void setRatingIsGiven() {
        sharedPreferences.edit().putBoolean(TAG_IS_RATING_GIVEN, true).apply();
    }

    /**
     * True only when no rating is stored, a network is up, the rate-later count is below 2 and the
     * counter has reached 5.
     */
    public boolean checkIfRateUsShouldBeShown() {

        int rateLaterClickedTimes = (context.getSharedPreferences("ShortCutPrefs", Context.MODE_PRIVATE)).getInt("RATE_LATER_CLICKED_COUNT", 0);

        return !(isRatingGivenByUser() ||
                !isNetConnected() ||
                rateLaterClickedTimes >= THRESHOLD_RATE_LATER_BUTTON_CLICKED_TIMES) &&
                sharedPreferences.getInt(TAG_RATE_US_COUNTER, 0) >= THRESHOLD_TO_SHOW_LIKE_US;
    }

    public void incrementCounterForRateUs() {
        int count = sharedPreferences.getInt(TAG_RATE_US_COUNTER, 0);
        // The counter stops at 5, so it never climbs past the show threshold. After
        // clickedOnRateLater it counts up from -15. The log shows the value before the increment.
        if (count < THRESHOLD_TO_SHOW_LIKE_US) {
            sharedPreferences.edit().putInt(TAG_RATE_US_COUNTER, count + 1).apply();
            LogUtils.LOGD(TAG, "COUNTER IS NOW ON " + count);
        } else {
            LogUtils.LOGD(TAG, "COUNTER IS already on max limit" + count);
        }
    }

    public void clickedOnRateLater() {
        int count = sharedPreferences.getInt(TAG_RATE_US_COUNTER, 0);

        // Sets the counter to -20 + 5 = -15, so 20 more increments are needed before it is back at
        // 5 and the prompt can show again. The count read above is only logged.
        sharedPreferences.edit().putInt(TAG_RATE_US_COUNTER, (0 - THRESHOLD_TO_SHOW_RATE_US_AGAIN) + THRESHOLD_TO_SHOW_LIKE_US).apply();
        LogUtils.LOGD(TAG, "COUNTER IS NOW ON (will be shown after " + THRESHOLD_TO_SHOW_RATE_US_AGAIN + " views)" + count);

    }

    public boolean isNetConnected() {

        ConnectivityManager connec = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connec.getActiveNetworkInfo();
        // A network that is still connecting counts as connected, and a null active network means
        // none.
        return networkInfo != null && (networkInfo.isConnectedOrConnecting());
    }

    public String getUserName() {
        return sharedPreferences.getString(UserManager.userName, "");
    }

    /**
     * All four values go through one editor and one apply, so they are stored together.
     */
    public void setUserDetails(String userId, String name, String email, String authKey) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(UserManager.userId, userId);
        editor.putString(UserManager.userName, name);
        editor.putString(UserManager.userEmail, email);
        editor.putString(UserManager.userAuthKey, authKey);
        editor.apply();
    }

    public String getInstituteCourseId() {
        return sharedPreferences.getString(INSTITUTE_COURSE_ID, "");
    }

    public void setInstituteCourseId(String instituteCourseId) {
        // commit writes synchronously and also saves anything else pending on the shared editor.
        editor.putString(INSTITUTE_COURSE_ID, instituteCourseId);
        editor.commit();
    }

    public String getProductId() {
        return sharedPreferences.getString(PRODUCT_ID, "");
    }

    public void setProductId(String productId) {
        editor.putString(PRODUCT_ID, productId);
        editor.commit();
    }
}
