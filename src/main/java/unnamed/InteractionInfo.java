/*
 * Interaction record assembled through its Builder. Each setter returns the builder for chaining,
 * and build copies the three references into a new InteractionInfo. Fields that were never set
 * stay null.
 */
package unnamed;

import android.view.View;

/**
 * How the user interacted with an ad: the type, the view and, for a tap, its location on screen.
 */
public class InteractionInfo {
    private final AdInteractionType type;
    private final View view;
    /**
     * The array the builder was given, used as is: two screen coordinates, x then y, as
     * ViewLocationUtils.getLocation returns them. It is null when not set.
     */
    private final int[] location;

    private InteractionInfo(Builder builder) {
        this.type = builder.type;
        this.view = builder.view;
        this.location = builder.location;
    }

    public AdInteractionType getType() {
        return type;
    }

    public View getView() {
        return view;
    }

    public int[] getLocation() {
        return location;
    }

    public static class Builder {
        private AdInteractionType type;
        private View view;
        private int[] location;

        public Builder setType(AdInteractionType type) {
            this.type = type;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setLocation(int[] location) {
            this.location = location;
            return this;
        }

        public InteractionInfo build() {
            return new InteractionInfo(this);
        }
    }
}
