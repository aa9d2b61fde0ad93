/** Runs the game loop on a dedicated thread. */
final class GameThread extends Thread {
    private final GameCanvas owner;

    GameThread(GameCanvas canvas) {
        owner = canvas;
    }

    /**
     * Sets up the shared GameCanvas state, then loops while GameCanvas.running stays true.
     * Clearing it ends the loop, after which any pending platform URL is opened and the MIDlet is
     * destroyed.
     */
    public final void run() {
        GameCanvas.running = true;
        GameCanvas.loader = Assets.createLoader(GameCanvas.getMidlet());
        GameCanvas.paused = true;
        GameCanvas.frameDelta = 0;
        GameCanvas.lastFrameTime = System.currentTimeMillis();

        while (GameCanvas.running) {
            // A hidden canvas calls pauseGame on every pass; pending work and transitions are
            // handled only while the canvas is shown.
            if (!owner.isShown()) {
                GameCanvas.pauseGame();
            } else {
                if (GameCanvas.dirty) {
                    GameCanvas.handlePending();
                }

                if (GameCanvas.hasPendingTransition()) {
                    GameCanvas.setPendingTransition(false);
                    GameCanvas.applyPendingTransition();
                }
            }

            // While paused is true the loop ticks, advances the loader, repaints and measures the
            // frame time; otherwise it sleeps half a second.
            if (GameCanvas.paused) {
                try {
                    sleep(1L);
                } catch (InterruptedException ignored) {
                }

                if (GameCanvas.isFrameDue()) {
                    // A waiting state is cleared first. Only when no wait was pending does a delta
                    // over 2000 ms call pauseGame.
                    if (GameCanvas.isWaiting()) {
                        GameCanvas.setWaiting(false);
                    } else if (GameCanvas.frameDelta > 2000
                            && !GameCanvas.isWaiting()) {
                        // Pause after a frame that took longer than two seconds.
                        GameCanvas.pauseGame();
                    }

                    GameCanvas.setFrameDue(false);
                }

                // The loader and elapsedTime advance by the previous frame's delta, which is 0 on
                // the first pass.
                GameCanvas.loader.advance(GameCanvas.frameDelta);
                GameCanvas.elapsedTime += GameCanvas.frameDelta;

                if (GameCanvas.hasTimer()) {
                    GameCanvas.setTimerActive(false);
                }

                if (GameCanvas.needsRestart()) {
                    GameCanvas.restart(-193);
                }

                // serviceRepaints waits for the pending paint, so the measured delta includes
                // painting time.
                owner.repaint();
                owner.serviceRepaints();

                long now = System.currentTimeMillis();
                // For example, frames ending at 1000 and 1033 ms give a delta of 33.
                GameCanvas.frameDelta = (int) (now - GameCanvas.lastFrameTime);
                GameCanvas.lastFrameTime = now;
                continue;
            }

            try {
                sleep(500L);
            } catch (InterruptedException ignored) {
            }
        }

        // Opens the pending URL, if any, before exiting.
        if (GameCanvas.getPlatformRequestUrl() != null) {
            // Failures are ignored so that notifyDestroyed is still reached.
            try {
                GameCanvas.getMidlet().platformRequest(GameCanvas.getPlatformRequestUrl());
            } catch (Exception ignored) {
            }
        }

        GameCanvas.getMidlet().notifyDestroyed();
    }
}
