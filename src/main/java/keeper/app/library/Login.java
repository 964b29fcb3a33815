package keeper.app.library;

/**
 * One saved login (e-mail and password) from the save_login table, as offered in the login
 * screen's e-mail dropdown.
 */
public class Login {

    private String email;
    private String password;

    public Login(String email, String password) {

        this.email = email;
        this.password = password;
    }

    public String getPassword() {

        return password;
    }

    // The dropdown shows the e-mail
    @Override
    public String toString() {

        return email;
    }
}
