package keeper.app.library;

/**
 * A registered user found by the user search, as offered in an e-mail dropdown.
 */
public class User {

    private String name;
    private String email;

    public User(String name, String email) {

        this.name = name;
        this.email = email;
    }

    // The dropdown shows the e-mail
    @Override
    public String toString() {

        return email;
    }
}
