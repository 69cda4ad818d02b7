/**
 * Starts sound effect 37 once unless it is already playing, ignoring any exception.
 */
final class Launcher implements Runnable {

    public final void run() {
        try {
            if (!GameScreen.isSoundPlaying(37)) {
                GameScreen.playSoundEffect(37, 1);
            }
        } catch (Exception e) {
        }
    }
}
