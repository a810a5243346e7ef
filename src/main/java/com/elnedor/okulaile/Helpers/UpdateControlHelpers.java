/*
 * Fetches update metadata over HTTP with Retrofit and, on the response, compares the version and
 * minversion entries stored under a fixed application id against the installed version code 4. A
 * minimum version above 4 brings up a non-cancelable dialog with only an update button. Otherwise
 * a newer version brings up the same kind of dialog with an extra dismiss button. The update
 * button opens the store listing for that id, falling back to a web URL when no app handles the
 * market scheme.
 */
package com.elnedor.okulaile.Helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.utils.L;
import com.elnedor.okulaile.Models.CheckUpdateService;
import com.elnedor.okulaile.Models.UpdateServiceResponse;
import com.elnedor.okulaile.R;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class UpdateControlHelpers {
    public static void CheckUpdate(final Activity activity){
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://updates.school-app.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        CheckUpdateService service = retrofit.create(CheckUpdateService.class);
        Call<UpdateServiceResponse> call = service.getJson();
        // enqueue runs the request off the main thread, and Retrofit on Android delivers the
        // callbacks on the main thread, so the dialog can be built directly inside onResponse.
        call.enqueue(new Callback<UpdateServiceResponse>() {
            @Override
            public void onResponse(Call<UpdateServiceResponse> call, Response<UpdateServiceResponse> response) {
                try{
                    if (response != null && response.body() != null){
                        // A missing key leaves its value at 0.0, which is never above 4, so that
                        // check never shows a dialog.
                        Double version = 0.0, minVersion = 0.0;
                        Map android = response.body().android;
                        // A missing or non-map entry makes the cast or the containsKey call below
                        // throw, and the catch absorbs it. Gson reads JSON numbers in a raw Map as
                        // Double, which the casts expect. Example: minversion 5.0 gives the forced
                        // dialog, while minversion 3.0 with version 5.0 gives the optional one.
                        Map inside = (Map<?,?>)android.get("com.elnedor.okulaile.abapsikoloji");
                        if (inside.containsKey("version")) version=(Double)inside.get("version");
                        if (inside.containsKey("minversion")) minVersion=(Double)inside.get("minversion");
                        // 4 is the installed version code
                        if (4 < minVersion && activity != null)
                            BuildUpdateAlertDialog(activity,"com.elnedor.okulaile.abapsikoloji",false,R.string.forceupdate_dialog_title,R.string.forceupdate_dialog_message);
                        else if (4 < version && activity != null)
                        {
                            L.d("xxx","application updated");
                            BuildUpdateAlertDialog(activity,"com.elnedor.okulaile.abapsikoloji",true,R.string.update_dialog_title,R.string.update_dialog_message);
                        }
                        else
                        {
                            L.d("xxx", "not updated");
                        }
                    }
                }
                catch (Exception e) {
                    // Any parse or cast failure is logged to Crashlytics, and no dialog appears.
                    Crashlytics.logException(e);
                }
            }

            @Override
            public void onFailure(Call<UpdateServiceResponse> call, Throwable t) {

            }
        });
    }

    /**
     * Builds and shows the dialog on the given activity. Because it is non-cancelable, back
     * presses and outside taps do not close it, so with showTwoButtons false the update button is
     * the only way out.
     */
    private static void BuildUpdateAlertDialog(final Activity activity, final String applicationId, final boolean showTwoButtons, int titleId, int messageId){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(R.string.update_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + applicationId)));
                        } catch (ActivityNotFoundException anfe) {
                            // The market: scheme needs a store app; without one, startActivity
                            // throws ActivityNotFoundException and the browser URL is opened
                            // instead.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + applicationId)));
                        }
                    }
                })
                .setCancelable(false)
                .setIcon(R.drawable.ic_add_alert_white);
        if(showTwoButtons){
            // The listener does nothing because AlertDialog dismisses itself on any button press,
            // so this button only closes the dialog.
            builder.setNegativeButton(R.string.update_dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    }
            });
        }
        builder.show();
    }
}
