package it.velrofen.app;

import android.app.Activity;
import android.app.AlertDialog;

import androidx.core.content.pm.PackageInfoCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Asks the backend for the latest version and offers it when it is newer than the installed one.
 * Anything missing or wrong in the offer is ignored without a word.
 */
final class AppUpdateChecker {
    private static final String UPDATE_URL = "https://backend.example/functions/v1/android-update";

    private AppUpdateChecker() { }

    static void check(Activity activity, VerifiedApkInstaller855 installer) {
        if (activity == null || installer == null) return;
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(UPDATE_URL).openConnection();
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(15_000);
                connection.setRequestProperty("Accept", "application/json");
                if (connection.getResponseCode() != 200) return;
                StringBuilder text = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) text.append(line);
                }
                JSONObject offer = new JSONObject(text.toString());
                long versionCode = offer.optLong("version_code", -1L);
                String versionName = offer.optString("version_name", "").trim();
                String apkUrl = offer.optString("apk_url", "").trim();
                String sha256 = offer.optString("sha256", "").trim();
                if (!apkUrl.startsWith("https://") || !sha256.matches("[0-9a-fA-F]{64}")) return;
                long installed = PackageInfoCompat.getLongVersionCode(activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0));
                if (versionCode <= installed) return;
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    new AlertDialog.Builder(activity)
                            .setTitle("Aggiornamento disponibile")
                            .setMessage("È disponibile VelroFen " + versionName
                                    + ". Vuoi scaricarla e installarla ora?")
                            .setPositiveButton("Aggiorna", (dialog, which) -> installer.install(apkUrl, sha256))
                            .setNegativeButton("Non ora", null)
                            .show();
                });
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, "velrofen-update-check").start();
    }
}
