/*
 * Shows the login form, filling the login, password and server fields from a LoginCallbacks
 * presenter. submitCredentials passes the edited values back and then calls logon. Once server
 * settings are loaded, the server field is hidden and not sent, and this state is read once in
 * onCreateView. A field the presenter marks as not visible is masked as password input. An
 * SmsReceiver listens for incoming SMS broadcasts from onActivityCreated until onDestroyView.
 */
package ru.calbeto.taxi.driver.fragments;

import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.calbeto.taxi.driver.login.LoginCallbacks;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.ui.controls.ImgButton;

public class LoginFragment extends BaseCommandFragment {
    TextView loginView;
    TextView passwordView;
    TextView serversView;


    ImgButton connectButton;
    /**
     * This is read in onCreateView, and submitCredentials relies on it to decide whether the
     * servers field is sent.
     */
    boolean settingsLoaded;

    LoginCallbacks presenter;
    SmsReceiver smsReceiver;

    /**
     * Used when the framework recreates the fragment. presenter stays null until setCallbacks is
     * called, and onCreateView dereferences it.
     */
    public LoginFragment() {

    }

    public LoginFragment(LoginCallbacks loginPresenter) {
        // The presenter is set at once here, and the inherited pendingInit flag is cleared.
        pendingInit = false;
        setCallbacks(loginPresenter);
    }

    @Override
    public void refreshLayout() {

        super.refreshLayout();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.login, null);
        loginView = (TextView) v.findViewById(R.id.login);
        passwordView = (TextView) v.findViewById(R.id.password);
        settingsLoaded = ru.calbeto.taxi.driver.ServerConfig.getInstance().isSettingsLoaded();
        serversView = (TextView) v.findViewById(R.id.servers);
        // With settings loaded, the servers field is hidden and none of its setup below runs.
        if (settingsLoaded) {
            serversView.setVisibility(View.GONE);
        }

        loginView.setText(presenter.getLogin());
        // For example, if isLoginVisible returns false, the login shows as masked password text.
        if (!presenter.isLoginVisible()) {
            loginView.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        passwordView.setText(presenter.getPassword());
        if (!presenter.isPasswordVisible()) {
            passwordView.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        // The servers field is filled and possibly masked only while it is shown.
        if (!settingsLoaded) {
            serversView.setText(presenter.getServers());
            if (!presenter.isServersVisible()) {
                serversView
                        .setInputType(InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        }
        connectButton = (ImgButton) v
                .findViewById(R.id.connect_button);
        // The listener gets this fragment so it can act on the form.
        connectButton.setOnClickListener(new ConnectClickListener(this));

        return v;
    }

    public void setCallbacks(LoginCallbacks presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        IntentFilter filter = new IntentFilter(
                "android.provider.Telephony.SMS_RECEIVED");
        // Registers an SmsReceiver for incoming SMS broadcasts each time the activity is created,
        // until the view goes; delivery needs the RECEIVE_SMS permission.
        smsReceiver = new SmsReceiver(this);
        getActivity().registerReceiver(smsReceiver, filter);

    }

    @Override
    public void onDestroyView() {
        // This unregisters the receiver made in onActivityCreated, using the same smsReceiver
        // reference.
        getActivity().unregisterReceiver(smsReceiver);
        super.onDestroyView();
    }

    protected void submitCredentials() {
        // The views' CharSequence text goes to the presenter, and the servers field is sent only
        // when it was shown.
        presenter.setLogin(loginView.getText());

        presenter.setPassword(passwordView.getText());
        if (!settingsLoaded) {
            presenter.setServers(serversView.getText());
        }

        // logon runs only after every field is set, so the presenter works with the edited values.
        presenter.logon();
    }
}
