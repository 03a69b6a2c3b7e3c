package user;

/**
 * The organization an account belongs to.
 */
public interface Organization {
}
