/*
 * Shows today's prayer times on one screen, highlights the next one and keeps the place name
 * behind them up to date. Times come from Calculator for today's date in yyyy-MM-dd form.
 * setValueToScreen writes them as HH:mm text, picks the next prayer, shows place and date, and
 * schedules alarms through AlarmSet. Rendering runs in onCreateView, on each onResume, after a
 * RESULT_OK for request code 888, and after each reverse-geocode. Between onStart and onStop a
 * location provider runs; its first fix is saved as latitude and longitude in the SolatWorldWide
 * preferences, which GetCurrentAdress turns into country, state and city for the place line.
 */
package veldedor.app.prayertimes.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.Calendar;

import veldedor.app.prayertimes.ConnectionDetector;
import veldedor.app.prayertimes.R;
import veldedor.app.prayertimes.alarm.AlarmSet;
import veldedor.app.prayertimes.calculation.BestLocationListener;
import veldedor.app.prayertimes.calculation.BestLocationProvider;
import veldedor.app.prayertimes.calculation.Calculator;
import veldedor.app.prayertimes.model.Times;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * View fields are found once in instantiateAll, so every method that touches them requires
 * onCreateView to have run first.
 */
public class TimeFragment extends Fragment {
   private View rootView;
    private TextView nextPrayerTime;
    private TextView nextPrayerName;
    private TextView imsak, imsakLabel, subuh, subuhLabel, syuruk, syurukLabel,
            zohor, zohorLabel, asar, asarLabel, maghrib, maghribLabel, isyak, isyakLabel, placeName, todayDate;
    private ImageView pin;
    private PlaceOnClick thisClick;
    /**
     * Both point at the SolatWorldWide preferences file; they are set in instantiateAll, set again
     * by initPrefs on each location fix, and shared with the background task, which commits
     * through the same editor.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private BestLocationProvider provider;
    private BestLocationListener listener;

    /**
     * Written only inside GetCurrentAdress.doInBackground, on the background thread, each time
     * that task runs.
     */
    private OkHttpClient okHttpClient;
    private Request request;
    private Response response;

    private Gson gson;

    public TimeFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.time_fragment, container, false);

        // Same yyyy-MM-dd string that getPrayerTime builds, the form Calculator.getTimes receives.
        Calendar date = Calendar.getInstance();
        String dateString = (String) DateFormat
                .format("yyyy-MM-dd", date);

        // Must come before rendering and listener setup, since it finds every view and opens prefs
        // and editor.
        instantiateAll();
        Times times = getPrayerTimeLocal(dateString);

        // Only the six times from subuh to isyak are checked; if any is 0 nothing is rendered and
        // the views keep their layout text. Imsak is not part of the check.
        if (times.getSubuh() != 0 && times.getSyuruk() != 0
                && times.getZohor() != 0 && times.getAsar() != 0
                && times.getMaghrib() != 0 && times.getIsyak() != 0) {
            setValueToScreen(times);
        }
        pin.setOnClickListener(thisClick);
        placeName.setOnClickListener(thisClick);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        initLocation();
        // A new provider and listener are built on every start; they stop after the first update
        // or at onStop.
        provider.startLocationUpdatesWithListener(listener);
    }

    @Override
    public void onStop() {
        super.onStop();
        provider.stopLocationUpdates();
    }

    /**
     * Re-opens the same file as instantiateAll and makes a new editor; the location callback calls
     * it before writing coordinates.
     */
    public void initPrefs() {
        prefs = getActivity().getSharedPreferences("SolatWorldWide",
                getActivity().MODE_PRIVATE);
        editor = prefs.edit();
    }

    public void initLocation() {
        provider = new BestLocationProvider(getActivity(), true, true, 10000L, 1000, 2, 0);

        listener = new BestLocationListener() {
            @Override
            public void onLocationUpdate(Location location, BestLocationProvider.LocationType type, boolean isFresh) {
                initPrefs();
                // Coordinates are narrowed to float, keeping about seven significant digits;
                // GetCurrentAdress reads them back with getFloat.
                editor.putFloat("longitude", (float) location.getLongitude());
                editor.putFloat("latitude", (float) location.getLatitude());
                editor.commit();

                // The task reads the coordinates back from prefs, and commit is synchronous, so
                // they are saved before the task starts.
                new GetCurrentAdress().execute();

                // Only the first fix after each onStart is used.
                provider.stopLocationUpdates();
            }

            @Override
            public void onLocationUpdateTimeoutExceeded(BestLocationProvider.LocationType type) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
    }

    private void instantiateAll() {
        nextPrayerTime = rootView
                .findViewById(R.id.tf_next_prayer_time);
        nextPrayerName = rootView
                .findViewById(R.id.tf_next_prayer_name);
        imsak = rootView.findViewById(R.id.tf_imsak);
        subuh = rootView.findViewById(R.id.tf_subuh);
        syuruk = rootView.findViewById(R.id.tf_syuruk);
        zohor = rootView.findViewById(R.id.tf_zohor);
        asar = rootView.findViewById(R.id.tf_asar);
        maghrib = rootView.findViewById(R.id.tf_maghrib);
        isyak = rootView.findViewById(R.id.tf_isyak);
        imsakLabel = rootView.findViewById(R.id.tf_imsak_label);
        subuhLabel = rootView.findViewById(R.id.tf_subuh_label);
        syurukLabel = rootView.findViewById(R.id.tf_syuruk_label);
        zohorLabel = rootView.findViewById(R.id.tf_zohor_label);
        asarLabel = rootView.findViewById(R.id.tf_asar_label);
        maghribLabel = rootView.findViewById(R.id.tf_maghrib_label);
        isyakLabel = rootView.findViewById(R.id.tf_isyak_label);
        thisClick = new PlaceOnClick();
        prefs = getActivity().getSharedPreferences("SolatWorldWide",
                getActivity().MODE_PRIVATE);
        editor = prefs.edit();
        pin = rootView.findViewById(R.id.tf_pin_image);
        placeName = rootView.findViewById(R.id.tf_current_location);
        todayDate = rootView.findViewById(R.id.tf_today_date);

        // Loaded from assets on every onCreateView; createFromAsset throws if the font file is
        // absent.
        Typeface nptTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/KasseFLF.ttf");
        nextPrayerTime.setTypeface(nptTypeface);
        nextPrayerName.setTypeface(nptTypeface);
        todayDate.setTypeface(nptTypeface);
    }

    /**
     * Times fields are epoch milliseconds, as the comparisons with Calendar.getTimeInMillis below
     * show.
     */
    private void setValueToScreen(Times times) {

        String imsakValue = convertToString(times.getImsak());
        String subuhValue = convertToString(times.getSubuh());
        String syurukValue = convertToString(times.getSyuruk());
        String zohorValue = convertToString(times.getZohor());
        String asarValue = convertToString(times.getAsar());
        String maghribValue = convertToString(times.getMaghrib());
        String isyakValue = convertToString(times.getIsyak());

        SharedPreferences settingPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A positive adjustment adds a suffix to the text, e.g. 05:40 with time_adjust_fajr 10
        // shows "05:40 -10 min"; 0 or a negative value shows the bare time. The fajr setting
        // drives both imsak and subuh.
        if (settingPrefs.getInt("time_adjust_fajr", 0) > 0) {
            imsak.setText(imsakValue + " -" + settingPrefs.getInt("time_adjust_fajr", 0) + " min");
        } else {
            imsak.setText(imsakValue);
        }

        if (settingPrefs.getInt("time_adjust_fajr", 0) > 0) {
            subuh.setText(subuhValue + " -" + settingPrefs.getInt("time_adjust_fajr", 0) + " min");
        } else {
            subuh.setText(subuhValue);
        }

        if (settingPrefs.getInt("time_adjust_sunrise", 0) > 0) {
            syuruk.setText(syurukValue + " -" + settingPrefs.getInt("time_adjust_sunrise", 0) + " min");
        } else {
            syuruk.setText(syurukValue);
        }

        if (settingPrefs.getInt("time_adjust_dhuhr", 0) > 0) {
            zohor.setText(zohorValue + " -" + settingPrefs.getInt("time_adjust_dhuhr", 0) + " min");
        } else {
            zohor.setText(zohorValue);
        }

        if (settingPrefs.getInt("time_adjust_asr", 0) > 0) {
            asar.setText(asarValue + " -" + settingPrefs.getInt("time_adjust_asr", 0) + " min");
        } else {
            asar.setText(asarValue);
        }

        if (settingPrefs.getInt("time_adjust_maghrib", 0) > 0) {
            maghrib.setText(maghribValue + " -" + settingPrefs.getInt("time_adjust_maghrib", 0) + " min");
        } else {
            maghrib.setText(maghribValue);
        }

        if (settingPrefs.getInt("time_adjust_isha", 0) > 0) {
            isyak.setText(isyakValue + " -" + settingPrefs.getInt("time_adjust_isha", 0) + " min");
        } else {
            isyak.setText(isyakValue);
        }

        // Now is compared with each time in day order; the first time not yet passed is the next
        // prayer.
        Calendar current = Calendar.getInstance();
        long currentMillis = current.getTimeInMillis();

        // Calendar.MONTH counts from 0, hence the +1 for returnMonthName; e.g. day 5 with MONTH 7
        // gives "5 OGOS" followed by the year.
        String todayDateString = "" + current.get(Calendar.DATE) + " " + returnMonthName(current.get(Calendar.MONTH) + 1) + " " + current.get(Calendar.YEAR) + "";

        // A time equal to now still counts as upcoming. The imsak and subuh branches both show the
        // Fajr name, each with its own time.
        if (currentMillis <= times.getImsak()) {
            nextPrayerName.setText(getString(R.string.time_fajr));
            nextPrayerTime.setText(imsakValue);
            setColorToGreen(imsakLabel, imsak);
            setColorToWhite(subuhLabel, subuh);
            setColorToWhite(syurukLabel, syuruk);
            setColorToWhite(zohorLabel, zohor);
            setColorToWhite(asarLabel, asar);
            setColorToWhite(maghribLabel, maghrib);
            setColorToWhite(isyakLabel, isyak);
        } else if (currentMillis <= times.getSubuh()) {
            nextPrayerName.setText(getString(R.string.time_fajr));
            nextPrayerTime.setText(subuhValue);
            setColorToWhite(imsakLabel, imsak);
            setColorToGreen(subuhLabel, subuh);
            setColorToWhite(syurukLabel, syuruk);
            setColorToWhite(zohorLabel, zohor);
            setColorToWhite(asarLabel, asar);
            setColorToWhite(maghribLabel, maghrib);
            setColorToWhite(isyakLabel, isyak);
        } else if (currentMillis <= times.getSyuruk()) {
            nextPrayerName.setText(getString(R.string.time_sunrise));
            nextPrayerTime.setText(syurukValue);
            setColorToWhite(imsakLabel, imsak);
            setColorToWhite(subuhLabel, subuh);
            setColorToGreen(syurukLabel, syuruk);
            setColorToWhite(zohorLabel, zohor);
            setColorToWhite(asarLabel, asar);
            setColorToWhite(maghribLabel, maghrib);
            setColorToWhite(isyakLabel, isyak);
        } else if (currentMillis <= times.getZohor()) {
            nextPrayerName.setText(getString(R.string.time_dhuhr));
            nextPrayerTime.setText(zohorValue);
            setColorToWhite(imsakLabel, imsak);
            setColorToWhite(subuhLabel, subuh);
            setColorToWhite(syurukLabel, syuruk);
            setColorToGreen(zohorLabel, zohor);
            setColorToWhite(asarLabel, asar);
            setColorToWhite(maghribLabel, maghrib);
            setColorToWhite(isyakLabel, isyak);
        } else if (currentMillis <= times.getAsar()) {
            nextPrayerName.setText(getString(R.string.time_asr));
            nextPrayerTime.setText(asarValue);
            setColorToWhite(imsakLabel, imsak);
            setColorToWhite(subuhLabel, subuh);
            setColorToWhite(syurukLabel, syuruk);
            setColorToWhite(zohorLabel, zohor);
            setColorToGreen(asarLabel, asar);
            setColorToWhite(maghribLabel, maghrib);
            setColorToWhite(isyakLabel, isyak);
        } else if (currentMillis <= times.getMaghrib()) {
            nextPrayerName.setText(getString(R.string.time_maghrib));
            nextPrayerTime.setText(maghribValue);
            setColorToWhite(imsakLabel, imsak);
            setColorToWhite(subuhLabel, subuh);
            setColorToWhite(syurukLabel, syuruk);
            setColorToWhite(zohorLabel, zohor);
            setColorToWhite(asarLabel, asar);
            setColorToGreen(maghribLabel, maghrib);
            setColorToWhite(isyakLabel, isyak);
        } else if (currentMillis <= times.getIsyak() || currentMillis > times.getIsyak()) {
            nextPrayerName.setText(getString(R.string.time_isha));
            nextPrayerTime.setText(isyakValue);
            setColorToWhite(imsakLabel, imsak);
            setColorToWhite(subuhLabel, subuh);
            setColorToWhite(syurukLabel, syuruk);
            setColorToWhite(zohorLabel, zohor);
            setColorToWhite(asarLabel, asar);
            setColorToWhite(maghribLabel, maghrib);
            setColorToGreen(isyakLabel, isyak);
        }

        // Missing keys fall back to the words City, State and Country; a key that GetCurrentAdress
        // stored as empty gives an empty part instead, leaving extra spaces.
        String place = prefs.getString("city", "City") + " " + prefs.getString("state", "State") + " " + prefs.getString("country", "Country");
        // Rewritten on every render, replacing any place stored by onActivityResult.
        editor.putString("place", place);
        editor.commit();
        placeName.setText(place.toUpperCase());
        todayDate.setText(todayDateString);

        // Runs on every render, so alarms are set again on each onResume, activity result and
        // finished geocode.
        AlarmSet alarmSet = new AlarmSet(getActivity());
        alarmSet.initAlarm(times);
    }

    /**
     * Maps 1 to 12 to upper-case Malay month names; any other number returns null, which string
     * concatenation prints as "null".
     */
    private String returnMonthName(int month) {
        String monthName = null;

        switch (month) {
            case 1:
                monthName = "JANUARI";
                break;
            case 2:
                monthName = "FEBRUARI";
                break;
            case 3:
                monthName = "MAC";
                break;
            case 4:
                monthName = "APRIL";
                break;
            case 5:
                monthName = "MEI";
                break;
            case 6:
                monthName = "JUN";
                break;
            case 7:
                monthName = "JULAI";
                break;
            case 8:
                monthName = "OGOS";
                break;
            case 9:
                monthName = "SEPTEMBER";
                break;
            case 10:
                monthName = "OKTOBER";
                break;
            case 11:
                monthName = "NOVEMBER";
                break;
            case 12:
                monthName = "DISEMBER";
                break;
        }
        return monthName;
    }

    private void setColorToGreen(TextView label, TextView value) {
        // Label and time take the same color, so the whole row reads as highlighted.
        label.setTextColor(Color.parseColor("#55751E"));
        value.setTextColor(Color.parseColor("#55751E"));
    }

    private void setColorToWhite(TextView label, TextView value) {
        label.setTextColor(Color.parseColor("#ffffff"));
        value.setTextColor(Color.parseColor("#ffffff"));
    }

    /**
     * Formats epoch milliseconds as 24-hour HH:mm in the device's default time zone, padding
     * single digits; e.g. 7:05 pm gives "19:05" and 5:07 am gives "05:07". Seconds are dropped,
     * not rounded.
     */
    private String convertToString(long time) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        Log.d("timestamp", "" + calendar.getTime());

        String formatedHour = new String();
        String formatedMinute = new String();

        if (calendar.get(Calendar.HOUR_OF_DAY) <= 9) {
            formatedHour = "0" + calendar.get(Calendar.HOUR_OF_DAY);
        } else {
            formatedHour = "" + calendar.get(Calendar.HOUR_OF_DAY);
        }
        if (calendar.get(Calendar.MINUTE) <= 9) {
            formatedMinute = "0" + calendar.get(Calendar.MINUTE);
        } else {
            formatedMinute = "" + calendar.get(Calendar.MINUTE);
        }
        return formatedHour + ":" + formatedMinute;
    }

    /**
     * Builds a new Calculator on each call; the date must be in yyyy-MM-dd form, as both callers
     * produce it.
     */
    private Times getPrayerTimeLocal(String date) {
        Calculator calculator = new Calculator(
                getActivity());
        return calculator
                .getTimes(date);
    }

    /**
     * Same compute, check and render path as onCreateView, shared by onResume, onActivityResult
     * and the geocode task's completion.
     */
    private void getPrayerTime() {
        Calendar date = Calendar.getInstance();
        String dateString = (String) DateFormat
                .format("yyyy-MM-dd", date);

        Times times = getPrayerTimeLocal(dateString);

        if (times.getSubuh() != 0 && times.getSyuruk() != 0
                && times.getZohor() != 0 && times.getAsar() != 0
                && times.getMaghrib() != 0 && times.getIsyak() != 0) {
            setValueToScreen(times);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first show onResume follows onCreateView, so the screen renders twice; later resumes
        // recompute for the current date.
        getPrayerTime();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        ConnectionDetector cd = new ConnectionDetector(getActivity());
        // Without a connection the result is ignored entirely, even a RESULT_OK one.
        if(cd.isConnectingToInternet()) {
            if (requestCode == 888 && resultCode == Activity.RESULT_OK) {
                // Relies on editor from instantiateAll and on data carrying extras with code and
                // place from the returning activity.
                editor.putString("code", data.getExtras().getString("code"));
                editor.putString("place", data.getExtras().getString("place"));
                editor.commit();

                getPrayerTime();
            }
        }
    }

    private class PlaceOnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
        }
    }

    /**
     * Reverse-geocodes the stored coordinates on a background thread and writes country, state and
     * city to prefs, then renders again while the fragment is still added, so the new place shows.
     */
    private class GetCurrentAdress extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pd;

        @Override
        protected Void doInBackground(Void... params) {
            // The 0.0f defaults apply when no fix has been saved yet.
            float longitude = prefs.getFloat("longitude", 0.0f);
            float latitude = prefs.getFloat("latitude", 0.0f);

            // Latitude goes first, then longitude, the order the latlng parameter takes; float
            // concatenation gives the decimal form.
            final String url = "http://maps.googleapis.com/maps/api/geocode/json?latlng=" + latitude + "," + longitude + "&sensor=true";
            okHttpClient = new OkHttpClient();
            request = new Request.Builder()
                    .url(url)
                    .build();
            try {
                // Blocking call, run here because doInBackground is off the main thread.
                response = okHttpClient.newCall(request).execute();
                String responseString = response.body().string();

                JSONObject jsonObj = new JSONObject(responseString);
                String country = "", state = "", city = "";

                // Any status other than OK leaves the stored country, state and city unchanged.
                if(jsonObj.getString("status").equals("OK")){
                    // Only the first result is read; an empty results array makes getJSONObject(0)
                    // throw, and the catch below swallows it.
                    JSONArray locations = jsonObj.getJSONArray("results").getJSONObject(0).getJSONArray("address_components");
                    for(int i=0;i<locations.length(); i++){
                        JSONObject location = locations.optJSONObject(i);

                        // Only the first entry of each component's types array is compared; a
                        // later component of the same type overwrites an earlier one.
                        if(location.getJSONArray("types").getString(0).equals("country"))
                            country = location.getString("long_name");

                        if(location.getJSONArray("types").getString(0).equals("administrative_area_level_1"))
                            state = location.getString("long_name");

                        if(location.getJSONArray("types").getString(0).equals("locality"))
                            city = location.getString("long_name");
                    }

                    // Components not found are stored as empty strings, replacing earlier values
                    // rather than keeping them.
                    editor.putString("country", country);
                    editor.putString("state", state);
                    editor.putString("city", city);
                    editor.commit();
                }
            } catch (Exception e) {
                // Network, body and JSON failures all end here; prefs stay as they were and
                // onPostExecute still runs.
                System.out.println(e.toString());
            }

            return null;
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onPostExecute(Void aVoid) {
            // Skips rendering once the fragment is no longer added, when getActivity would return
            // null.
            if (isAdded()) {
                getPrayerTime();
            }
        }
    }
}
