/*
 * Runs the emergency screen, which has three button states: idle (SOS only), alert (send and
 * cancel), and off (off image and back button). On each start it reloads the cached profile from
 * AppPreference and confirms the session token with the server, which logs the user out if the
 * token is rejected. Pressing SOS starts location tracking through MainActivity's service, stores
 * a new GUID and an active flag, places a call to the central number and schedules an SMS for ten
 * seconds later. Cancelling clears the flag, stops tracking, resets the service's isSendSms flag
 * and posts the stored GUID to the server. The persisted SOS flag links the delayed SMS, the
 * screen state on return and the cancel path.
 */
package com.bratenex.panicapp.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telecom.PhoneAccountHandle;
import android.telephony.SubscriptionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.gson.JsonObject;
import com.bratenex.panicapp.MainActivity;
import com.bratenex.panicapp.R;
import com.bratenex.panicapp.comman.LocaleHelper;
import com.bratenex.panicapp.network.Connection;
import com.bratenex.panicapp.network.ResponseCallback;
import com.bratenex.panicapp.utility.AppPreference;

import java.lang.reflect.Method;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its profile fields hold copies of AppPreference values and are refreshed only by setUserData.
 */
public class MainFragment extends Fragment {
    /**
     * Set in onViewCreated. The delayed SMS runnable and callPhone cast or use it as the hosting
     * MainActivity, so both need onViewCreated to have run first.
     */
    Context context;
    private String token;
    private String userId;
    private String fullname;
    private String email;
    private String mobile;
    private String language;
    private String company_id;
    private String country;
    private String companyName;
    private String latitude;
    private String longitude;
    private String smsPhoneBrazil;
    private String smsPhoneColombia;
    private String centralPhoneBrazil;
    private String centralPhoneColombia;
    private String emergencyContact1;
    private String emergencyContact2;
    private String geolocationDate;
    /**
     * These buttons are looked up on the activity rather than on layout. Their visibility
     * combination is the only record of which state the screen is showing.
     */
    ImageView imageOff, btnSOS, btnSend, btnCancel, btnBackAlert;
    View layout;

    /**
     * Only inflates the layout. Header and button lookups wait for onViewCreated, when the
     * activity views are reachable.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        layout = inflater.inflate(R.layout.fragment_main, container, false);
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Must run before checkUserStatus because that method reads token, which setUserData
        // fills. Running it in onStart repeats the reload and the server check every time the
        // screen becomes visible again.
        setUserData();
        checkUserStatus();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stores the view's context, which is cast to MainActivity and so assumes this fragment is
        // hosted there.
        context = (MainActivity) view.getContext();
        // The header belongs to the activity and is shared with other screens, so this screen
        // clears the title, shows options, hides back and makes logout invisible while keeping its
        // space.
        TextView title = ((Activity) context).findViewById(R.id.title);
        title.setText("");
        ImageView buttonOptions = ((Activity) context).findViewById(R.id.button_options);
        buttonOptions.setVisibility(View.VISIBLE);
        ImageView buttonBack = ((Activity) context).findViewById(R.id.button_back);
        buttonBack.setVisibility(View.GONE);
        ImageView buttonLogout = ((Activity) context).findViewById(R.id.button_logout);
        buttonLogout.setVisibility(View.INVISIBLE);

        btnSOS = ((Activity) context).findViewById(R.id.button_sos);
        btnSend = ((Activity) context).findViewById(R.id.button_call);
        btnCancel = ((Activity) context).findViewById(R.id.button_cancel);
        imageOff = ((Activity) context).findViewById(R.id.image_off);
        btnBackAlert = ((Activity) context).findViewById(R.id.button_back_alert);

        // Restores the alert state when an SOS from an earlier visit is still flagged active, so
        // returning to the screen keeps the cancel button available.
        if (AppPreference.getSosActive(getContext())) {
            btnSOS.setVisibility(View.GONE);
            btnSend.setVisibility(View.VISIBLE);
            imageOff.setVisibility(View.GONE);
            btnBackAlert.setVisibility(View.GONE);
            btnCancel.setVisibility(View.VISIBLE);
        }

        btnSOS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnSOS.setVisibility(View.GONE);
                btnSend.setVisibility(View.VISIBLE);
                imageOff.setVisibility(View.GONE);
                btnBackAlert.setVisibility(View.GONE);
                btnCancel.setVisibility(View.VISIBLE);
                // Reaches MainActivity through the parent fragment's activity, so this fragment is
                // expected to sit inside a parent such as a NavHostFragment.
                MainActivity mainActivity = (MainActivity) MainFragment.this.getParentFragment().getActivity();
                // Location updates start here only if permission is already granted; otherwise the
                // permission request is made instead. initSOS runs in both cases.
                if (!mainActivity.checkPermissions()) {
                    mainActivity.requestPermissions();
                } else {
                    mainActivity.mService.requestLocationUpdates();
                }
                initSOS();
            }
        });
        // Manual send: the SMS goes out only while the service's isSendSms is false. stopSOS
        // resets that flag to false.
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity mainActivity = (MainActivity) MainFragment.this.getParentFragment().getActivity();
                if (!mainActivity.mService.isSendSms) {
                    mainActivity.mService.sendSms();
                }
            }
        });
        // Cancel switches to the off state, showing the off image and the back-alert button.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnSOS.setVisibility(View.GONE);
                btnSend.setVisibility(View.GONE);
                imageOff.setVisibility(View.VISIBLE);
                btnBackAlert.setVisibility(View.VISIBLE);
                btnCancel.setVisibility(View.GONE);
                MainActivity mainActivity = (MainActivity) MainFragment.this.getParentFragment().getActivity();
                mainActivity.mService.requestLocationUpdates();
                stopSOS();
            }
        });

        // Returns from the off state to the idle state, where only the SOS button shows. It
        // changes visibility only and touches no stored state.
        btnBackAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnSOS.setVisibility(View.VISIBLE);
                btnSend.setVisibility(View.GONE);
                imageOff.setVisibility(View.GONE);
                btnBackAlert.setVisibility(View.GONE);
                btnCancel.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Copies every cached profile value into fields and then applies the language. setLanguage
     * also writes the language preference back, possibly in a converted form.
     */
    private void setUserData() {
        latitude = AppPreference.getLatitude(getContext());
        longitude = AppPreference.getLongitude(getContext());
        userId = AppPreference.getUserID(getContext());
        fullname = AppPreference.getFullName(getContext());
        email = AppPreference.getEmail(getContext());
        mobile = AppPreference.getMobile(getContext());
        language = AppPreference.getLanguage(getContext());
        company_id = AppPreference.getCompanyName(getContext());
        country = AppPreference.getCountry(getContext());
        companyName = AppPreference.getCompanyName(getContext());
        smsPhoneBrazil = AppPreference.getSmsPhoneBrazil(getContext());
        smsPhoneColombia = AppPreference.getSmsPhoneColombia(getContext());
        centralPhoneBrazil = AppPreference.getCentralPhoneBrazil(getContext());
        centralPhoneColombia = AppPreference.getCentralPhoneColombia(getContext());
        emergencyContact1 = AppPreference.getEmergencyContact1(getContext());
        emergencyContact2 = AppPreference.getEmergencyContact2(getContext());
        token = AppPreference.getToken(getContext());
        setLanguage(language);
    }

    /**
     * Stores a fresh random GUID for each alert so that stopSOS can name this alert to the server.
     * The active flag is set before the runnable is posted so the runnable can read it.
     */
    private void initSOS() {
        UUID guid = UUID.randomUUID();
        AppPreference.setGuid(getContext(), guid);
        AppPreference.setSosActive(getContext(), true);
        // Send the SMS alert after 10 seconds if the SOS is still active
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the thread that created the Handler, 10000 ms after the press. Because
                // the flag is read from preferences at that moment, a cancel in between suppresses
                // the SMS. Example: SOS at 0 s and cancel at 4 s leaves the flag false at 10 s, so
                // no SMS is sent. Without a cancel, the SMS is skipped only if isSendSms is
                // already true.
                MainActivity mainActivity = (MainActivity) context;
                Boolean isSosConfirmed = AppPreference.getSosActive(context);
                if (!mainActivity.mService.isSendSms && isSosConfirmed) {
                    mainActivity.mService.sendSms();
                }
            }
        }, 10000);
        // The call is placed right away, while the SMS waits for the delay.
        callPhone();
    }

    private void stopSOS() {
        // Clears the active flag first so a still-pending delayed runnable finds it false.
        // Resetting isSendSms lets the next alert send an SMS again.
        MainActivity mainActivity = (MainActivity) this.getParentFragment().getActivity();
        AppPreference.setSosActive(getContext(), false);
        mainActivity.mService.removeLocationUpdates();
        mainActivity.mService.isSendSms = false;

        // Sends the GUID saved by initSOS. If no alert was started since the last GUID was stored,
        // the earlier GUID is sent.
        Connection.with(layout.getContext(), "https://admin.panic-alerts.example/api/index.php/user/disable_sos_alert")
                .setMethod(Connection.Method.POST)
                .addParameter("guid", AppPreference.getGuid(context))
                .performNetworkCall(new ResponseCallback() {
            @Override
            public void onSuccess(JsonObject response) {
                if (response != null) {
                    try {
                        JSONObject globalObject = new JSONObject(String.valueOf(response));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(String error) {
                // A network failure only shows a toast. The local alert is already cleared, so it
                // stays cancelled on the device.
                Toast.makeText(layout.getContext(), R.string.something_wrong, Toast.LENGTH_SHORT).show();
            }
        }, true);
    }

    private void callPhone() {
        String telephoneNumber = "";
        // Only the exact lower-case value "colombia" selects the Colombian central number. Any
        // other country, including an empty one, falls back to the Brazilian number.
        if (country.equals("colombia")) {
            telephoneNumber = centralPhoneColombia;
        } else {
            telephoneNumber = centralPhoneBrazil;
        }

        // ACTION_CALL dials straight away without user confirmation.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telephoneNumber));

        try {
            // Pick the subscription of the first available SIM card through the hidden getSubId method
            Method method = SubscriptionManager.class.getDeclaredMethod("getSubId", int.class);
            method.setAccessible(true);
            // Asks for the subscription ids of slots 0 and 1, taking slot 0 when present, else
            // slot 1, else leaving 0. Example: slot 0 returns null and slot 1 returns [3], so the
            // account id becomes "3".
            int[] subIdCard0 = (int[]) method.invoke(SubscriptionManager.class, 0);
            int[] subIdCard1 = (int[]) method.invoke(SubscriptionManager.class, 1);
            long idCard0 = 0;
            if (subIdCard0 != null) {
                idCard0 = subIdCard0[0];
            } else if (subIdCard1 != null) {
                idCard0 = subIdCard1[0];
            }

            ComponentName cName = new ComponentName("com.android.phone", "com.android.services.telephony.TelephonyConnectionService");
            // Wraps the chosen subscription id as the account id of the telephony connection
            // service, so the call is routed through that SIM.
            PhoneAccountHandle pAHandle = new PhoneAccountHandle(cName, String.valueOf(idCard0));
            intent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", pAHandle);
            // NEW_TASK lets the call activity start from the stored context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Intent dialIntent = new Intent(Intent.ACTION_DIAL);
            dialIntent.setData(Uri.parse("tel:" + telephoneNumber));
            startActivity(dialIntent);
        }
    }

    /**
     * An empty token logs out at once: it toasts, clears the preference file and navigates to the
     * start screen. Otherwise it posts the token, and status "1" refreshes the profile.
     */
    private void checkUserStatus() {
        if (token.isEmpty()) {
            Toast.makeText(layout.getContext(), R.string.something_wrong, Toast.LENGTH_SHORT).show();
            this.getContext().getSharedPreferences("bratenex.shapref", Context.MODE_PRIVATE).edit().clear().commit();
            NavHostFragment.findNavController(MainFragment.this).navigate(R.id.action_MainFragment_StartFragment);
        } else {
            Connection.with(layout.getContext(), "https://admin.panic-alerts.example/api/index.php/user/check_status")
                    .setMethod(Connection.Method.POST)
                    .addParameter("token", token)
                    .performNetworkCall(new ResponseCallback() {
                @Override
                public void onSuccess(JsonObject response) {
                    // The reply may come after the user has left this screen.
                    if (getContext() == null) {
                        return;
                    }
                    if (response != null) {
                        try {
                            JSONObject globalObject = new JSONObject(String.valueOf(response));
                            // A missing status or message key throws here and is handled by the
                            // catch below, which logs the user out.
                            String status = globalObject.getString("status");
                            String message = globalObject.getString("message");
                            if (status.equals("1")) {
                                // Each info key is required, and any absent one takes the same
                                // logout path through the catch.
                                String userId = globalObject.getJSONObject("info").getString("id");
                                String fullname = globalObject.getJSONObject("info").getString("fullname");
                                String email = globalObject.getJSONObject("info").getString("email");
                                String mobile = globalObject.getJSONObject("info").getString("mobile");
                                String language = globalObject.getJSONObject("info").getString("language");
                                String companyName = globalObject.getJSONObject("info").getString("company_name");
                                String country = globalObject.getJSONObject("info").getString("country");
                                String smsPhoneBrazil = globalObject.getJSONObject("info").getString("smsPhoneBrazil");
                                String smsPhoneColombia = globalObject.getJSONObject("info").getString("smsPhoneColombia");
                                String centralPhoneBrazil = globalObject.getJSONObject("info").getString("centralPhoneBrazil");
                                String centralPhoneColombia = globalObject.getJSONObject("info").getString("centralPhoneColombia");
                                JSONArray emergencyContactJsonArray = globalObject.getJSONObject("info").getJSONArray("emergency_contact");
                                // Only lengths 1 and 2 are mapped. An empty array, or one with
                                // three or more entries, leaves both contacts empty. Example:
                                // three numbers give "" and "".
                                if (emergencyContactJsonArray.length() == 1) {
                                    //One contact
                                    emergencyContact1 = emergencyContactJsonArray.getString(0);
                                    emergencyContact2 = "";
                                } else if (emergencyContactJsonArray.length() == 2) {
                                    //Two Contacts
                                    emergencyContact1 = emergencyContactJsonArray.getString(0);
                                    emergencyContact2 = emergencyContactJsonArray.getString(1);
                                } else {
                                    //No Contacts
                                    emergencyContact1 = "";
                                    emergencyContact2 = "";
                                }
                                // The two contact fields were assigned directly above, while the
                                // other values are locals. All of them are saved first and then
                                // reloaded into the fields by setUserData.
                                AppPreference.setUserID(getContext(), userId);
                                AppPreference.setFullName(getContext(), fullname);
                                AppPreference.setEmail(getContext(), email);
                                AppPreference.setMobile(getContext(), mobile);
                                AppPreference.setLanguage(getContext(), language);
                                AppPreference.setCompanyName(getContext(), companyName);
                                AppPreference.setCountry(getContext(), country);
                                AppPreference.setSmsPhoneBrazil(getContext(), smsPhoneBrazil);
                                AppPreference.setSmsPhoneColombia(getContext(), smsPhoneColombia);
                                AppPreference.setCentralPhoneBrazil(getContext(), centralPhoneBrazil);
                                AppPreference.setCentralPhoneColombia(getContext(), centralPhoneColombia);
                                AppPreference.setEmergencyContact1(getContext(), emergencyContact1);
                                AppPreference.setEmergencyContact2(getContext(), emergencyContact2);
                                setUserData();
                            } else {
                                Toast.makeText(layout.getContext(), message, Toast.LENGTH_SHORT).show();
                                // Any status other than "1" is treated as a rejected session:
                                // clearing the whole preference file removes the token and cached
                                // profile before leaving the screen.
                                MainFragment.this.getContext().getSharedPreferences("bratenex.shapref", Context.MODE_PRIVATE).edit().clear().commit();
                                NavHostFragment.findNavController(MainFragment.this).navigate(R.id.action_MainFragment_StartFragment);
                            }
                        } catch (JSONException e) {
                            Toast.makeText(layout.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                            MainFragment.this.getContext().getSharedPreferences("bratenex.shapref", Context.MODE_PRIVATE).edit().clear().commit();
                            NavHostFragment.findNavController(MainFragment.this).navigate(R.id.action_MainFragment_StartFragment);
                        }
                    } else {
                        // A null reply or a network failure only shows a toast. Preferences and
                        // the screen are kept, so a short outage does not log the user out.
                        Toast.makeText(layout.getContext(), R.string.something_wrong, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(String error) {
                    Toast.makeText(layout.getContext(), R.string.something_wrong, Toast.LENGTH_SHORT).show();
                }
            }, true);
        }
    }

    /**
     * Compares a language display name with the localized resource strings and returns its code. A
     * name that matches none of the four returns "pt".
     */
    public String getLanguageCode(String language) {
        String languageCode = "pt";
        if (language.equals(getString(R.string.portuguese))) {
            languageCode = "pt";
        } else if (language.equals(getString(R.string.spanish))) {
            languageCode = "es";
        } else if (language.equals(getString(R.string.french))) {
            languageCode = "fr";
        } else if (language.equals(getString(R.string.english))) {
            languageCode = "en";
        }
        return languageCode;
    }

    /**
     * The stored user code for Portuguese is "br", while the locale code is "pt". Example: "pt"
     * sets the pt locale and stores "br"; "br" sets locale "br" then "pt" and stores "br"; "es"
     * sets and stores "es".
     */
    private void setLanguage(String code) {
        LocaleHelper.setLocale(getContext(), code);
        if (code.equals("br")) {
            LocaleHelper.setLocale(getContext(), "pt");
        }
        String codeForUser = code.equals("pt") ? "br" : code;
        AppPreference.setLanguage(getContext(), codeForUser);
    }

}
