/**
 * Runs the game thread, which shares all its state through GameCanvas statics. It loads the scene,
 * then loops while GameCanvas.active. Each pass first matches pause state to whether the canvas is
 * shown. When not running, the pass sleeps 500 ms; otherwise it does one frame of input-flag
 * upkeep, a scene tick or a draw plus engine step, a repaint, and a timing update. After the loop
 * it passes the store name to platformRequest if one is set, then notifies the app that it is
 * destroyed.
 */
final class GameLoop extends Thread {
    private final GameCanvas canvas;

    private GameLoop(GameCanvas canvas, byte b) {
        this.canvas = canvas;
    }

    GameLoop(GameCanvas canvas) {
        this(canvas, (byte) 0);
    }

    public final void run() {
        GameCanvas.active = true;
        GameCanvas.scene = Scene.load(GameCanvas.getApp());
        GameCanvas.running = true;
        // Starting counter at 0 and lastTime at now makes the first frame's delta measured from
        // this point.
        GameCanvas.counter = 0;
        GameCanvas.lastTime = System.currentTimeMillis();
        while (GameCanvas.active) {
            if (!this.canvas.isShown()) {
                GameCanvas.pause();
            } else {
                if (GameCanvas.hidden) {
                    GameCanvas.checkShown();
                }
                if (GameCanvas.isPauseRequested()) {
                    GameCanvas.clearPauseRequest(false);
                    GameCanvas.resume();
                }
            }
            if (GameCanvas.running) {
                try {
                    sleep(1);
                } catch (InterruptedException e) {
                }
                if (GameCanvas.isStopped()) {
                    if (!GameCanvas.isBusy()) {
                        // counter holds the previous frame's duration in ms, so a stopped, idle
                        // canvas pauses only after a frame longer than 2000 ms.
                        if (GameCanvas.counter > 2000 && !GameCanvas.isBusy()) {
                            GameCanvas.pause();
                        }
                    } else {
                        GameCanvas.clearBusy(false);
                    }
                    GameCanvas.markReleasePending(true);
                }
                // Portrait (width < height) advances the scene by the elapsed ms; otherwise the
                // frame draws and steps the engine.
                if (GameCanvas.currentCanvas.getWidth() < GameCanvas.currentCanvas.getHeight()) {
                    GameCanvas.scene.tick(GameCanvas.counter);
                } else {
                    GameCanvas.scene.draw();
                    GameCanvas.engine.step();
                    GameCanvas.markReleasePending(true);
                    GameCanvas.resetInput();
                }
                GameCanvas.tapTime += GameCanvas.counter;
                if (GameCanvas.isDirty()) {
                    GameCanvas.clearDirty(false);
                }
                if (GameCanvas.isReady()) {
                    GameCanvas.clearHeldButtons(-193);
                }
                this.canvas.repaint();
                // serviceRepaints returns only once the pending paint is done, so the measured
                // frame time includes painting.
                this.canvas.serviceRepaints();
                long t = System.currentTimeMillis();
                // This delta feeds the next frame's tick, tapTime and the 2000 ms pause check.
                GameCanvas.counter = (int) (t - GameCanvas.lastTime);
                GameCanvas.lastTime = t;
            } else {
                try {
                    sleep(500);
                } catch (InterruptedException e2) {
                }
            }
        }
        if (GameCanvas.getStoreName() != null) {
            try {
                GameCanvas.getApp().platformRequest(GameCanvas.getStoreName());
            } catch (Exception e3) {
            }
        }
        GameCanvas.getApp().notifyDestroyed();
    }
}
