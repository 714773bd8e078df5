/*
 * Collects up to two optional emergency phone numbers and then registers the user with the server.
 * onCreateView inflates the form and attaches a phone mask to both fields. onViewCreated sets up
 * the host activity's title, FAQ link and toolbar buttons and wires the button to validActivation.
 * validActivation stores the numbers in AppPreference and then calls callAPIForRegister. The
 * request combines those numbers with the profile values already held in AppPreference. A
 * successful reply writes the server's user record back to AppPreference and shows a dialog whose
 * OK button moves on, and onCreateView must run first because every later step uses the views it
 * finds.
 */
package com.bratenex.panicapp.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.bratenex.panicapp.MainActivity;
import com.bratenex.panicapp.R;
import com.bratenex.panicapp.network.Connection;
import com.bratenex.panicapp.network.ResponseCallback;
import com.bratenex.panicapp.utility.AppPreference;
import com.bratenex.panicapp.utility.MaskEditUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CodeFragment extends Fragment {

    MaterialButton btnActivation;
    TextInputEditText phone1, phone2;

    private JsonArray emergencyContact;

    /**
     * Filled from AppPreference in callAPIForRegister just before the request is built; the reply
     * handler declares locals with the same names, so these fields keep the values that were sent.
     */
    private String language;
    private String fullname;
    private String email;
    private String mobile;
    private String country;
    private String password;
    /**
     * Holds the success dialog built in the registration reply handler.
     */
    AlertDialog alerta;

    /**
     * Root view from onCreateView; its context is used for the toasts, the dialog and the request,
     * so it must be set before any of them run.
     */
    View layout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        layout = inflater.inflate(R.layout.fragment_code, container, false);

        btnActivation = layout.findViewById(R.id.button_activation);
        phone1 = layout.findViewById(R.id.optional_phone1_code);
        phone2 = layout.findViewById(R.id.optional_phone2_code);

        // The mask pattern is 19 characters long, which is exactly the length validActivation
        // accepts as a complete number.
        phone1.addTextChangedListener(MaskEditUtil.mask(phone1, "+## (##) #####-####"));
        // The example hint appears only while the field has focus and is cleared when focus
        // leaves, so an unfocused empty field shows no hint. The second field below uses the same
        // mask and hint handling.
        phone1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    phone1.setHint("+99 (99) 99999-9999");
                } else {
                    phone1.setHint("");
                }
            }
        });

        phone2.addTextChangedListener(MaskEditUtil.mask(phone2, "+## (##) #####-####"));
        phone2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    phone2.setHint("+99 (99) 99999-9999");
                } else {
                    phone2.setHint("");
                }
            }
        });

        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The title, FAQ link and toolbar buttons live in the host activity's layout, so they are
        // looked up through the activity; the cast requires the fragment to be hosted in
        // MainActivity.
        MainActivity activity = (MainActivity) view.getContext();
        ((TextView)activity.findViewById(R.id.title)).setText(getText(R.string.activation));

        TextView faqTextView = activity.findViewById(R.id.faqTextView);
        faqTextView.setMovementMethod(LinkMovementMethod.getInstance());
        faqTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The FAQ page is chosen from the stored language code: "br" is the code
                // LanguageSettingFragment stores for Portuguese, and "en" or any code not listed
                // falls through to the English page.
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

        // Options is removed from the layout entirely, logout is only hidden and keeps its space,
        // and back is shown so the user can return to the previous step.
        activity.findViewById(R.id.button_options).setVisibility(View.GONE);
        activity.findViewById(R.id.button_back).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.button_logout).setVisibility(View.INVISIBLE);

        btnActivation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validActivation();
            }
        });
    }

    /**
     * Both numbers are optional, so an empty field passes. A field shorter than a complete number
     * (19 characters) is rejected. If both fields fail, two toasts are shown.
     */
    public void validActivation() {
        boolean valid = true;

        if (phone1.getText().length() < 19 && phone1.getText().length() != 0) {
            Toast.makeText(layout.getContext(), R.string.enter_valid_mobile, Toast.LENGTH_SHORT).show();
            valid = false;
        }

        if (phone2.getText().length() < 19 && phone2.getText().length() != 0) {
            Toast.makeText(layout.getContext(), R.string.enter_valid_mobile, Toast.LENGTH_SHORT).show();
            valid = false;
        }

        // The numbers are saved only when both fields pass, so a rejected entry leaves previously
        // stored contacts untouched; an empty field is saved as an empty string.
        if (valid) {
            AppPreference.setEmergencyContact1(getContext(), phone1.getText().toString());
            AppPreference.setEmergencyContact2(getContext(), phone2.getText().toString());

            callAPIForRegister();
        }
    }

    /**
     * Reads the stored profile and sends it as a POST with both emergency contacts. The contacts
     * are read back from AppPreference, so validActivation must have stored them first.
     */
    public void callAPIForRegister() {
        fullname = AppPreference.getFullName(getContext());
        email = AppPreference.getEmail(getContext());
        mobile = AppPreference.getMobile(getContext());
        language = AppPreference.getLanguage(getContext());
        country = AppPreference.getCountry(getContext());
        password = AppPreference.getPassword(getContext());

        Connection.with(layout.getContext(), "https://admin.vendor.example/api/index.php/user/user_register").setMethod(Connection.Method.POST)
                .addParameter("language", language)
                .addParameter("fullname", fullname)
                .addParameter("email", email)
                .addParameter("password", password)
                .addParameter("mobile", mobile)
                .addParameter("emergency_contact1", AppPreference.getEmergencyContact1(getContext()))
                .addParameter("emergency_contact2", AppPreference.getEmergencyContact2(getContext()))
                .addParameter("country", country)
                .performNetworkCall(new ResponseCallback() {

                    @Override
                    public void onSuccess(JsonObject result) {
                        // The reply may come after the user has left this screen.
                        if (getContext() == null) {
                            return;
                        }
                        if (result != null) {
                            try {
                                // The Gson object is turned into its JSON text and reparsed with
                                // org.json, so a missing key raises JSONException and lands in the
                                // catch below with the generic error toast.
                                JSONObject resp = new JSONObject(String.valueOf(result));
                                String status = resp.getString("status");
                                String message = resp.getString("message");

                                // Only a status of exactly "1" counts as success; any other value
                                // shows the server's own message and stores nothing.
                                if (status.equals("1")) {
                                    JSONObject info = resp.getJSONObject("info");
                                    String id = info.getString("id");
                                    String fullname = info.getString("fullname");
                                    String email = info.getString("email");
                                    String mobile = info.getString("mobile");
                                    String country = info.getString("country");

                                    // The server's copy of the profile replaces the local values,
                                    // and the new user id is stored with it.
                                    AppPreference.setUserID(getContext(), id);
                                    AppPreference.setFullName(getContext(), fullname);
                                    AppPreference.setEmail(getContext(), email);
                                    AppPreference.setMobile(getContext(), mobile);
                                    AppPreference.setCountry(getContext(), country);

                                    AlertDialog.Builder builder = new AlertDialog.Builder(layout.getContext());
                                    builder.setTitle(getText(R.string.success));
                                    builder.setMessage(message);
                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Navigation waits for the OK button, so the user sees
                                            // the server's message before leaving this screen.
                                            NavHostFragment.findNavController(CodeFragment.this).navigate(R.id.action_CodeFragment_ActivationCodeFragment);
                                        }
                                    });
                                    alerta = builder.create();
                                    alerta.show();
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
                        // A failed request shows the same generic message as an unreadable reply;
                        // the error text itself is not shown.
                        Toast.makeText(layout.getContext(), R.string.something_wrong, Toast.LENGTH_SHORT).show();
                    }

                }, true);
    }
}
