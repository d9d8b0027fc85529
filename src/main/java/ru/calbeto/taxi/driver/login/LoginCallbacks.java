/*
 * Getters return String while setters take CharSequence, so the text of an input field can be
 * passed in without conversion.
 */
package ru.calbeto.taxi.driver.login;

/**
 * What the login screen needs from its host: the stored connection settings, whether each field is
 * shown in the clear, and the logon itself.
 */
public interface LoginCallbacks {
    String getLogin();

    void setLogin(CharSequence login);

    String getPassword();

    void setPassword(CharSequence password);

    String getServers();

    void setServers(CharSequence servers);

    /**
     * false means the field is masked, not hidden.
     */
    boolean isLoginVisible();

    boolean isPasswordVisible();

    /**
     * Each of the three visibility flags is queried separately, so the fields can be masked
     * independently.
     */
    boolean isServersVisible();

    /**
     * Starts the logon with the values set above.
     */
    void logon();
}
