/*
 * Configures the shared Login web-content screen as page type 4, with the activation title text
 * and icon.
 */
package life.a7la.a7lasale;

// The web-content screen for activation (page type 4)
public class Activation extends Login {
    public Activation() {
        super(4, R.string.title_activity_activation, R.drawable.ic_activation_title);
    }
}
