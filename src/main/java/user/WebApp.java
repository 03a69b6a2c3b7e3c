package user;

/**
 * The web application an account uses.
 */
public interface WebApp {
}
