/*
 * Stores a float array in SharedPreferences as a JSON array string and reads it back;
 * putFloatArray only writes to the caller's Editor, which the caller must still commit or apply.
 */
package caltevex.velrabex.pocvideo.ipcutil;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

public class Preferences {
    public static final String TAG = "VLC/Util/Preferences";
    public static float[] getFloatArray(SharedPreferences preferences, String key) {
        float[] res = null;
        // A missing key returns null, and "[1.5,2]" reads back as {1.5f, 2.0f}; malformed JSON
        // returns null, while a bad element partway through leaves later slots at 0.
        String floatArrayString = preferences.getString(key, null);
        if (floatArrayString != null)
            try {
                JSONArray array = new JSONArray(floatArrayString);
                int size = array.length();
                res = new float[size];
                for (int i = 0; i < size; i++) {
                    res[i] = (float)array.getDouble(i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return res;
    }
    public static void putFloatArray(SharedPreferences.Editor editor, String key, float[] val) {
        try {
            JSONArray array = new JSONArray();
            for (float flo : val) {
                // JSONArray rejects NaN and infinite values with a JSONException, and then the key
                // is not written at all.
                array.put(flo);
            }
            editor.putString(key, array.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
