package unnamed;

/** GitletException is an error whose message is shown to the user. */
public class GitletException extends Exception {

    /** Creates the exception with the message the user reads. */
    public GitletException(String message) {
        // getMessage returns this text unchanged, so it must already read as the full sentence the
        // user sees.
        super(message);
    }
}
