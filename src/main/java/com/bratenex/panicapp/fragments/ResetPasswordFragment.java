/*
 * Lets a user ask for a password reset using their mobile number. onCreateView inflates the
 * layout, puts a phone mask and a hint that shows only on focus on the number field, and keeps the
 * root view in a field. onViewCreated then sets up the toolbar that MainActivity owns and connects
 * the send button to callAPIForResetPassword. That method posts the trimmed number and turns the
 * reply into either a success dialog or a toast. The network callbacks take their context from the
 * stored root view, so onCreateView must have run before any request is sent.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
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
import com.bratenex.panicapp.utility.MaskEditUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordFragment extends Fragment {

    TextInputEditText mobileResetInput;
    MaterialButton btnSendResetPassword;

    /**
     * Holds the most recent success dialog built by callAPIForResetPassword. It stays null until a
     * reply with status "1" arrives.
     */
    AlertDialog alerta;
    /**
     * Root view inflated in onCreateView. Every toast and dialog in the network callbacks gets its
     * context from this view.
     */
    View layout;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment

        layout = inflater.inflate(R.layout.fragment_reset_password, container, false);
        mobileResetInput = layout.findViewById(R.id.mobile_reset_password);
        // Adds the phone mask as a text watcher. Whatever text the mask leaves in the field is
        // what callAPIForResetPassword sends, after trimming.
        mobileResetInput.addTextChangedListener(MaskEditUtil.mask(mobileResetInput, "+## (##) #####-####"));
        mobileResetInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {


        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The example hint is shown only while the field has focus, so an empty field without
            // focus shows no placeholder.
            if (hasFocus){
                mobileResetInput.setHint("+99 (99) 99999-9999");
            } else {
                mobileResetInput.setHint("");
            }
        }
    });

        btnSendResetPassword = layout.findViewById(R.id.button_send_reset_password);

        return layout;
    }

    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Assumes the view's context is the hosting MainActivity, and the cast fails otherwise.
        // The title, FAQ link and toolbar buttons belong to the activity layout that all screens
        // share, so each screen resets them.
        MainActivity mainActivity = (MainActivity) view.getContext();

        TextView title = mainActivity.findViewById(R.id.title);
        title.setText(getText(R.string.reset_password));


        TextView faqTextView = mainActivity.findViewById(R.id.faqTextView);
        faqTextView.setMovementMethod(LinkMovementMethod.getInstance());
        faqTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                String url = "https://sosapp.example/en/app/#faq";
                String language = AppPreference.getLanguage(getContext());

                // Chooses a FAQ page from the stored language code. "br" uses the page with no
                // language segment, and any code not listed keeps the English default set above.
                switch (language){
                    case "es":
                        url = "https://sosapp.example/es/app/#faq";
                        break;
                    case "en":
                        url = "https://sosapp.example/en/app/#faq";
                        break;
                    case "fr":
                        url = "https://sosapp.example/fr/app/#faq";
                        break;
                    case "br":
                        url = "https://sosapp.example/app/#faq";
                        break;
                }
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });



        // Toolbar state for this screen: options is removed from the layout, back is shown, and
        // logout is invisible but still keeps its space.
        ImageView imageViewOption = mainActivity.findViewById(R.id.button_options);
        imageViewOption.setVisibility(View.GONE);

        ImageView imageViewBack = mainActivity.findViewById(R.id.button_back);
        imageViewBack.setVisibility(View.VISIBLE);

        ImageView imageViewLogout = mainActivity.findViewById(R.id.button_logout);
        imageViewLogout.setVisibility(View.INVISIBLE);

        btnSendResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callAPIForResetPassword();
            }
        });

    }

public void callAPIForResetPassword(){
    String url = "https://admin.sosapp.example/api/index.php/user/forgetpassword";

    // Posts the trimmed mobile number as "mobile". The reply arrives in one of the two callbacks
    // below.
    Connection.with(layout.getContext(), url)
            .setMethod(Connection.Method.POST)
            .addParameter("mobile", mobileResetInput.getText().toString().trim())
            .performNetworkCall(new ResponseCallback() {
                @Override
                public void onSuccess(JsonObject result){
                    // The reply may come after the user has left this screen.
                    if(getContext() == null){
                        return;
                    }
                    if(result != null){
                        try {
                            // The Gson object is reparsed from its string form so org.json
                            // getString can be used. If "status" or "message" is missing, a
                            // JSONException goes to the catch below, which shows the generic toast.
                            JSONObject response = new JSONObject(String.valueOf(result));
                            String status = response.getString("status");
                            String message = response.getString("message");
                            // Only status "1" counts as success. Its message goes into a dialog
                            // whose OK button goes back to the login screen. Any other status
                            // shows the server's message as a short toast.
                            if(status.equals("1")){
                                AlertDialog.Builder builder = new AlertDialog.Builder(layout.getContext());
                                builder.setTitle(getText(R.string.success));
                                builder.setMessage(message);
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        NavHostFragment.findNavController(ResetPasswordFragment.this)
                                                .navigate(R.id.action_ResetPasswordFragment_LoginFragment);
                                    }
                                });
                                // Keeping the dialog in the field means the fragment still holds
                                // it after this callback returns.
                                alerta = builder.create();
                                //Exibe
                                alerta.show();
                            } else {
                                Toast.makeText(layout.getContext(), message, Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(layout.getContext(), R.string.something_wrong, Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        // A null reply gets the same generic toast as a parse error.
                        Toast.makeText(layout.getContext(), R.string.something_wrong, Toast.LENGTH_SHORT).show();
                    }

                }
                @Override
                public void onFailure(@NonNull String error) {
                    // The error text is not shown; every transport failure gives the same generic
                    // toast.
                    Toast.makeText(layout.getContext(), R.string.something_wrong, Toast.LENGTH_SHORT).show();
                }
            }, true);
}

}
