/*
 * Shows a splash image while fetching the app config for Instance.appId, then saves the
 * maintenance flag, ad rate, ad flag and access token through ServerConfig and opens MainActivity.
 * The local APP_SETTINGS preferences are wiped on every launch before the request goes out. In
 * maintenance mode the splash stays up with a notice, and on a network failure it shows a dialog
 * whose button closes it. The call is cancelled in onDestroy, and the failure that a cancelled
 * call reports is ignored.
 */
package com.studio.popmusic.UI;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.studio.popmusic.Api.ApiBuilder;
import com.studio.popmusic.Instance;
import com.studio.popmusic.R;
import com.studio.popmusic.ServerConfig;
import com.studio.popmusic.model.App;
import com.studio.popmusic.util.Helper;

import java.io.IOException;
import java.io.InputStream;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends AppCompatActivity {
    private ApiBuilder.Service apiService = ApiBuilder.getService();

    private ImageView background;
    // Cancelled when the splash is destroyed, so no answer reaches a finished screen.
    private Call<App> configCall;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        background = findViewById(R.id.background);

        // The raw stream is decoded and then closed at once; the bitmap keeps the decoded pixels.
        InputStream splash = getResources().openRawResource(R.raw.splash);
        Bitmap b = BitmapFactory.decodeStream(splash);
        try {
            splash.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        background.setImageBitmap(b);

        // clear FLAG_TRANSLUCENT_STATUS flag:
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        SharedPreferences preferences = getSharedPreferences("APP_SETTINGS", Context.MODE_PRIVATE);
        // commit writes the clearing synchronously, so nothing saved before remains in
        // APP_SETTINGS when the request starts.
        preferences.edit().clear().commit();


        configCall = apiService.getAppConfig(Instance.appId);
        configCall.enqueue(new Callback<App>() {
            @Override
            public void onResponse(Call<App> call, Response<App> response) {
                if (response.isSuccessful()) {
                    App app = response.body();

                    // A successful response with an empty body falls back to maintenance on, ads
                    // on and a rate of 4, so the app stays on the splash.
                    int isOnMaintain = app != null ? app.is_on_maintain : 1;
                    int adsRate = app != null ? app.ads_rate_v2 : 4;
                    int isAds = app != null ? app.is_ads : 1;
                    String accessToken = app != null ? app.access_token : "";

                    ServerConfig.putConfigInt(SplashActivity.this, "IS_ON_MAINTAIN", isOnMaintain);
                    ServerConfig.putConfigInt(SplashActivity.this, "ADS_RATE", adsRate);
                    ServerConfig.putConfigInt(SplashActivity.this, "IS_ADS", isAds);
                    ServerConfig.putConfigString(SplashActivity.this, "ACCESS_TOKEN", accessToken);

                    // Returns without finishing, leaving the user on the splash with the notice.
                    if (isOnMaintain == 1) {
                        TextView maintenanceText = findViewById(R.id.maintenance_text);
                        maintenanceText.setVisibility(View.VISIBLE);

                        return;
                    }

                    //GotoActivity
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    startActivity(intent);

                    //Finish
                    SplashActivity.this.finish();
                } else {
                    // On a non-success status only a message is shown; the splash stays open and
                    // no retry is made.
                    Helper.showMessage(SplashActivity.this, "Internet error");
                }
            }

            @Override
            public void onFailure(Call<App> call, Throwable t) {
                t.printStackTrace();
                // A cancellation from onDestroy also arrives here, and a dialog would then target
                // a destroyed activity, so it returns.
                if (call.isCanceled()) {
                    return;
                }

                // Not cancelable, so the button is the only way out, and it closes the splash.
                new AlertDialog.Builder(SplashActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("No internet connetion")
                    .setMessage("Please check your internet connection!")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            SplashActivity.this.finish();
                        }
                    }).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        configCall.cancel();
    }
}
