package dev.chrisbanes.haze.blur;

/**
 * This provides access to drawable resources packaged within the application.
 */
public final class R {
    private R() {
    }

    public static final class drawable {
        public static int haze_noise = 0x7f080060;

        private drawable() {
        }
    }
}
