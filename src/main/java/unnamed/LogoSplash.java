/*
 * Shows a splash of up to two logo images, each centred on a white 240x320 screen for a fixed
 * number of update ticks, then hands the display to the host's script runner. init loads the
 * images and scales the durations. update advances frames by a tick counter and sets finished
 * after the last one, and keyPressed sets it too once the second frame is reached. paint draws the
 * current frame while the index is within the loaded count. The hand-off waits while a script
 * start is pending.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoSplash extends GameScreen {

    private Image[] frames;
    private int frameCount = 0;
    private byte frameIndex;
    private int frameTimer = 0;
    private boolean finished = false;
    private int[] scaledDurations = new int[FRAME_DURATIONS.length];
    private static int[] FRAME_DURATIONS = new int[] {
        15, 15, 15, 15
    };

    public final void init() {
        try {
            for (int i = 0; i < FRAME_DURATIONS.length; i++) {
                // Each duration is scaled by 1.5 with integer division, so 15 becomes 225 / 10 =
                // 22 ticks.
                scaledDurations[i] = FRAME_DURATIONS[i] * 15 / 10;
            }
            frameIndex = 0;
            frames = new Image[2];
            for (int f = 0; f < 2; f++) {
                frames[f] = null;
                try {
                    // A missing image is skipped: frameCount counts only loaded frames, so a later
                    // image fills the lowest free slot.
                    frames[frameCount] = Image.createImage("/logo" + (f + 1) + ".png");
                    if (frames[frameCount] != null) {
                        frameCount++;
                    }                    
                } catch (Exception e) {                    
                }
            }
            finished = false;
            frameTimer = 0;
        } catch (Exception e) {            
        }
    }

    public final void update() {        
        if (finished) {
            // While a start is pending, the splash keeps the display busy and waits. Clearing
            // `finished` makes the hand-off below happen only once.
            if (ScriptRunner.pendingStart) {
                display.setBusy(true);
                return;
            }                        
            display.setBusy(false);
            finished = false;
            display.setRunner(((GameHost)display).script);            
        }

        frameTimer++;
        if (frameTimer >= scaledDurations[frameIndex]) {
            frameIndex++;
            frameTimer = 0;
            // Past the last loaded frame the splash is done; with no frames loaded this happens
            // after the first duration.
            if (frameIndex >= frameCount) {
                finished = true;
            }
        }
    }

    public final void reset() {
        frames = null;
    }

    public final void keyPressed(int key) {
        // Keys are ignored while the first frame shows, so the first logo cannot be skipped.
        if (frameIndex < 1) {
            return;
        }
        finished = true;
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (frameIndex < frameCount) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, 240, 320);
            // Anchor 3 is HCENTER|VCENTER, so the logo is centred on the screen point (120, 160).
            g.drawImage(frames[frameIndex], 120, 160, 3);
        }
    }
}
