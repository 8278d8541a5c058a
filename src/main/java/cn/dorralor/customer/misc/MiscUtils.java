package cn.dorralor.customer.misc;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorralor.customer.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;

public class MiscUtils {
    // Key of the stored account and password, which are kept AES-encrypted and Base64-encoded
    private static final byte[] PREFERENCES_KEY = "cn.dorralor.cust".getBytes(StandardCharsets.UTF_8);

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * A one-button dialog with the given title and message; the caller shows it and may replace
     * the button's listener (id ok), which by default closes the dialog.
     */
    public static Dialog createConfirmDialogNoCancel(Context context, String title, String message) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm);
        ((TextView) dialog.findViewById(R.id.tv_title)).setText(title);
        ((TextView) dialog.findViewById(R.id.tv_message)).setText(message);
        dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Shows a one-button dialog with the message.
     */
    public static Dialog createConfirmDialog(Context context, String message) {
        Dialog dialog = createConfirmDialogNoCancel(context, "提示", message);
        dialog.show();
        return dialog;
    }

    /**
     * Keys and values alternate: newLinkedMap("a", "1", "b", "2") keeps a=1, b=2 in that order.
     */
    public static LinkedHashMap<String, String> newLinkedMap(String... keysAndValues) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * The URLs of a JSON array string; input that is not one gives an empty list.
     */
    public static ArrayList<String> parseImageList(String imgJson) {
        ArrayList<String> images = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(imgJson);
            for (int i = 0; i < array.length(); i++) {
                images.add(array.optString(i));
            }
        } catch (JSONException e) {
        }
        return images;
    }

    public static File getCacheDirectory(Context context) {
        return context.getCacheDir();
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /**
     * Decrypts a stored value; one that can't be decrypted gives null.
     */
    public static String decryptAes(String encrypted) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(PREFERENCES_KEY, "AES"));
            byte[] plain = cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
