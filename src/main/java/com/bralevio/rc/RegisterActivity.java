/*
 * Registration screen. The user enters an e-mail address; in silent mode an empty address is sent
 * on resume with the form hidden. Sending disables the button, shows the preloader and starts a
 * RegisterClientServerRequest with this activity as listener. When the request finishes with a
 * response, control passes to SplashActivity.initAfterUserIsRegistered; any other result restores
 * the form with a retry message.
 */
package com.bralevio.rc;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.server.RegisterClientServerRequest;
import com.bralevio.rc.core.server.ServerRequest;
import com.bralevio.rc.core.utils.Utils;
import com.bralevio.rc.utils.NobexUtils;
import com.bralevio.rc.utils.SpritesAnimator;

public class RegisterActivity extends NobexActivity
        implements View.OnClickListener, ServerRequest.ChangeListener {
    /**
     * Intent extra key; a true value selects silent registration.
     */
    public static String SilentRegistrationKey = "SilentRegistrationKey";

    private Button _button;
    private EditText _emailView;
    private TextView _errorMessage;
    private Preloader _preloader;
    private View _popupContainer;
    private TextView _popupTitle;
    private boolean _registerSilently;
    /**
     * Latest request; kept so a second one is not sent while it runs or after it succeeded.
     */
    private RegisterClientServerRequest _registrationRequest;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        Logger.logD("RegisterActivity: onCreate" );
        setContentView(R.layout.register);

        _button = (Button)findViewById(R.id.register_ok);
        _button.setOnClickListener(this);
        _emailView = (EditText)findViewById(R.id.register_email);
        _emailView.setText( Utils.getDefaultEmailFromDevice( getApplicationContext() ) );
        _preloader = new Preloader((ViewGroup)findViewById(R.id.preloader), (SpritesAnimator)findViewById(R.id.preloader_anim));
        _errorMessage = (TextView)findViewById(R.id.register_error_message);

        _emailView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				boolean result = false;
				// The keyboard's Done action acts like the OK button.
				if (actionId==EditorInfo.IME_ACTION_DONE) {
					onClick(null);
					result = true;
				}
				return result;
			}
		});
        
        _emailView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				onEmailFocusChange(hasFocus);
			}
		});
        
        _registerSilently = getIntent().getBooleanExtra(SilentRegistrationKey, false);
        _popupContainer = findViewById(R.id.popup_container);
        _popupTitle = (TextView)findViewById(R.id.popup_message);
        
        // Silent mode hides the field and title. INVISIBLE keeps the popup container's space in
        // the layout.
        if (_registerSilently) {
        	_popupContainer.setVisibility(View.INVISIBLE);
        	_emailView.setVisibility(View.GONE);
        	_popupTitle.setVisibility(View.GONE);
        	_button.setText(Localization.getString("BUTTON_OK"));
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_registerSilently) {
        	// Runs on every resume in silent mode; sendRegistrationRequest starts a new request
        	// only when needed.
        	sendRegistrationRequest("");
        }
    }
    
    private void onEmailFocusChange( boolean hasFocus ) {
        if( !hasFocus )
            NobexUtils.hideKeyboard(_emailView);
    }

    private void sendRegistrationRequest( String email ) {
    	if (_registerSilently) {
    		_popupContainer.setVisibility(View.INVISIBLE);
    	}
        _button.setEnabled(false);
        _errorMessage.setText(" ");
        _preloader.show();

        NobexUtils.hideKeyboard(_errorMessage);

        // New request only if none exists, or the last one is done without a RESPONSE result. If
        // one is running or succeeded, nothing is sent, though the button stays disabled and the
        // preloader shows.
        if( _registrationRequest == null ||
                ( ( _registrationRequest.getPhase() == ServerRequest.Phase.DONE ) &&
                ( _registrationRequest.getResult() != ServerRequest.Result.RESPONSE ) ) ) {

            _registrationRequest = new RegisterClientServerRequest( email, null );
            _registrationRequest.addChangeListener( this );
            _registrationRequest.send();
        }
    }

    @Override
    public void onClick( View v ) {
        // Validate e-mail; a silent registration retries with the empty address it sends on resume
        String email = _registerSilently ? "" : _emailView.getText().toString();

        if( !_registerSilently && !Utils.isEmailAddressValid( email ) ) {
            _errorMessage.setText( Localization.getString("LABEL_DETAILS_VALID_EMAIL") );
        }
        else {
            if( email == null ) {
                email = "";
            }
            sendRegistrationRequest( email );
        }
    }

    @Override
    public void onRequestPhaseChange( final ServerRequest request ) {
        // Only the DONE phase is handled; the UI work is posted to the UI thread.
        if( request.getPhase() == ServerRequest.Phase.DONE ) {

            runOnUiThread( new Runnable() {
                public void run() {
                    if( request.getResult() == ServerRequest.Result.RESPONSE ) {
                        SplashActivity.initAfterUserIsRegistered( RegisterActivity.this );
                    }
                    else {
                        // The failure path re-enables the form and shows the popup, in silent mode
                        // too.
                        _preloader.hide();
                        _errorMessage.setText( Localization.getString("LABEL_EMAIL_TRYAGAIN") );
                        _button.setEnabled(true);
                        _popupContainer.setVisibility(View.VISIBLE);
                    }
                }
            } );
        }
    }
}
