/*
 * Signs a user in by phone number through Firebase phone authentication, then opens HomeActivity.
 * The Start button joins the country prefix from the spinner with the typed number and asks
 * Firebase to send a code. The shared callbacks then do one of three things: sign in directly with
 * an auto-retrieved credential, store the verification id and resend token for a manually typed
 * code, or report failure. The verify button pairs the typed code with the stored id, and the
 * resend link reuses the stored token. Visible changes go through numbered states in updateUi, and
 * a saved flag restarts a pending verification after recreation.
 */
package in.fenlaro.wachatroom.App;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import in.fenlaro.wachatroom.AppUtils.SharedP;
import in.fenlaro.wachatroom.R;

import java.util.concurrent.TimeUnit;

/**
 * Acts as the click listener for every tappable view and as the spinner's selection listener, so
 * onClick dispatches on the view id.
 */
public class SigninActivity extends AppCompatActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener {

    private EditText phoneField, codeField;
    private Button startVerificationButton, verifyPhoneButton;
    private Spinner countrySpinner;
    private TextView resendView, changeText, statusText;
    private LinearLayout allLayout,bottomLayout;
    /**
     * Bundle key under which verifyInProgress is saved and read back across recreation.
     */
    private static final String KEY_VERIFY_IN_PROGRESS = "key_verify_in_progress";
    /**
     * Request code handed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 2404;
    /**
     * Set when a request is started and cleared only by onVerificationCompleted or
     * onVerificationFailed; onStart uses it to send the request again.
     */
    private boolean verifyInProgress = false;
    private ImageView logoImage;
    private Animation alphaAnimation;
    Animation slideUpAnimation;
    private FrameLayout progressFrame;
    private FirebaseAuth firebaseAuth;
    /**
     * One callback object shared by the first request, resends and restarts; it is built at the
     * end of onCreate, before onStart can start a request.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks;
    /**
     * Filled by onCodeSent and paired with the typed code in signInWithCode; null until a code has
     * been sent.
     */
    private String verificationId;
    /**
     * Token from onCodeSent that lets resendVerificationCode ask for a new SMS for the same
     * number.
     */
    private PhoneAuthProvider.ForceResendingToken resendToken;
    private ProgressBar loadingSpinner;
    /**
     * Created on the first resolvable Play services error and reused, so repeated checks from
     * onResume show one dialog rather than stacking new ones.
     */
    private Dialog playServicesDialog;
    /**
     * Whole text of the chosen spinner item, set by onItemSelected; only the part after its last
     * '+' is used as the dialling prefix.
     */
    private  String selectedCountryCode;

    private void updateUi(int state, FirebaseUser user) {
        updateUi(state, user, null);
    }

    // States: 1 initial, 2 code sent, 3 verification failed, 4 verification succeeded, 5 sign-in failed
    private void updateUi(int state, FirebaseUser user, PhoneAuthCredential cred) {
        // Values outside 1 to 5, such as the 6 passed after sign-in, match no case and leave the
        // views unchanged.
        switch (state) {
            case 1:
                statusText.setText(null);
                break;
            case 2:
                // Code sent: hides the number entry and the progress overlay and shows the code
                // entry layout.
                allLayout.setVisibility(View.GONE);
                progressFrame.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.VISIBLE);
                statusText.setText(R.string.status_code_sent);
                Toast.makeText(SigninActivity.this,"Verification code sent successfully",Toast.LENGTH_SHORT).show();
                break;
            case 3:
                statusText.setText(R.string.status_verification_failed);
                progressFrame.setVisibility(View.GONE);
                Toast.makeText(SigninActivity.this,"Verification Failed",Toast.LENGTH_SHORT).show();
                break;
            case 4:
                statusText.setText(R.string.status_verification_succeeded);
                // An auto-completed credential carries no SMS code when the number was verified
                // instantly, so a placeholder string fills the field instead.
                if (cred != null) {
                    if (cred.getSmsCode() != null) {
                        codeField.setText(cred.getSmsCode());

                    } else {
                        codeField.setText(R.string.instant_validation);
                    }
                }
                break;
            case 5:
                // A failed sign-in clears the stored logged-in flag and brings the number entry
                // back so the user can start over.
                SharedP.setIsLoggedIn(SigninActivity.this, false);
                allLayout.setVisibility(View.VISIBLE);
                statusText.setText(R.string.status_sign_in_failed);
                break;
        }


    }

    private void updateUi(int state, PhoneAuthCredential cred) {
        updateUi(state, null, cred);
    }


    /**
     * Sends a non-null user to HomeActivity and closes this screen; with no user it only clears
     * the status text through state 1.
     */
    private void handleSignedInUser(FirebaseUser user) {

            if (user != null) {
                updateUi(6, user);
                Intent intent=new Intent(SigninActivity.this, HomeActivity.class);
                startActivity(intent);
                finish();
            } else {
                showState(1);
            }
    }

    /**
     * The listener is bound to this activity; success marks the user logged in, opens HomeActivity
     * and stores the signed-in phone number, while failure shows state 5.
     */
    private void signInWithCredential(PhoneAuthCredential credential) {
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(SigninActivity.this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d("Signin", "signInWithCredential:success");
                            progressFrame.setVisibility(View.GONE);
                            SharedP.setIsLoggedIn(SigninActivity.this,true);
                            Intent intent=new Intent(SigninActivity.this,HomeActivity.class);
                            startActivity(intent);
                            // finish only schedules the activity to close, so the lines below
                            // still run and can read the result.
                            finish();
                            FirebaseUser user = task.getResult().getUser();
                            SharedP.setUserNumber(SigninActivity.this, user.getPhoneNumber());
                            updateUi(6, user);
                        } else {
                            Log.d("Signin", "signInWithCredential:failure", task.getException());
                            // A rejected code raises this exception and gets a field error; every
                            // failure then shows state 5.
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                codeField.setError("Invalid code.");
                            }
                            showState(5);
                        }
                    }
                });
    }

    private void startPhoneVerification(String phoneNumber) {
        // Gives Firebase 120 seconds to auto-retrieve the code; the flag is set at once so a
        // recreation during that window restarts the request.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber, 120, TimeUnit.SECONDS, this, verificationCallbacks);
            verifyInProgress = true;

    }


    private void resendVerificationCode(String phoneNumber, PhoneAuthProvider.ForceResendingToken token) {
        // Same request with a 60 second window plus the token from onCodeSent, which forces a new
        // SMS to be sent.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber, 60, TimeUnit.SECONDS,
                this, verificationCallbacks, token);

    }

    private void signInWithCode(String verificationId, String code) {
        // The credential is built locally from the id of onCodeSent and the typed code; Firebase
        // checks it only when signing in.
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
        signInWithCredential(credential);

    }


    /**
     * Passes no credential, so state 4 reached this way would leave the code field untouched.
     */
    private void showState(int state) {
        FirebaseUser user = firebaseAuth.getCurrentUser();
        updateUi(state, user, null);
    }

    /**
     * Returns true only when Play services report SUCCESS; for an error the user can fix, the
     * single dialog is shown unless already on screen, and other errors show nothing.
     */
    private boolean checkPlayServices() {
        boolean state = true;
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int errorCode = googleApiAvailability.isGooglePlayServicesAvailable(SigninActivity.this);
        if (errorCode != ConnectionResult.SUCCESS) {
            state = false;
            if (googleApiAvailability.isUserResolvableError(errorCode)) {
                if (playServicesDialog == null) {
                    playServicesDialog = googleApiAvailability.getErrorDialog(SigninActivity.this, errorCode, PLAY_SERVICES_RESOLUTION_REQUEST);
                    // Not cancelable, so the user has to act on the dialog rather than dismiss it.
                    playServicesDialog.setCancelable(false);
                }
                if (!playServicesDialog.isShowing())
                    playServicesDialog.show();

            }
        }
        return state;
    }

    private boolean validatePhoneNumber() {
        boolean valid = true;
        String typedMobile = phoneField.getText().toString();
        // Only an empty field is rejected here; a malformed number is reported by Firebase through
        // onVerificationFailed.
        if (TextUtils.isEmpty(typedMobile)) {
            phoneField.setError("Invalid phone number.");
            valid = false;
        }
        return valid;
    }

    private boolean isNetworkConnected() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // offline.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.mAppimage) {
            logoImage.startAnimation(alphaAnimation);

        } else if (i == R.id.button_start_verification) {
            if (isNetworkConnected()) {
                if (validatePhoneNumber()) {
                    progressFrame.setVisibility(View.VISIBLE);
                    // With a spinner item such as "India +91" the last '+' is at index 6, so
                    // substring(7) gives "91" and typing 9876543210 yields "+919876543210"; an
                    // item without '+' gives lastIndexOf -1, so the whole text is kept.
                    startPhoneVerification("+" + selectedCountryCode.substring(selectedCountryCode.lastIndexOf("+")+1)
                            + phoneField.getText().toString());
                    Log.d("Signin","+" + selectedCountryCode.substring(selectedCountryCode.lastIndexOf("+")+1)
                            + phoneField.getText().toString());

                }
            } else {
                Toast.makeText(SigninActivity.this, "No Internet Connection", Toast.LENGTH_SHORT).show();
            }

        } else if (i == R.id.button_verify_phone) {
            if(isNetworkConnected()) {
                String checkCode = codeField.getText().toString();
                // Returning before the overlay is shown keeps the progress frame hidden for an
                // empty code.
                if (TextUtils.isEmpty(checkCode)) {
                    codeField.setError("Please Enter Verification Code");
                    return;
                }
                progressFrame.setVisibility(View.VISIBLE);
                // Relies on verificationId from onCodeSent; the code layout only becomes visible
                // in state 2, which follows that callback.
                signInWithCode(verificationId, checkCode);
            }else{
                Toast.makeText(SigninActivity.this,"No Internet Connection",Toast.LENGTH_SHORT).show();
            }

        } else if (i == R.id.button_resend) {
           // Builds the number the same way as the Start button, from the current spinner choice
           // and phone field.
           resendVerificationCode("+" + selectedCountryCode.substring(selectedCountryCode.lastIndexOf("+")+1)
                   + phoneField.getText().toString(), resendToken);
            resendView.setEnabled(false);
            // Re-enable the resend button after 10 seconds
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(10000);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    SigninActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resendView.setEnabled(true);
                        }
                    });

                }
            }).start();


        } else if (i == R.id.txt_change) {
            // Returns to number entry while leaving verifyInProgress and the stored id as they
            // are.
            bottomLayout.setVisibility(View.GONE);
            allLayout.setVisibility(View.VISIBLE);

        }


    }



    @Override
    protected void onCreate(Bundle Instance)
    {
        super.onCreate(Instance);
        setContentView(R.layout.activity_signin);
        if(Instance!=null)
        {
            // Read here by hand because the platform calls onRestoreInstanceState only after
            // onStart, and onStart needs verifyInProgress.
            onRestoreInstanceState(Instance);
        }

        // Only shows a dialog when Play services are not available; setup continues either way.
        checkPlayServices();
        firebaseAuth=FirebaseAuth.getInstance();
        // Without a current user the views below are not looked up yet, so onStart shows the
        // initial state instead.
        if(SharedP.getIsLoggedIn(SigninActivity.this) && firebaseAuth.getCurrentUser() != null)
        {
            // handleSignedInUser calls finish, but onCreate still runs to the end, so the views
            // below are set up anyway.
            handleSignedInUser(firebaseAuth.getCurrentUser());
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(),R.color.black));
        setTitle("Registration");
        startVerificationButton = (Button) findViewById(R.id.button_start_verification);
        verifyPhoneButton = (Button) findViewById(R.id.button_verify_phone);
        resendView = (TextView) findViewById(R.id.button_resend);
        changeText = (TextView) findViewById(R.id.txt_change);
        progressFrame=(FrameLayout) findViewById(R.id.fram);
        phoneField = (EditText) findViewById(R.id.field_phone_number);
        codeField = (EditText) findViewById(R.id.field_verification_code);
        countrySpinner = (Spinner) findViewById(R.id.spinner_code);
        statusText = (TextView) findViewById(R.id.txt_status);
        logoImage = (ImageView) findViewById(R.id.mAppimage);
        bottomLayout=(LinearLayout) findViewById(R.id.bottom_layout);
        allLayout=(LinearLayout) findViewById(R.id.all_layout);
        loadingSpinner=(ProgressBar) findViewById(R.id.loading_spinner);
        alphaAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_alpha);
        slideUpAnimation= AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_up);
        // Starts the logo slide; the number entry becomes visible only when it ends, through the
        // listener set below.
        startSlideUpAnimation();
        // Tints the indeterminate loading spinner with the accent colour.
        loadingSpinner.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorAccent1),
                PorterDuff.Mode.SRC_IN);
        slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                allLayout.setVisibility(View.VISIBLE); }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Spinner items come from the arr_country array; choosing one fires onItemSelected, which
        // records selectedCountryCode.
        ArrayAdapter<CharSequence> adapter =ArrayAdapter
                .createFromResource(this,
                        R.array.arr_country, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        countrySpinner.setAdapter(adapter);
        startVerificationButton.setOnClickListener(this);
        verifyPhoneButton.setOnClickListener(this);
        countrySpinner.setOnItemSelectedListener(this);
        resendView.setOnClickListener(this);
        changeText.setOnClickListener(this);
        logoImage.setOnClickListener(this);



        verificationCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                Log.d("Signin", "onVerificationCompleted:" + credential);
                // Auto-retrieval or instant verification skips the manual code, so the flag is
                // cleared and sign-in starts straight away.
                verifyInProgress = false;

                updateUi(4, credential);
                signInWithCredential(credential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                Log.d("Signin", "onVerificationFailed", e);
                verifyInProgress = false;

                // Order matters: both specific exceptions extend FirebaseException, so the last
                // branch catches only the remaining failures.
                if(e instanceof FirebaseAuthInvalidCredentialsException) {
                    allLayout.setVisibility(View.VISIBLE);
                    bottomLayout.setVisibility(View.GONE);
                    progressFrame.setVisibility(View.GONE);
                    phoneField.setError("Invalid phone number.");
                }else if(e instanceof FirebaseTooManyRequestsException) {
                    progressFrame.setVisibility(View.GONE);
                    Toast.makeText(SigninActivity.this, "TooMany Requests. Please try after some time", Toast.LENGTH_SHORT).show();
                }else if(e instanceof FirebaseException){
                    progressFrame.setVisibility(View.GONE);
                    Toast.makeText(SigninActivity.this,"Please try after some time",Toast.LENGTH_SHORT).show();
                }

                // Runs for every failure after the branch handling, setting the failure status and
                // hiding the overlay.
                showState(3);
            }

            @Override
            public void onCodeSent(String VerificationId, PhoneAuthProvider.ForceResendingToken token) {
                Log.d("Signin", "onCodeSent:" + VerificationId);
                // Both values are kept for the verify and resend buttons; a newer onCodeSent
                // overwrites them.
                verificationId = VerificationId;
                resendToken = token;
                showState(2);
            }


        };


    }

    public void startSlideUpAnimation()
    {
        logoImage.startAnimation(slideUpAnimation);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Keeps the whole item text; the prefix after the last '+' is cut out where the number is
        // built.
        selectedCountryCode=countrySpinner.getSelectedItem().toString();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * The platform also calls this after onStart; reading the flag again gives the same saved
     * value.
     */
    protected void onRestoreInstanceState(Bundle Instance)
    {
        super.onRestoreInstanceState(Instance);
        verifyInProgress=Instance.getBoolean(KEY_VERIFY_IN_PROGRESS);
    }

    @Override
    protected void onResume() {
        super.onResume();
       // Checked on every resume, so the dialog comes back if Play services are still unavailable
       // when the user returns.
       checkPlayServices();
    }




    @Override
    protected void onSaveInstanceState(Bundle Instance)
    {
        super.onSaveInstanceState(Instance);
        // Only the flag is saved; verificationId and resendToken are not, so a restart after
        // recreation requests a fresh code.
        Instance.putBoolean(KEY_VERIFY_IN_PROGRESS,verifyInProgress);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start: a signed-in Firebase user goes to HomeActivity even if the stored
        // logged-in flag is unset, and with no user state 1 clears the status text.
        handleSignedInUser(firebaseAuth.getCurrentUser());
        // verifyInProgress survives recreation through the saved bundle and onCodeSent leaves it
        // set, so a pending verification is started again with the number built as the Start
        // button builds it. The country comes from the spinner itself, since after recreation
        // onItemSelected has not set selectedCountryCode yet. validatePhoneNumber also puts an
        // error on an empty phone field.
        if (verifyInProgress && validatePhoneNumber()) {
            String country = countrySpinner.getSelectedItem().toString();
            startPhoneVerification("+" + country.substring(country.lastIndexOf("+")+1)
                    + phoneField.getText().toString());
        }
    }
}
