/*
 * Signs the user in with email and password and copies the returned account data into
 * AppPreference. onCreateView finds the form views. onViewCreated sets up the host activity's
 * title, FAQ link and toolbar buttons and wires the forgot-password and login buttons.
 * callAPIForLogin posts the credentials; on a status of "1" it reads the user record, access token
 * and emergency contacts, stores them and opens the main screen, while any other reply or a
 * failure shows a toast.
 */
package com.bratenex.panicapp.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonObject;
import com.bratenex.panicapp.MainActivity;
import com.bratenex.panicapp.R;
import com.bratenex.panicapp.network.Connection;
import com.bratenex.panicapp.network.ResponseCallback;
import com.bratenex.panicapp.utility.AppPreference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {

    TextInputEditText emailLogin, passwordLogin;
    MaterialButton btnLogin;
    TextView btnForgot;

    /**
     * These hold the contacts parsed from the login reply until they are written to AppPreference;
     * an absent contact is stored as an empty string.
     */
    String emergencyContact2;

    String emergencyContact1;

    View layout;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        layout = inflater.inflate(R.layout.fragment_login, container, false);

        emailLogin = layout.findViewById(R.id.email_login);
        passwordLogin = layout.findViewById(R.id.password_login);
        btnLogin = layout.findViewById(R.id.button_send_login);
        btnForgot = layout.findViewById(R.id.btn_forgot);

        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MainActivity activity = (MainActivity) view.getContext();

        ((TextView)activity.findViewById(R.id.title)).setText(getText(R.string.login));

        TextView faqTextView = activity.findViewById(R.id.faqTextView);
        faqTextView.setMovementMethod(LinkMovementMethod.getInstance());
        faqTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same language-to-FAQ choice as on the activation screen: "br" is the stored code
                // for Portuguese, and codes not listed get the English page.
                Intent i = new Intent(Intent.ACTION_VIEW);
                String language = AppPreference.getLanguage(getContext());
                switch (language) {
                    case "en":
                    default:
                        i.setData(Uri.parse("https://vendor.example/en/app/#faq"));
                        break;
                    case "es":
                        i.setData(Uri.parse("https://vendor.example/es/app/#faq"));
                        break;
                    case "br":
                        i.setData(Uri.parse("https://vendor.example/app/#faq"));
                        break;
                    case "fr":
                        i.setData(Uri.parse("https://vendor.example/fr/app/#faq"));
                        break;
                }
                startActivity(i);
            }
        });

        // Options is removed from the layout, logout is hidden but keeps its space, and back is
        // shown.
        activity.findViewById(R.id.button_options).setVisibility(View.GONE);
        activity.findViewById(R.id.button_back).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.button_logout).setVisibility(View.INVISIBLE);

        btnForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the password reset screen without sending anything.
                NavHostFragment.findNavController(LoginFragment.this).navigate(R.id.action_ResetPasswordFragment);
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callAPIForLogin();
            }
        });
    }

    /**
     * The email is trimmed to drop stray spaces, while the password is sent exactly as typed.
     */
    public void callAPIForLogin() {
        Connection.with(layout.getContext(), "https://admin.vendor.example/api/index.php/user/login").setMethod(Connection.Method.POST)
                .addParameter("email", emailLogin.getText().toString().trim())
                .addParameter("password", passwordLogin.getText().toString())
                .performNetworkCall(new ResponseCallback() {

                    @Override
                    public void onSuccess(JsonObject result) {
                        // The reply may come after the user has left this screen.
                        if (getContext() == null) {
                            return;
                        }
                        if (result != null) {
                            try {
                                JSONObject resp = new JSONObject(String.valueOf(result));
                                String status = resp.getString("status");
                                String message = resp.getString("message");

                                // Any status other than "1" shows the server's message and leaves
                                // the stored data unchanged.
                                if (status.equals("1")) {
                                    // Every field is read before anything is saved, so a missing
                                    // key throws JSONException before the first AppPreference
                                    // write and no partial profile is stored. The access token
                                    // sits at the top level of the reply, beside status, not
                                    // inside info.
                                    String id = resp.getJSONObject("info").getString("id");
                                    String fullname = resp.getJSONObject("info").getString("fullname");
                                    String email = resp.getJSONObject("info").getString("email");
                                    String mobile = resp.getJSONObject("info").getString("mobile");
                                    String userLanguage = resp.getJSONObject("info").getString("language");
                                    String companyId = resp.getJSONObject("info").getString("company_id");
                                    String country = resp.getJSONObject("info").getString("country");
                                    String smsPhoneBrazil = resp.getJSONObject("info").getString("smsPhoneBrazil");
                                    String smsPhoneColombia = resp.getJSONObject("info").getString("smsPhoneColombia");
                                    String centralPhoneBrazil = resp.getJSONObject("info").getString("centralPhoneBrazil");
                                    String centralPhoneColombia = resp.getJSONObject("info").getString("centralPhoneColombia");
                                    String accessToken = resp.getString("access_token");
                                    JSONArray jsonArray = resp.getJSONObject("info").getJSONArray("emergency_contact");

                                    // One entry leaves the second contact empty and two entries
                                    // fill both. An empty array, or one with three or more
                                    // entries, clears both contacts.
                                    if (jsonArray.length() == 1) {
                                        emergencyContact1 = jsonArray.getString(0);
                                        emergencyContact2 = "";
                                    } else if (jsonArray.length() == 2) {
                                        emergencyContact1 = jsonArray.getString(0);
                                        emergencyContact2 = jsonArray.getString(1);
                                    } else {
                                        emergencyContact1 = "";
                                        emergencyContact2 = "";
                                    }

                                    AppPreference.setUserID(getContext(), id);
                                    AppPreference.setFullName(getContext(), fullname);
                                    AppPreference.setEmail(getContext(), email);
                                    AppPreference.setMobile(getContext(), mobile);
                                    // The language returned by the server replaces the one chosen
                                    // locally.
                                    AppPreference.setLanguage(getContext(), userLanguage);
                                    AppPreference.setCompanyName(getContext(), companyId);
                                    AppPreference.setCountry(getContext(), country);
                                    AppPreference.setSmsPhoneBrazil(getContext(), smsPhoneBrazil);
                                    AppPreference.setSmsPhoneColombia(getContext(), smsPhoneColombia);
                                    AppPreference.setCentralPhoneBrazil(getContext(), centralPhoneBrazil);
                                    AppPreference.setCentralPhoneColombia(getContext(), centralPhoneColombia);
                                    AppPreference.setToken(getContext(), accessToken);
                                    AppPreference.setEmergencyContact1(getContext(), emergencyContact1);
                                    AppPreference.setEmergencyContact2(getContext(), emergencyContact2);

                                    // Navigation runs only after every value has been stored.
                                    NavHostFragment.findNavController(LoginFragment.this).navigate(R.id.action_LoginFragment_MainFragment);
                                } else {
                                    Toast.makeText(layout.getContext(), message, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(layout.getContext(), R.string.something_wrong, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(layout.getContext(), R.string.something_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        // A failed request shows the generic message; the error text itself is not
                        // shown.
                        Toast.makeText(layout.getContext(), R.string.something_wrong, Toast.LENGTH_SHORT).show();
                    }

                }, true);
    }
}
