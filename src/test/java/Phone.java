import java.io.File;

import org.microemu.app.Headless;

// Test helper: runs CTmidlet in MicroEmulator's headless device with its record store in files
// under target/phone-home (cleared once per test JVM), presses keys between the game's frames and
// waits on the game thread.
final class Phone {

    static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', BACK = -1, SELECT = -4;

    static GameCanvas game;

    interface Condition {
        boolean met();
    }

    // Starts the MIDlet on a phone with an empty record store and waits for its intro.
    static GameCanvas start() {
        stop();
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        return launch();
    }

    // Leaves the game from the main menu, as a player does, and starts it again, keeping the
    // record store.
    static GameCanvas restart() {
        while (game.menuDepth > 0) {
            tap(BACK);
        }
        tap(BACK);
        stop();
        return launch();
    }

    static GameCanvas launch() {
        GameCanvas.instance = null;
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "CTmidlet"});
        waitFor(new Condition() {
            public boolean met() {
                return GameCanvas.instance != null && !GameCanvas.instance.firstRun;
            }
        });
        game = GameCanvas.instance;
        return game;
    }

    // Ends the game loop, whatever it is doing, and waits for the game thread to end.
    static void stop() {
        if (game != null) {
            game.quitRequested = true;
        }
        waitFor(new Condition() {
            public boolean met() {
                return !gameThreadRuns();
            }
        });
    }

    static boolean gameThreadRuns() {
        return gameThread() != null;
    }

    static Thread gameThread() {
        java.util.Map stacks = Thread.getAllStackTraces();
        java.util.Iterator threads = stacks.keySet().iterator();
        while (threads.hasNext()) {
            Thread thread = (Thread) threads.next();
            StackTraceElement[] stack = (StackTraceElement[]) stacks.get(thread);
            for (int i = 0; i < stack.length; i++) {
                if (stack[i].getClassName().equals("GameCanvas") && stack[i].getMethodName().equals("run")) {
                    return thread;
                }
            }
        }
        return null;
    }

    // Leaves the intro with a key once it takes keys (after its first 15 frames).
    static void leaveIntro() {
        frames(16 - game.frameIndex);
        tap(FIRE);
        waitFor(new Condition() {
            public boolean met() {
                return game.gameState == 1 && game.menuActive;
            }
        });
    }

    // Starts the game and goes to the main menu, answering the first start's question with yes.
    static GameCanvas startInMainMenu() {
        start();
        leaveIntro();
        if (game.menuID == 0x18) {
            tap(FIRE);
        }
        return game;
    }

    // From the main menu, starts a single race on the first track and waits for its countdown.
    static GameCanvas startSingleRace() {
        tap(DOWN);
        tap(FIRE);
        tap(FIRE);
        waitFor(new Condition() {
            public boolean met() {
                return game.gameState == 2 && game.autoPilot;
            }
        });
        return game;
    }

    static void waitForState(final int state) {
        waitFor(new Condition() {
            public boolean met() {
                return game.gameState == state;
            }
        });
    }

    static void waitForMode(final int mode) {
        waitFor(new Condition() {
            public boolean met() {
                return game.gameMode == mode;
            }
        });
    }

    // Holds a key for two frames, then waits two frames after its release.
    static void tap(int key) {
        game.keyPressed(key);
        frames(2);
        game.keyReleased(key);
        frames(2);
    }

    static void frames(int count) {
        final int end = game.frameIndex + count;
        waitFor(new Condition() {
            public boolean met() {
                return game.frameIndex >= end || game.quitRequested;
            }
        });
    }

    static void waitFor(Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}
