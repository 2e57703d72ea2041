import org.microemu.app.Headless;

// Test helper: runs CTmidlet once per test JVM in MicroEmulator's headless device, and waits on
// the game thread.
final class Phone {

    static GameCanvas game;

    static synchronized GameCanvas start() {
        if (game == null) {
            Headless.main(new String[] {"--appclassloader", "system", "CTmidlet"});
            waitFor(new Condition() {
                public boolean met() {
                    return GameCanvas.instance != null;
                }
            }, 10000);
            game = GameCanvas.instance;
        }
        return game;
    }

    interface Condition {
        boolean met();
    }

    static void waitFor(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
